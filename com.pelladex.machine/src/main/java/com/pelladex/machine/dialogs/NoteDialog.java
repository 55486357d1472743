/*
 * Asks for a mandatory free-text note of at most 1024 characters and keeps it for getNote after
 * the dialog closes. OK refuses empty or whitespace-only text, and the shell close control is
 * disabled, so the dialog ends through its buttons.
 */
package com.pelladex.machine.dialogs;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NoteDialog extends TitleAreaDialog {

	private Text noteTxt;
	private String note;

	public NoteDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.MAX);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(2, false));
		Label l = new Label(c, SWT.NONE);
		l.setText("Annotazioni");
		noteTxt = new Text(c, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		noteTxt.setTextLimit(1024);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 200;
		noteTxt.setLayoutData(gd);
		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Inserimento annotazioni");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// Assigned before validation, so getNote reflects the last attempt even if it was
		// rejected.
		note = noteTxt.getText();
		// Whitespace-only text such as "   " is rejected, keeping the dialog open with focus on
		// the field.
		if (note.isEmpty() || note.isBlank()) {
			setErrorMessage("Occorre indicare la motivazione");
			noteTxt.setFocus();
			return;
		}
		super.okPressed();
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		return false;
	}

	public String getNote() {
		return note;
	}

}
