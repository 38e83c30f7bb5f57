/*
 * Signals a failure to connect to a migration database; as a MigrationException subtype, handlers
 * that catch MigrationException also receive it.
 */
package com.welvera.osgi.fw.migration.persistence.exception;

public class DBConnectionException extends MigrationException {

	private static final long serialVersionUID = -9039462793457751504L;

	public DBConnectionException(Exception e) {
		super(e);
	}

	public DBConnectionException(String message) {
		super(message);
	}

	public DBConnectionException(String message, Exception e) {
		super(message,e);
	}

}
