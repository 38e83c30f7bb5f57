/**
 * The MigrationTask class that step 1 of the task folder runs.
 */
com.welvera.osgi.fw.migration.persistence.impl.PersonLogTask
