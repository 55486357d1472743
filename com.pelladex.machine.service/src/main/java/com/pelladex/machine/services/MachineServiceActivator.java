/*
 * OSGi bundle activator. On start it stores the bundle context in a static field, gets the
 * IEventBroker from the Eclipse service context built on that bundle context, and registers the
 * broker as an OSGi service. On stop it clears the static context, so getContext returns null
 * afterwards.
 */
package com.pelladex.machine.services;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class MachineServiceActivator implements BundleActivator {

	public static final String PLUGIN_ID = "com.pelladex.machine.service";
	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		// The static field must be set first, because the next line reads context, not the
		// parameter.
		MachineServiceActivator.context = bundleContext;
		final IEclipseContext eclipseCtx = EclipseContextFactory.getServiceContext(context);
		final IEventBroker eventBroker = eclipseCtx.get(IEventBroker.class);
		
		context.registerService(IEventBroker.class, eventBroker, null);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		MachineServiceActivator.context = null;
	}

}
