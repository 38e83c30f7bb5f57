package com.welvera.osgi.fw.migration.persistence.impl;

import com.welvera.osgi.fw.migration.persistence.MigrationTask;
import com.welvera.osgi.fw.migration.persistence.exception.MigrationTaskException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Java step of the test bundle: run creates person_log and copies the person ids into it, so it
 * fails while there is no person table; abort drops person_log.
 */
public class PersonLogTask implements MigrationTask {

	@Override
	public void run(Connection dbConnection) throws MigrationTaskException {
		execute(dbConnection, "CREATE TABLE person_log (id INTEGER)");
		execute(dbConnection, "INSERT INTO person_log SELECT id FROM person");
	}

	@Override
	public void abort(Connection dbConnection) throws MigrationTaskException {
		execute(dbConnection, "DROP TABLE person_log");
	}

	private void execute(Connection dbConnection, String sql) throws MigrationTaskException {
		try (Statement statement = dbConnection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new MigrationTaskException(e);
		}
	}
}
