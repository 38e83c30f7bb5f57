/*
 * Tests VersionTableImpl on a new SQLite file for each test, opened through MigrationDatabase with
 * a KEEP manifest; the table is initialized before each test and the connection is closed after
 * it. UninstallAction.getEnum is checked here as well.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvera.osgi.fw.migration.persistence.Version;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionTableImplTest {

	@TempDir
	Path folder;

	private Connection connection;

	private VersionTableImpl table;

	@BeforeEach
	void open() throws Exception {
		assertTrue(JDBCDriver.load());
		// The manifest's database name, test.db, sets the file inside the temporary folder.
		connection = new MigrationDatabase(folder.toString(), new DBBundleManifest(1, "db", "test.db", UninstallAction.KEEP)).getDatabaseConnection();
		table = new VersionTableImpl(connection);
		table.initialize();
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
	}

	@Test
	void versionsComeBackAsWritten() throws Exception {
		assertNull(table.getLastVersion());
		Version first = new Version(1, "create", new DateTime(1000L), true, "CREATE TABLE a (x INTEGER);".getBytes());
		Version second = new Version(2, "fill", new DateTime(2000L), true, "INSERT INTO a VALUES (1);".getBytes());
		// Step 2 is inserted before step 1, so the reads show ordering by version number rather
		// than by insertion.
		table.addVersion(second);
		table.addVersion(first);

		assertEquals(List.of(first, second), table.getAllVersions());
		// The script bytes are compared separately, after compression on write and uncompression
		// on read.
		assertArrayEquals(second.getScript(), table.getAllVersions().get(1).getScript());
		assertEquals(second, table.getLastVersion());
		assertEquals(first, table.getFirstVersion());
	}

	@Test
	void failedVersionIsUpdatedInPlace() throws Exception {
		// A failed step 1 without a script is replaced through updateVersion, leaving a single
		// row.
		table.addVersion(new Version(1, "create", new DateTime(1000L), false, null));
		Version fixed = new Version(1, "create", new DateTime(2000L), true, "SELECT 1;".getBytes());
		table.updateVersion(fixed);

		assertEquals(List.of(fixed), table.getAllVersions());
	}

	@Test
	void clearKeepsTheTableAndDropRemovesIt() throws Exception {
		table.addVersion(new Version(1, "create", new DateTime(1000L), true, null));
		table.clear();
		// clear leaves the table in place and empty; drop removes it, so exists turns false.
		assertTrue(table.exists());
		assertTrue(table.getAllVersions().isEmpty());

		table.drop();
		assertFalse(table.exists());
	}

	@Test
	void uninstallActionIsReadWithCaseIgnored() {
		for(UninstallAction action : UninstallAction.values()) {
			assertEquals(action, UninstallAction.getEnum(action.name()));
		}
		assertEquals(UninstallAction.DROP, UninstallAction.getEnum("dRoP"));
		// null and an unknown value both fall back to KEEP.
		assertEquals(UninstallAction.KEEP, UninstallAction.getEnum(null));
		assertEquals(UninstallAction.KEEP, UninstallAction.getEnum("archive"));
	}
}
