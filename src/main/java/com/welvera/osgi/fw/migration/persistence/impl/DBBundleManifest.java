/*
 * Reads a bundle's database migration settings from its manifest headers into an object holding
 * the target version, database path and name, uninstall action and optional credentials. parse
 * returns null unless the version header is present, which is how callers tell a database bundle
 * from any other; getManifest applies parse to a bundle's headers.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import com.welvera.osgi.fw.migration.persistence.MigrationServiceConstants;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Representation of the Bundle Manifest for DBVersion
 * 
 * DBMigration-Path DBMigration-DBName
 *
 */
public class DBBundleManifest {

	Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private int version=-1;
	private String path;
	private String name;

	private UninstallAction uninstallAction;
	
	private String login;
	private String password;
	private boolean authenticate;
	
	/**
	 * Shorthand for a manifest without credentials: authenticate is false and login and password
	 * are null.
	 */
	public DBBundleManifest(int version, String path, String name, UninstallAction action) {
		this(version, path, name, action, false, null, null);
	}

	public DBBundleManifest(int version, String path, String name, UninstallAction action, boolean authenticate, String login, String password) {
		logger.debug("DBBundleManifest constructor :" + version + " " + path + " " + name + " " + action + " " + login);
		this.version = version;
		this.path = path;
		this.name = name;
		this.uninstallAction = action;
		this.authenticate = authenticate;
		this.login = login;
		this.password = password;
	}
	
	public String toString() {
		return "DBBundleManifest [version=" + version + " path=" + path + " name=" + name + "uninstall action=" + uninstallAction + "]";
	}
	
	public int getVersion() {
		return version;
	}

	public String getPath() {
		return path;
	}
	public String getName() {
		return name;
	}
	
	public UninstallAction getUninstallAction() {
		return uninstallAction;
	}

	public boolean getAuthenticate() {
		return authenticate;
	}
	
	public String getLogin() {
		return login;
	}
	
	public String getPassword() {
		return password;
	}

	@SuppressWarnings("unchecked")
	public static DBBundleManifest parse(Dictionary dict) {
		DBBundleManifest manifest = null;
		if(dict!=null && !dict.isEmpty())
		{
			String version = (String)dict.get(MigrationServiceConstants.DBVERSION_MANIFEST_HEADER);
			if(version!=null) {
				String path = (String)dict.get(MigrationServiceConstants.DBPATH_MANIFEST_HEADER);
				String name = (String)dict.get(MigrationServiceConstants.DBNAME_MANIFEST_HEADER);
				String action =(String)dict.get(MigrationServiceConstants.DBUNINSTALLED_ACTION_MANIFEST_HEADER);
				
				// Read Database authentification Manifest header
				String login=(String)dict.get(MigrationServiceConstants.DBLOGIN_MANIFEST_HEADER);
				String password =(String)dict.get(MigrationServiceConstants.DBPASSWORD_MANIFEST_HEADER);
				// Authentication is enabled only when both login and password headers are present;
				// with just one of them, MigrationDatabase connects without credentials.
				boolean authenticate=((login!=null) && (password!=null));				
				// The version header must be a decimal integer such as 3; a value like 3.1 makes
				// Integer.parseInt throw NumberFormatException out of parse.
				manifest = new DBBundleManifest(Integer.parseInt(version), path, name, UninstallAction.getEnum(action), authenticate,login,password);
			}
		}
		return manifest;
	}
	
	/**
	 * Returns null for a null bundle and otherwise whatever parse gives for its headers.
	 */
	public static DBBundleManifest getManifest(Bundle target) {
		DBBundleManifest manifest = null;
		if(target!=null)
		{
			manifest = DBBundleManifest.parse(target.getHeaders());
		}
		return manifest;
	}
}
