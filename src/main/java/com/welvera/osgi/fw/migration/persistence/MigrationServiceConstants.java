/*
 * Holds shared string keys for the migration service: a property key and default value for the
 * database base directory, action type labels, bundle manifest header names, and event topics with
 * their property names.
 */
package com.welvera.osgi.fw.migration.persistence;

public class MigrationServiceConstants {
	
	public static final String LABEL_SERVICE="DB Migration Service";
	public static final String PRS_BASE_PATH="database.basepath";
	public static final String DEFAULT_BASE_PATH="//root/data/sqlstorage";
	
	public static final String MIGRATION_ACTION_SQL="SQL";
	public static final String MIGRATION_ACTION_JAVA="JAVA";

	public static final String DBVERSION_MANIFEST_HEADER="DBMigration-DBVersion";
	public static final String DBPATH_MANIFEST_HEADER="DBMigration-Path";
	public static final String DBNAME_MANIFEST_HEADER="DBMigration-DBName";
	public static final String DBLOGIN_MANIFEST_HEADER="DBMigration-DBLogin";
	public static final String DBPASSWORD_MANIFEST_HEADER="DBMigration-DBPassword";
	public static final String DBUNINSTALLED_ACTION_MANIFEST_HEADER="DBMigration-DBUninstalledAction";
	
	/**
	 * Event topics are built by appending a suffix to this prefix, so
	 * MIGRATION_STARTED_EVENT_TOPIC is the prefix followed by STARTED; the trailing slash makes
	 * each one a sub-topic of the prefix.
	 */
	public static final String MIGRATION_EVENT_TOPIC = "com/welvera/framework/persistence/migration/";
	
	public static final String MIGRATION_STARTED_EVENT_TOPIC = MIGRATION_EVENT_TOPIC + "STARTED";
	public static final String MIGRATION_ENDED_TOPIC = MIGRATION_EVENT_TOPIC + "ENDED";
	public static final String MIGRATION_ERROR_TOPIC = MIGRATION_EVENT_TOPIC + "ERROR";
	public static final String MIGRATION_CLEAR_TOPIC = MIGRATION_EVENT_TOPIC + "CLEAR";
	public static final String MIGRATION_EVENT_BUNDLE_ID_PROP = "bundleid";
	public static final String MIGRATION_EVENT_BUNDLE_NAME_PROP = "bundlename";

	/**
	 * Private constructor so the class is only used through its static fields.
	 */
	private MigrationServiceConstants() {
		// don't let instantiate
	}
}
