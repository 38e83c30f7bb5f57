/*
 * Raised by MigrationTask implementations when running or aborting a task fails; it extends
 * MigrationException, so generic migration handlers catch it.
 */
package com.welvera.osgi.fw.migration.persistence.exception;

public class MigrationTaskException extends MigrationException {

	private static final long serialVersionUID = -9039462793457751504L;

	public MigrationTaskException(Exception e) {
		super(e);
	}

	public MigrationTaskException(String message) {
		super(message);
	}

	public MigrationTaskException(String message, Exception e) {
		super(message,e);
	}

}
