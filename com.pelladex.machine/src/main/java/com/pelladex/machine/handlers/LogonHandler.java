/*
 * Shows the logon dialog; the entry is enabled only while no session is active.
 */
package com.pelladex.machine.handlers;

import com.pelladex.machine.dialogs.LogonDialog;
import com.pelladex.machine.services.IMachineService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler for the login event. It pops up a login modal dialog.
 */
public class LogonHandler {
	@CanExecute
	public boolean canExecute(IMachineService machineService) {
		return !machineService.isLoggedOn();
	}

	@Execute
	public void execute(Shell shell, IMachineService machineService, IEventBroker eventBroker) {
		new LogonDialog(shell, machineService).open();

		// The refresh is sent after the dialog's open() call returns, so the enabled menu entries
		// match the new session state.
		eventBroker.send(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, UIEvents.ALL_ELEMENT_ID);
	}	
}
