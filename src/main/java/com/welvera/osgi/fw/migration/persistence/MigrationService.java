/*
 * Declares the per-bundle database migration operations: validating, migrating to a version,
 * cleaning up, and reading the version history and current database version, each able to fail
 * with MigrationException.
 */
package com.welvera.osgi.fw.migration.persistence;

import com.welvera.osgi.fw.migration.persistence.exception.MigrationException;

import java.util.List;

import org.osgi.framework.Bundle;

public interface MigrationService {
	boolean validate(Bundle bundle) throws MigrationException;
	
	Version migrate(Bundle bundle) throws MigrationException;
	
	void clean(Bundle bundle) throws MigrationException;
	
	List<Version> getVersions(Bundle bundle) throws MigrationException;
	
	Version getCurrentDatabaseVersion(Bundle bundle) throws MigrationException;
	
}
