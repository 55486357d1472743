/*
 * Both lifecycle methods do nothing, so starting or stopping the bundle has no side effects beyond
 * the framework's own.
 */
package com.pelladex.logistic.data;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Attivatore del bundle del modello dati ERP. Il suo class loader (quello del bundle) vede le entità e
 * META-INF/persistence.xml: i servizi lo passano a IDBManager.getEntityManager.
 */
public class LogisticDataActivator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
