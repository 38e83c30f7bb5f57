/*
 * Tracks bundles as they start or are uninstalled and, for each bundle whose manifest declares a
 * database version, asks the MigrationService to migrate its database on start or clean it on
 * uninstall. Failures from the service are logged at debug level and do not stop tracking.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import com.welvera.osgi.fw.migration.persistence.MigrationService;
import com.welvera.osgi.fw.migration.persistence.exception.MigrationException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBBundleExtender extends BundleTracker {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	private MigrationService migrationService;

	public DBBundleExtender(BundleContext context, MigrationService service) {
		// The state mask limits tracking to STARTING and UNINSTALLED, the only two event types
		// bundleAction acts on.
		super(context,Bundle.UNINSTALLED | Bundle.STARTING, null);
		logger.debug("DBBundleExtender constructor");
		this.migrationService=service;
	}	
	
	@Override	
	public Object addingBundle(Bundle bundle, BundleEvent event) {		
		if(bundle!=null) {
			logger.debug("DBBundleExtender addingBundle: " + bundle.getBundleId() + " " + bundle.getSymbolicName());
			DBBundleManifest dbInfo = DBBundleManifest.parse(bundle.getHeaders());
			if(dbInfo!=null) {
				if(migrationService!=null) {
					bundleAction(bundle, event);
				}
			}
		}
		// Returning the bundle, even when no action runs, keeps it tracked; a null return would
		// make the tracker drop it.
		return bundle;
	}
	
	/**
	 * Chooses the service call from the event type: UNINSTALLED leads to clean, STARTING to
	 * migrate, and any other type is only logged. The null event of the tracker's opening pass
	 * counts as STARTING, the only tracked state an installed bundle can be found in.
	 */
	private void bundleAction(Bundle bundle, BundleEvent event) {
		switch(event==null ? BundleEvent.STARTING : event.getType()) {
		case BundleEvent.UNINSTALLED:
			try {
				this.migrationService.clean(bundle);
			} catch (MigrationException e) {
	
				logger.debug("DBBundleExtender bundleUninstalled : Error during call to clean method",e);
			}
			break;
		case BundleEvent.STARTING:
			try {
				this.migrationService.migrate(bundle);
			} catch (MigrationException e) {
	
				logger.debug("DBBundleExtender addingBundle : Error during call to Migrate method",e);
			}
			break;
		default:
			logger.debug("No action to realize for this event: {}.",event.getType());
			break;
		}
	}

}
