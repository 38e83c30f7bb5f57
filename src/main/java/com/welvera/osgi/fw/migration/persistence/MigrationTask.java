/*
 * Describes a unit of migration work run against a JDBC connection, with run for normal execution
 * and abort for cleanup after an abnormal end; both report failure as MigrationTaskException.
 */
package com.welvera.osgi.fw.migration.persistence;

import com.welvera.osgi.fw.migration.persistence.exception.MigrationTaskException;

import java.sql.Connection;

public interface MigrationTask {
	/**
	 * Runs the task on the given database connection.
	 * 
	 * @param dbConnection
	 * @throws MigrationTaskException
	 */
	void run(Connection dbConnection) throws MigrationTaskException;
	
	/**
	 * Method to call if the end of the task was abnormal : delete table or discard everything
	 * 
	 * @param dbConnection
	 * @throws MigrationTaskException
	 */
	void abort(Connection dbConnection) throws MigrationTaskException;
}
