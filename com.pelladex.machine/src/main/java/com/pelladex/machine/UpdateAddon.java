/*
 * Starts a software update check once the workbench reports that startup is complete. The injected
 * method receives the event together with the optional provisioning agent, shell, UI synchronizer
 * and workbench, and passes them to a new SoftwareUpdateHandler.
 */
package com.pelladex.machine;

import com.pelladex.machine.handlers.SoftwareUpdateHandler;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.Event;

/***
 * Classe che attiva il controllo sugli aggiornamenti del software
 *
 */
public class UpdateAddon {
	
	@Inject
	@Optional
	public void applicationStarted(
			@UIEventTopic(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE) Event event,
			@Optional IProvisioningAgent agent,
			@Optional Shell shell,
			@Optional UISynchronize sync,
			@Optional IWorkbench workbench) {
 
		// Because of @Optional, any of these four services may arrive as null, and they are handed
		// on exactly as injected, with no checks here.
		new SoftwareUpdateHandler().execute(agent, shell, sync, workbench);
	}
}
