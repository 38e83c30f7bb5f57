/*
 * Maps a bundle's manifest to a database file under a base directory and opens JDBC connections to
 * it. The constructor fixes the path from the base path and the manifest's database name;
 * getDatabaseConnection creates the file and its parent directories if missing, then connects with
 * or without credentials as the manifest says.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import com.welvera.osgi.fw.migration.persistence.exception.MigrationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationDatabase {

	Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private DBBundleManifest manifest;
	
	private Path dbPath;
	
	/**
	 * The file path is substituted after a leading slash, so base path data and name app.db give
	 * data/app.db and the URL jdbc:sqlite:/data/app.db.
	 */
	private static String DB_URL="jdbc:sqlite:/%s";
	
	public MigrationDatabase(String basePath, DBBundleManifest manifest) {
		this.manifest=manifest;
		this.dbPath=buildDatabasePath(basePath, manifest);
	}

	public String getDatabasePath() {
		return dbPath.toString();
	}	
	
	public Connection getDatabaseConnection() throws MigrationException {
		Connection conn=null;
		try {
			// The file is created before connecting, so the connection opens an existing, possibly
			// empty file; SQL and IO failures are both rethrown as MigrationException with the
			// cause attached.
			createDatabaseFile();
	        String dbURL = String.format(DB_URL, dbPath);
	        if(manifest.getAuthenticate()) {
		        logger.debug("MigrationDatabase getConnection, try to connect to database with authentication " + dbURL);
		        conn = DriverManager.getConnection(dbURL, manifest.getLogin(),manifest.getPassword());	        	
	        } else {
		        logger.debug("MigrationDatabase getConnection, try to connect to database without authentication " + dbURL);
		        conn = DriverManager.getConnection(dbURL);
	        }
	        logger.debug("MigrationDatabase getConnection, connected to database " + dbURL);
	        return conn;
		} catch (SQLException e) {
			logger.error("MigrationDatabase getConnection SQLException ",e);
			throw new MigrationException("MigrationDatabase getConnection SQLException ",e);
		} catch (IOException e) {
			logger.error("MigrationDatabase getConnection IOException ",e);
			throw new MigrationException("MigrationDatabase getConnection IOException ",e);
		}	
	}

	public boolean createDatabaseFile() throws IOException {
		boolean res=false;
		// Returns true only when this call created the file; an existing file is left untouched
		// and gives false.
		if(!Files.exists(dbPath)) {
			Files.createDirectories(dbPath.getParent());
			Files.createFile(dbPath);
			res=true;
			logger.debug("MigrationDatabase createDatabaseFile, file created " + dbPath);
		}
		return res;
	}
	
	public boolean deleteDatabaseFile() {
		try {
			// Returns false when the file was absent or deletion failed with an IOException, which
			// is logged rather than thrown.
			return Files.deleteIfExists(dbPath);
		} catch (IOException e) {
			logger.error("MigrationDatabase deleteDatabaseFile: Error while deleting database file",e);
		}
		return false;
	}
	
	/**
	 * Rejects a null or empty base path or database name with InvalidParameterException, and since
	 * the constructor calls this, no MigrationDatabase is built without both.
	 */
	private Path buildDatabasePath(String basePath, DBBundleManifest manifest) {
		if(basePath==null || basePath.isEmpty()) {
			logger.error("MigrationDatabase buildDatabasePath: Base Database Path cannot be null");
			throw new InvalidParameterException("Base Database Path cannot be null");
		}
		String dbName = manifest.getName();
		if(dbName==null || dbName.isEmpty()) {
			logger.error("MigrationDatabase buildDatabasePath: Database name cannot be null");
			throw new InvalidParameterException("Database name cannot be null");
		}
		
		return Paths.get(basePath,dbName);
	}
}
