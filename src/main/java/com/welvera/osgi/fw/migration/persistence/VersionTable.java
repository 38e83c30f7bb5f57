/*
 * Declares operations on the table that records a database's version history: creating it with
 * initialize, emptying it with clear, removing it with drop, checking that it exists, and reading,
 * adding, removing or updating Version entries, with the first and last entries available
 * directly. Every operation may fail with MigrationException.
 */
package com.welvera.osgi.fw.migration.persistence;

import com.welvera.osgi.fw.migration.persistence.exception.MigrationException;

import java.util.List;

/**
 * 
 * Class to manage VersionTable of database. The Version table contains the
 * information about the current versions of db. For a given db, a version, its
 * description, the time it was applied, the validity of the version (during Up
 * it could have been incorrect) and the 'update_sql' which has been called to
 * apply this new version and the timestamp of the modification.
 *
 */
public interface VersionTable {
	
	void initialize() throws MigrationException;
	
	void clear() throws MigrationException;
	
	void drop() throws MigrationException;
	
	boolean exists() throws MigrationException;
	
	Version getLastVersion() throws MigrationException;
	
	Version getFirstVersion() throws MigrationException;
	
	List<Version> getAllVersions() throws MigrationException;
	
	void addVersion(Version version) throws MigrationException;

	void removeVersion(Version version) throws MigrationException;
	
	void updateVersion(Version version) throws MigrationException;
}
