/*
 * MigrationService on the SQLite database of each bundle that carries the DBMigration headers.
 * migrate runs the bundle's steps N_<description>.sql or N_<description>.java, found in its
 * DBMigration-Path folder, from the last successful version up to the manifest's version, and
 * records each one in the VersionTable; clean applies the manifest's UninstallAction. Events go
 * through the Event Admin service when one is registered.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import com.welvera.osgi.fw.migration.persistence.MigrationService;
import com.welvera.osgi.fw.migration.persistence.MigrationServiceConstants;
import com.welvera.osgi.fw.migration.persistence.MigrationTask;
import com.welvera.osgi.fw.migration.persistence.Version;
import com.welvera.osgi.fw.migration.persistence.VersionTable;
import com.welvera.osgi.fw.migration.persistence.exception.MigrationException;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationServiceImpl implements MigrationService {

	/**
	 * Step failures are logged here by runStep instead of being thrown, so a caller only sees an
	 * unsuccessful Version.
	 */
	Logger logger = LoggerFactory.getLogger(this.getClass());

	private final BundleContext context;

	/**
	 * Folder given to MigrationDatabase for every bundle's database: the framework property
	 * PRS_BASE_PATH, else DEFAULT_BASE_PATH.
	 */
	private final String basePath;

	public MigrationServiceImpl(BundleContext context) {
		this.context = context;
		String path = context.getProperty(MigrationServiceConstants.PRS_BASE_PATH);
		this.basePath = path != null ? path : MigrationServiceConstants.DEFAULT_BASE_PATH;
	}

	@Override
	public boolean validate(Bundle bundle) throws MigrationException {
		DBBundleManifest manifest = getManifest(bundle);
		Version last = getLastVersion(manifest);
		return last != null && last.getSuccess() && last.getVersion() == manifest.getVersion();
	}

	@Override
	public Version migrate(Bundle bundle) throws MigrationException {
		DBBundleManifest manifest = getManifest(bundle);
		postEvent(MigrationServiceConstants.MIGRATION_STARTED_EVENT_TOPIC, bundle);
		try (Connection connection = new MigrationDatabase(basePath, manifest).getDatabaseConnection()) {
			VersionTable table = new VersionTableImpl(connection);
			if(!table.exists()) {
				table.initialize();
			}
			Version last = table.getLastVersion();
			boolean rerun = last != null && !last.getSuccess();
			// Start of the run: no rows gives 1, a failed step 3 gives 3 again, and a successful
			// step 3 gives 4.
			int next = last == null ? 1 : rerun ? last.getVersion() : last.getVersion() + 1;
			for(int number = next; number <= manifest.getVersion(); number++) {
				last = runStep(bundle, manifest, connection, number);
				// The rerun step already has a row keyed by its number, so that row is updated in
				// place; every later step is new and is inserted.
				if(rerun && number == next) {
					table.updateVersion(last);
				} else {
					table.addVersion(last);
				}
				if(!last.getSuccess()) {
					postEvent(MigrationServiceConstants.MIGRATION_ERROR_TOPIC, bundle);
					throw new MigrationException("MigrationService migrate: step " + number + " of bundle " + bundle.getSymbolicName() + " failed");
				}
			}
			postEvent(MigrationServiceConstants.MIGRATION_ENDED_TOPIC, bundle);
			return last;
		} catch (SQLException e) {
			throw new MigrationException("MigrationService migrate SQLException", e);
		}
	}

	@Override
	public void clean(Bundle bundle) throws MigrationException {
		DBBundleManifest manifest = getManifest(bundle);
		MigrationDatabase database = new MigrationDatabase(basePath, manifest);
		try (Connection connection = database.getDatabaseConnection()) {
			VersionTable table = new VersionTableImpl(connection);
			switch(manifest.getUninstallAction()) {
			case CLEAR:
				table.clear();
				break;
			case DROP:
				table.drop();
				break;
			default:
				break;
			}
		} catch (SQLException e) {
			throw new MigrationException("MigrationService clean SQLException", e);
		}
		// This runs only after the try block has closed its connection to the file.
		if(manifest.getUninstallAction() == UninstallAction.DELETE) {
			database.deleteDatabaseFile();
		}
		postEvent(MigrationServiceConstants.MIGRATION_CLEAR_TOPIC, bundle);
	}

	@Override
	public List<Version> getVersions(Bundle bundle) throws MigrationException {
		DBBundleManifest manifest = getManifest(bundle);
		try (Connection connection = new MigrationDatabase(basePath, manifest).getDatabaseConnection()) {
			VersionTable table = new VersionTableImpl(connection);
			// A database without a version table gives an empty list rather than an error.
			return table.exists() ? table.getAllVersions() : List.of();
		} catch (SQLException e) {
			throw new MigrationException("MigrationService getVersions SQLException", e);
		}
	}

	@Override
	public Version getCurrentDatabaseVersion(Bundle bundle) throws MigrationException {
		return getLastVersion(getManifest(bundle));
	}

	/**
	 * Opens its own connection and only reads from it: a missing table gives null and is not
	 * created.
	 */
	private Version getLastVersion(DBBundleManifest manifest) throws MigrationException {
		try (Connection connection = new MigrationDatabase(basePath, manifest).getDatabaseConnection()) {
			VersionTable table = new VersionTableImpl(connection);
			return table.exists() ? table.getLastVersion() : null;
		} catch (SQLException e) {
			throw new MigrationException("MigrationService getCurrentDatabaseVersion SQLException", e);
		}
	}

	private DBBundleManifest getManifest(Bundle bundle) throws MigrationException {
		DBBundleManifest manifest = DBBundleManifest.getManifest(bundle);
		if(manifest == null) {
			throw new MigrationException("MigrationService: bundle has no " + MigrationServiceConstants.DBVERSION_MANIFEST_HEADER + " header");
		}
		return manifest;
	}

	/**
	 * Runs step number of the bundle and gives the Version to record; a missing step file or a
	 * failing step gives an unsuccessful Version.
	 */
	private Version runStep(Bundle bundle, DBBundleManifest manifest, Connection connection, int number) {
		// Non-recursive search of the DBMigration-Path folder for names made of the step number
		// and an underscore, such as 2_* for step 2; if several names match, only the first entry
		// returned is used.
		Enumeration<URL> entries = bundle.findEntries(manifest.getPath(), number + "_*", false);
		if(entries == null || !entries.hasMoreElements()) {
			logger.error("MigrationService migrate: no step file for version " + number + " in " + manifest.getPath());
			return new Version(number, null, DateTime.now(), false, null);
		}
		URL entry = entries.nextElement();
		// For the entry /db/2_add_people.sql this gives the name 2_add_people.sql, the description
		// add_people and, below, the type SQL, taken from the text after the last dot.
		String file = entry.getPath().substring(entry.getPath().lastIndexOf('/') + 1);
		int dot = file.lastIndexOf('.');
		String description = file.substring(file.indexOf('_') + 1, dot);
		// Stays null when reading fails, so the failed Version then carries no script.
		byte[] script = null;
		boolean success = false;
		try (InputStream in = entry.openStream()) {
			script = in.readAllBytes();
			String action = file.substring(dot + 1).toUpperCase();
			if(MigrationServiceConstants.MIGRATION_ACTION_SQL.equals(action)) {
				runSql(connection, new String(script, StandardCharsets.UTF_8));
				success = true;
			} else if(MigrationServiceConstants.MIGRATION_ACTION_JAVA.equals(action)) {
				runTask(bundle, connection, new String(script, StandardCharsets.UTF_8).trim());
				success = true;
			} else {
				logger.error("MigrationService migrate: unknown step type " + file);
			}
		} catch (Exception e) {
			// Any failure, whether reading, SQL, class loading or the task itself, is logged and
			// becomes success false.
			logger.error("MigrationService migrate: step " + file + " failed", e);
		}
		return new Version(number, description, DateTime.now(), success, script);
	}

	/**
	 * Runs the whole script as one transaction: an SQLException rolls back the statements already
	 * run, and the earlier auto-commit mode is restored in every case.
	 */
	private void runSql(Connection connection, String script) throws SQLException {
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		try (Statement statement = connection.createStatement()) {
			// The script is split at every semicolon; blank pieces, such as the text after the
			// final semicolon, are skipped.
			for(String sql : script.split(";")) {
				if(!sql.isBlank()) {
					statement.execute(sql);
				}
			}
			connection.commit();
		} catch (SQLException e) {
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(autoCommit);
		}
	}

	private void runTask(Bundle bundle, Connection connection, String className) throws ReflectiveOperationException, MigrationException {
		// The step file holds a class name, which is loaded through the bundle and instantiated
		// with its no-argument constructor; a failure at this point reaches runStep without abort
		// being called.
		MigrationTask task = (MigrationTask) bundle.loadClass(className).getDeclaredConstructor().newInstance();
		// When run fails, abort gets the same connection to undo its work, and the exception is
		// rethrown so that runStep records the step as failed.
		try {
			task.run(connection);
		} catch (MigrationException | RuntimeException e) {
			task.abort(connection);
			throw e;
		}
	}

	/**
	 * Returns without doing anything when no EventAdmin is registered; otherwise it posts,
	 * asynchronously, an event under the topic that carries the bundle's id and symbolic name.
	 */
	private void postEvent(String topic, Bundle bundle) {
		ServiceReference<EventAdmin> reference = context.getServiceReference(EventAdmin.class);
		if(reference == null) {
			return;
		}
		EventAdmin eventAdmin = context.getService(reference);
		if(eventAdmin != null) {
			Map<String, Object> properties = new HashMap<>();
			properties.put(MigrationServiceConstants.MIGRATION_EVENT_BUNDLE_ID_PROP, bundle.getBundleId());
			properties.put(MigrationServiceConstants.MIGRATION_EVENT_BUNDLE_NAME_PROP, bundle.getSymbolicName());
			eventAdmin.postEvent(new Event(topic, properties));
			context.ungetService(reference);
		}
	}
}
