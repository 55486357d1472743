package com.pelladex.machine.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * Handler for the 'About' menu item. It pops up a simple message dialog with the bundle version.
 */
public class AboutHandler {
	@Execute
	public void execute(Shell shell) {
		// Reads the version of the bundle that contains this class, so the dialog shows the
		// deployed bundle's version.
		Version version = FrameworkUtil.getBundle(getClass()).getVersion();
		MessageDialog.openInformation(shell, "About","App Vela Logistica " + version.toString());
	}
}
