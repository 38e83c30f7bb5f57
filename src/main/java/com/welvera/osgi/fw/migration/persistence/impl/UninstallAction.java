/*
 * What MigrationService.clean does with a bundle's database when the bundle is uninstalled, read
 * from the header DBMigration-DBUninstalledAction: KEEP removes nothing, CLEAR deletes the version
 * table's rows, DROP drops the version table and DELETE deletes the database file.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

public enum UninstallAction {
	KEEP, CLEAR, DROP, DELETE;

	/**
	 * Matches the header's value with case ignored; an absent or unknown value gives KEEP.
	 */
	public static UninstallAction getEnum(String value) {
		for(UninstallAction action : values()) {
			if(action.name().equalsIgnoreCase(value)) {
				return action;
			}
		}
		return KEEP;
	}
}
