/*
 * Loads the JDBC driver class named by DRIVER_NAME by reflection and returns whether loading and
 * instantiating it succeeded; failures are logged as errors rather than thrown.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JDBCDriver {

	static Logger logger = LoggerFactory.getLogger(JDBCDriver.class);
	
	private static String DRIVER_NAME = "SQLite.JDBCDriver";
	
	private JDBCDriver() {
		// Cannot instantiate utility class
	}
	
	public static boolean load() {
		boolean res=false;
		try {
			// Class.forName runs the class's static initialiser, where JDBC drivers commonly
			// register themselves with DriverManager.
			Class.forName(DRIVER_NAME).newInstance();
			res=true;
		} catch (InstantiationException e) {
			logger.error("MigrationService loadJDBCDriver InstantiationException ",e);
		} catch (IllegalAccessException e) {
			logger.error("MigrationService loadJDBCDriver IllegalAccessException ",e);
		} catch (ClassNotFoundException e) {
			logger.error("MigrationService loadJDBCDriver ClassNotFoundException ",e);
		}
		return res;
	}	
}
