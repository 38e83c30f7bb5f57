/*
 * Checked base exception for migration failures, wrapping a cause, a message, or both; the other
 * migration exceptions extend it.
 */
package com.welvera.osgi.fw.migration.persistence.exception;

public class MigrationException extends Exception {

	private static final long serialVersionUID = -4007739470583685732L;

	public MigrationException(Exception e) {
		super(e);
	}

	public MigrationException(String message) {
		super(message);
	}

	public MigrationException(String message, Exception e) {
		super(message,e);
	}

}
