/*
 * Logon screen shown at machine start that also collects the safety checklist and a safety note.
 * OK logs the user on and stores a positive CHECKLIST safety record with the note; Safety KO
 * demands a note, logs on, stores a negative record, logs off and cancels. Both paths share logon,
 * which validates the fields and handles a first access by offering to set the typed password. The
 * shell close control is disabled, so one of the three buttons must end the dialog.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.ToolProdDataSafetyType;
import com.pelladex.machine.services.IMachineService;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogonDialog extends TitleAreaDialog {

	private final IMachineService machineService;
	private Text user;
	private Text password;
	/**
	 * Multi-line safety note; optional for OK, mandatory for Safety KO.
	 */
	private Text note;

	public LogonDialog(Shell parentShell, IMachineService machineService) {
		super(parentShell);
		setShellStyle(SWT.MAX | SWT.RESIZE);
		this.machineService = machineService;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(2, false));
		Label l = new Label(c, SWT.NONE);
		l.setText("Utente");
		user = new Text(c, SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint = 200;
		user.setLayoutData(gd);
		l = new Label(c, SWT.NONE);
		l.setText("Password");
		password = new Text(c, SWT.BORDER | SWT.PASSWORD);
		gd = new GridData();
		gd.widthHint = 200;
		password.setLayoutData(gd);
		buildSecurityArea(c);
		Composite checklist = new Composite(container, SWT.NONE);
		checklist.setLayout(new GridLayout(4, false));
		checklist.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The checklist is laid out in a separate four-column grid under the credential fields.
		new CheckListSupport().buildChecklist(checklist);
		return container;
	}

	private void buildSecurityArea(Composite security) {
		Label l = new Label(security, SWT.NONE);
		l.setText("Note");
		note = new Text(security, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		note.setMessage("Inserire le annotazioni relative alla sicurezza");
		GridData gd;
		note.setLayoutData(gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		gd.heightHint = 80;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button okButton = createButton(parent, IDialogConstants.OK_ID, "OK avvio", false);
		okButton.setBackground(okButton.getDisplay().getSystemColor(SWT.COLOR_GREEN));
		// ABORT_ID has no default handling in Dialog, so this button acts only through the
		// listener below.
		Button koButton = createButton(parent, IDialogConstants.ABORT_ID, "Safety KO", false);
		koButton.setBackground(koButton.getDisplay().getSystemColor(SWT.COLOR_RED));
		koButton.addListener(SWT.Selection, l -> {
			// An empty note blocks the KO path before any logon attempt.
			if (note.getText().isEmpty()) {
				note.setFocus();
				MessageDialog.openError(getParentShell(), "Errore",
						"Indicare le annotazioni relative alla sicurezza per continuare");
				return;
			}
			if (!logon()) {
				return;
			}
			// The negative record is stored between logon and logoff, then the dialog closes with
			// cancel.
			machineService.storeSafetyData(false, note.getText(), ToolProdDataSafetyType.CHECKLIST);
			machineService.logoff();
			cancelPressed();
		});
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Accesso");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Returns true only when the service accepts the credentials, either directly or after the
	 * user confirms first access and the call is repeated with true as the third argument. Empty
	 * fields, a declined first access or an exception all return false and leave the dialog open,
	 * with the message in the title area.
	 */
	private boolean logon() {
		if (user.getText().isEmpty()) {
			setErrorMessage("Inserire l'utente");
			user.setFocus();
			return false;
		}
		if (password.getText().isEmpty()) {
			setErrorMessage("Inserire la password");
			password.setFocus();
			return false;
		}
		try {
			// A false result is treated as a first access rather than a wrong password.
			if (!machineService.logon(user.getText().trim(), password.getText().trim(), false)) {
				if (MessageDialog.openQuestion(getShell(), "Primo accesso",
						"Primo accesso al sistema, impostare la password inserita come password per l'utente?")) {
					return machineService.logon(user.getText().trim(), password.getText().trim(), true);
				} else {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
		}
		return false;
	}

	@Override
	protected void okPressed() {
		if (logon() == false) {
			return;
		}
		// Reached only after a successful logon; the note may be empty here.
		machineService.storeSafetyData(true, note.getText(), ToolProdDataSafetyType.CHECKLIST);
		super.okPressed();
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		return false;
	}
}
