/*
 * Starts the bundle: loads the JDBC driver, registers the MigrationService and opens the
 * DBBundleExtender that migrates database bundles as they start and cleans them when they are
 * uninstalled; stop closes the extender and unregisters the service.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import com.welvera.osgi.fw.migration.persistence.MigrationService;
import com.welvera.osgi.fw.migration.persistence.MigrationServiceConstants;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private ServiceRegistration<MigrationService> registration;

	private DBBundleExtender extender;

	@Override
	public void start(BundleContext context) {
		JDBCDriver.load();
		MigrationService service = new MigrationServiceImpl(context);
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put(Constants.SERVICE_DESCRIPTION, MigrationServiceConstants.LABEL_SERVICE);
		registration = context.registerService(MigrationService.class, service, properties);
		extender = new DBBundleExtender(context, service);
		extender.open();
	}

	@Override
	public void stop(BundleContext context) {
		extender.close();
		registration.unregister();
	}
}
