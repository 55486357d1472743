/*
 * Dialog that shows the safety checklist as a display-only four-column grid built by
 * CheckListSupport. Cancel is never created and the window close button is ignored, so OK is the
 * only way to dismiss the dialog.
 */
package com.pelladex.machine.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/***
 * Dialog che mostra la checklist di sicurezza
 */
public class CheckListDialog extends TitleAreaDialog {

	public CheckListDialog(Shell parentShell) {
		super(parentShell);

		setShellStyle(SWT.MAX | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The four columns match the number, text, OK and KO cells that CheckListSupport adds for
		// each row.
		c.setLayout(new GridLayout(4, false));

		new CheckListSupport().buildChecklist(c);

		return container;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Mostra scheda di sicurezza");
	}

	@Override
	protected boolean isResizable() {
		return false;
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		if (id == IDialogConstants.CANCEL_ID) {
			// Returning null skips the Cancel button. The base dialog builds its buttons without
			// using the returned value, so only OK appears.
			return null;
		}
		return super.createButton(parent, id, label, defaultButton);
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		// Ignoring the close event forces the user to acknowledge the checklist with OK.
		return false;
	}

}
