/*
 * Opens the machine-parameters dialog on the active shell with the injected machine service's
 * preferences; the dialog saves them itself on OK, so open()'s result goes unused.
 */
package com.pelladex.machine.services.video.handlers;

import com.pelladex.machine.services.IMachineService;
import com.pelladex.machine.services.video.dialog.PropertiesUI;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class MachineParmsHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IMachineService machineService) {
		new PropertiesUI(shell, machineService.getPreferences()).open();
	}

}
