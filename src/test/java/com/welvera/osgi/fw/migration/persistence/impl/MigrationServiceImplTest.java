/*
 * Drives MigrationServiceImpl through DBBundleExtender against real SQLite files in a temporary
 * folder, with the BundleContext, the EventAdmin and every Bundle mocked. The bundle helper
 * supplies each mocked bundle's manifest headers and serves its step files from a test resource
 * folder. Each test hands a bundle to the extender as starting or uninstalled, then checks the
 * database files, the recorded versions and the posted events. Bundles within one test share a
 * database whenever they name the same file.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import static com.welvera.osgi.fw.migration.persistence.MigrationServiceConstants.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.welvera.osgi.fw.migration.persistence.MigrationService;
import com.welvera.osgi.fw.migration.persistence.Version;
import com.welvera.osgi.fw.migration.persistence.exception.MigrationException;

import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

class MigrationServiceImplTest {

	/**
	 * A new folder for each test serves as the base path, so database files never carry over from
	 * one test to the next.
	 */
	@TempDir
	Path folder;

	private final BundleContext context = mock(BundleContext.class);

	private final EventAdmin eventAdmin = mock(EventAdmin.class);

	private MigrationService service;

	private DBBundleExtender extender;

	@BeforeEach
	@SuppressWarnings("unchecked")
	void setUp() {
		assertTrue(JDBCDriver.load());
		ServiceReference<EventAdmin> reference = mock(ServiceReference.class);
		when(context.getProperty(PRS_BASE_PATH)).thenReturn(folder.toString());
		// Every test except migrationRunsWithoutEventAdmin finds this mock EventAdmin, whose
		// posted events the events helper reads back.
		when(context.getServiceReference(EventAdmin.class)).thenReturn(reference);
		when(context.getService(reference)).thenReturn(eventAdmin);
		service = new MigrationServiceImpl(context);
		extender = new DBBundleExtender(context, service);
	}

	@Test
	void startingBundleGetsItsSqlStepsOnce() throws Exception {
		Bundle bundle = bundle("2", "db", "people.db", null);
		start(bundle);
		start(bundle);

		// The second start must not run the SQL steps again, so the count stays at what the first
		// start produced.
		assertEquals(List.of("2"), sql("people.db", "SELECT count(*) FROM person"));
		List<Version> versions = service.getVersions(bundle);
		assertEquals(List.of(1, 2), versions.stream().map(Version::getVersion).toList());
		assertEquals("add_people", versions.get(1).getDescription());
		assertTrue(versions.get(1).getSuccess());
		// The recorded script must match the step file's bytes after being stored in the version
		// table and read back.
		assertArrayEquals(getClass().getResourceAsStream("/db/2_add_people.sql").readAllBytes(), versions.get(1).getScript());
		List<Event> events = events();
		// Only the first two events are checked, the ones posted by the first start, in that
		// order.
		assertEquals(List.of(MIGRATION_STARTED_EVENT_TOPIC, MIGRATION_ENDED_TOPIC), events.subList(0, 2).stream().map(Event::getTopic).toList());
		assertEquals(7L, events.get(1).getProperty(MIGRATION_EVENT_BUNDLE_ID_PROP));
		assertEquals("test.db", events.get(1).getProperty(MIGRATION_EVENT_BUNDLE_NAME_PROP));
	}

	@Test
	void bundleAlreadyStartingIsMigratedWhenTrackingOpens() throws Exception {
		Bundle bundle = bundle("1", "db", "people.db", null);
		// A bundle that is already STARTING when the extender opens is reached through getBundles
		// and migrated at that point.
		when(bundle.getState()).thenReturn(Bundle.STARTING);
		when(context.getBundles()).thenReturn(new Bundle[] {bundle});
		extender.open();

		assertTrue(service.validate(bundle));
	}

	@Test
	void failingStepIsRolledBackRecordedAndRunAgainOnceFixed() throws Exception {
		Bundle bundle = bundle("3", "db", "people.db", null);
		start(bundle);

		// Step 3 is recorded as failed; the person count that follows stays at 2, so the work step
		// 3 did before failing was rolled back.
		Version failed = service.getCurrentDatabaseVersion(bundle);
		assertEquals(3, failed.getVersion());
		assertFalse(failed.getSuccess());
		assertFalse(service.validate(bundle));
		assertEquals(List.of("2"), sql("people.db", "SELECT count(*) FROM person"));
		assertEquals(MIGRATION_ERROR_TOPIC, events().get(1).getTopic());
		// A direct migrate reruns step 3, which fails again and throws.
		assertThrows(MigrationException.class, () -> service.migrate(bundle));

		// Creating the audit table lets step 3 succeed on the next start; its row is updated in
		// place, so the versions stay 1, 2, 3.
		sql("people.db", "CREATE TABLE audit (name TEXT)");
		start(bundle);
		assertEquals(List.of(1, 2, 3), service.getVersions(bundle).stream().map(Version::getVersion).toList());
		assertTrue(service.validate(bundle));
		assertEquals(List.of("3"), sql("people.db", "SELECT count(*) FROM audit"));
	}

	@Test
	void javaStepIsAbortedWhenItFails() throws Exception {
		Bundle bundle = bundle("1", "task", "task.db", null);
		start(bundle);

		assertFalse(service.getCurrentDatabaseVersion(bundle).getSuccess());
		// The failed run's abort dropped person_log.
		assertEquals(List.of("0"), sql("task.db", "SELECT count(*) FROM sqlite_master WHERE name = 'person_log'"));

		// With one row in person, the rerun copies that single id into person_log.
		sql("task.db", "CREATE TABLE person (id INTEGER)");
		sql("task.db", "INSERT INTO person VALUES (1)");
		start(bundle);
		assertTrue(service.validate(bundle));
		assertEquals(List.of("1"), sql("task.db", "SELECT count(*) FROM person_log"));
	}

	@Test
	void validateComparesTheLastVersionWithTheManifest() throws Exception {
		assertFalse(service.validate(bundle("1", "db", "people.db", null)));
		start(bundle("1", "db", "people.db", null));

		assertTrue(service.validate(bundle("1", "db", "people.db", null)));
		assertFalse(service.validate(bundle("2", "db", "people.db", null)));
	}

	@Test
	void uninstalledBundleIsCleanedAsItsHeaderSays() throws Exception {
		for(UninstallAction action : UninstallAction.values()) {
			// Each action gets its own database file named after it, and the lower-case header
			// value exercises the lookup that ignores case.
			Bundle bundle = bundle("1", "db", action + ".db", action.name().toLowerCase());
			start(bundle);
			extender.addingBundle(bundle, new BundleEvent(BundleEvent.UNINSTALLED, bundle));
		}

		assertFalse(Files.exists(folder.resolve("DELETE.db")));
		assertEquals(List.of("1"), sql("KEEP.db", "SELECT count(*) FROM VersionTable"));
		assertEquals(List.of("0"), sql("CLEAR.db", "SELECT count(*) FROM VersionTable"));
		assertEquals(List.of("0"), sql("DROP.db", "SELECT count(*) FROM sqlite_master WHERE name = 'VersionTable'"));
		// One clear event for each action, KEEP included.
		assertEquals(4, events().stream().filter(event -> event.getTopic().equals(MIGRATION_CLEAR_TOPIC)).count());
	}

	@Test
	void bundleWithoutHeadersIsLeftAlone() throws Exception {
		// Without the version header there is no manifest: no search for steps, no event, no
		// database file, and migrate throws.
		Bundle bundle = bundle(null, "db", "people.db", null);
		start(bundle);
		extender.addingBundle(bundle, new BundleEvent(BundleEvent.UNINSTALLED, bundle));

		verify(bundle, never()).findEntries(anyString(), anyString(), eq(false));
		verifyNoInteractions(eventAdmin);
		assertFalse(Files.exists(folder.resolve("people.db")));
		assertThrows(MigrationException.class, () -> service.migrate(bundle));
	}

	@Test
	void migrationRunsWithoutEventAdmin() throws Exception {
		// With no EventAdmin reference, postEvent returns at once and the migration still
		// completes.
		when(context.getServiceReference(EventAdmin.class)).thenReturn(null);
		Bundle bundle = bundle("1", "db", "people.db", null);
		start(bundle);

		assertTrue(service.validate(bundle));
	}

	private Bundle bundle(String version, String path, String name, String action) throws Exception {
		Hashtable<String, String> headers = new Hashtable<>();
		headers.put(DBPATH_MANIFEST_HEADER, path);
		headers.put(DBNAME_MANIFEST_HEADER, name);
		if(version != null) {
			headers.put(DBVERSION_MANIFEST_HEADER, version);
		}
		if(action != null) {
			headers.put(DBUNINSTALLED_ACTION_MANIFEST_HEADER, action);
		}
		Bundle bundle = mock(Bundle.class);
		when(bundle.getHeaders()).thenReturn(headers);
		when(bundle.getBundleId()).thenReturn(7L);
		when(bundle.getSymbolicName()).thenReturn("test.db");
		// Step lookups are answered from the test resource folder with the same name, matched
		// against the glob pattern that runStep passes.
		when(bundle.findEntries(eq(path), anyString(), eq(false))).thenAnswer(call -> entries(path, call.getArgument(1)));
		when(bundle.loadClass(anyString())).thenAnswer(call -> Class.forName(call.getArgument(0)));
		return bundle;
	}

	private Enumeration<URL> entries(String path, String pattern) throws Exception {
		List<URL> entries = new ArrayList<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of(getClass().getResource("/" + path).toURI()), pattern)) {
			for(Path file : files) {
				entries.add(file.toUri().toURL());
			}
		}
		// Returns null rather than an empty enumeration when nothing matches, as
		// Bundle.findEntries does.
		return entries.isEmpty() ? null : Collections.enumeration(entries);
	}

	private void start(Bundle bundle) {
		// For starting and uninstalled events alike, the extender must return the same bundle
		// object.
		assertSame(bundle, extender.addingBundle(bundle, new BundleEvent(BundleEvent.STARTING, bundle)));
	}

	private List<String> sql(String database, String sql) throws Exception {
		List<String> values = new ArrayList<>();
		// SQLite.JDBCDriver accepts the jdbc:sqlite:/ form, and the rest of the URL names the file
		// in the temporary folder.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:/" + folder.resolve(database));
				Statement statement = connection.createStatement()) {
			if(statement.execute(sql)) {
				ResultSet rows = statement.getResultSet();
				while(rows.next()) {
					values.add(rows.getString(1));
				}
			}
		}
		return values;
	}

	private List<Event> events() {
		ArgumentCaptor<Event> events = ArgumentCaptor.forClass(Event.class);
		// atLeast(0) lets the verify pass even when nothing was posted, and the captor collects
		// every posted event in order.
		verify(eventAdmin, atLeast(0)).postEvent(events.capture());
		return events.getAllValues();
	}
}
