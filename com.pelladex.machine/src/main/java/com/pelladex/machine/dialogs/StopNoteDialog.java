/*
 * Collects a free-text note about a stop, prefilled with a proposed note, plus an optional
 * checkbox for requesting approval. okPressed copies the chosen values out of the widgets, so
 * getNote and isRequestSetup can still read them after the dialog closes. The mandatory flag
 * refuses OK while the note is blank. The canExit flag decides whether the dialog can be dismissed
 * any other way than OK.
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
import org.eclipse.swt.widgets.Text;

public class StopNoteDialog extends TitleAreaDialog {

	
	private Text note;
	private String snote;

	private final String proposedNote;
	private Button requestSetup;
	private Boolean request;
	private boolean bRequestSetup;
	private final boolean mandatory;
	private final boolean canExit;
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public StopNoteDialog(Shell parentShell, boolean requestSetup, String proposedNote) {
		// Passes mandatory and canExit as false, so the note may be empty, but only an OK button
		// is shown and close requests are ignored.
		this(parentShell, requestSetup, proposedNote, false, false);
		
        setShellStyle(SWT.MAX | SWT.RESIZE);

	}

	
	public StopNoteDialog(Shell parentShell, boolean requestSetup, String proposedNote, boolean mandatory,
			boolean canExit) {
		super(parentShell);
        setShellStyle(SWT.MAX | SWT.RESIZE);
		request = requestSetup;
		this.proposedNote = proposedNote;
		this.mandatory = mandatory;
		this.canExit = canExit;
	}


	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(1, false));
		// The checkbox exists only when requested at construction; otherwise requestSetup stays
		// null.
		if (request) {
			requestSetup = new Button(c, SWT.CHECK);
			requestSetup.setText("Bisogna richiedere benestare?");
			requestSetup.setToolTipText("Occorre richiedere il pezzo di benestare?");
		}
		note = new Text(c, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI );
		// Caps the note at 1024 characters.
		note.setTextLimit(1024);
		note.setText(proposedNote);
		
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, true);
		gd.heightHint = 400;
		gd.widthHint = 400;
		note.setLayoutData(gd);
		

		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Annotazione fermi");
	}

	@Override
	protected boolean isResizable() {
		return false;
	}
	
	@Override
	protected void okPressed() {
		// Whitespace-only text counts as blank; the error shows in the title area and the dialog
		// stays open.
		if (mandatory && (note.getText().isBlank() || note.getText().isEmpty())) {
			setErrorMessage("E' obbligatorio indicre la nota");
			return;
		}
		
		// Values are read here because super.okPressed closes the dialog; until OK succeeds,
		// getNote returns null and isRequestSetup returns false.
		snote = note.getText();
		// A dialog built without the checkbox always reports false.
		bRequestSetup = requestSetup != null && requestSetup.getSelection();
		
		super.okPressed();
	}


	@Override
	protected boolean canHandleShellCloseEvent() {
		// Returning false tells JFace not to handle the shell close event, so closing the window
		// does not dismiss the dialog.
		return canExit;
	}


	public String getNote() {
		return snote;
	}


	public boolean isRequestSetup() {
		return bRequestSetup;
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Without canExit only OK is created, so the dialog can end only through okPressed.
		if (canExit) super.createButtonsForButtonBar(parent);
		else 
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	
	
}
