/*
 * Ends the current machine session; the menu entry is enabled only while a session is active.
 */
package com.pelladex.machine.handlers;

import com.pelladex.machine.services.IMachineService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler for the logoff event. It closes the active session.
 */
public class LogoffHandler {
	@CanExecute
	public boolean canExecute(IMachineService machineService) {
		return machineService.isLoggedOn();
	}
	
	@Execute
	public void execute(Shell shell, IMachineService machineService, IEventBroker eventBroker) {
		machineService.logoff();
		
		// Asks the workbench to re-check enablement for every element, so entries such as logon
		// become enabled again.
		eventBroker.send(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, UIEvents.ALL_ELEMENT_ID);
	}
}
