/*
 * Asks for a movement date and time through a calendar and a time picker, and on OK combines them
 * into a LocalDateTime. The caller reads that value with getDateTime after open returns. The value
 * is built only in okPressed, so it stays null if the dialog is closed any other way.
 */
package com.pelladex.machine.dialogs;

import java.time.LocalDateTime;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog per richiedere data e ora del movimento
 *
 */
public class RequestDateDialog extends TitleAreaDialog {

	/**
	 * Data richiesta
	 */
	LocalDateTime dateTime;

	/**
	 * Controllo data
	 */
	DateTime date;
	/**
	 * Controllo per l'ora
	 */
	DateTime hour;

	/**
	 * Costruttore
	 *
	 * @param parentShell
	 */
	public RequestDateDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.MAX);

	}


	@Override
	protected Control createDialogArea(Composite parent) {

		var container = (Composite)super.createDialogArea(parent);
		var c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two columns, so each caption label sits beside its picker.
		c.setLayout(new GridLayout(2, false));

		Label l = new Label(c, SWT.NONE);
		l.setText("Data movimento");

		date = new DateTime(c, SWT.CALENDAR);

		l = new Label(c, SWT.NONE);
		l.setText("Ora movimento");

		hour = new DateTime(c, SWT.TIME);

		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Richiesta data ora");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {

		// SWT counts months from 0, hence the +1: a picked March gives getMonth 2, which is stored
		// as month 3. Seconds are not read, so the result always has zero seconds.
		dateTime = LocalDateTime.of(date.getYear(), date.getMonth() + 1, date.getDay(), hour.getHours(), hour.getMinutes());
		super.okPressed();
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		// Lets the window close box close the dialog as a cancel, which leaves dateTime null.
		return true;
	}

	public LocalDateTime getDateTime() {
		return dateTime;
	}

}
