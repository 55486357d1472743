/*
 * Asks the operator for a machine problem cause from a caller-supplied list, either when a
 * breakdown starts (open true) or when it ends. When ending, it also offers a request-setup
 * checkbox and a note of up to 1024 characters. okPressed requires a selection and copies the
 * widget values into fields, so callers read getProblem, getNote and isRequestSetup after the
 * dialog has closed and its widgets are gone.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.MachineProblem;

import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MachineProblemDialog extends TitleAreaDialog {

	private ComboViewer problemViewer;
	/**
	 * Set only through okPressed or setProblem; null after cancel unless set by the caller.
	 */
	private MachineProblem problem;
	private final List<? extends MachineProblem> problems;
	private final boolean open;
	/**
	 * Copy of the checkbox state taken in okPressed; false in open mode.
	 */
	private boolean bRequestSetup;
	private Button requestSetup;
	/**
	 * Copy of the note text taken in okPressed; null in open mode.
	 */
	private String snote;
	private Text note;

	public MachineProblemDialog(Shell parentShell, List<? extends MachineProblem> problems, boolean open) {
		super(parentShell);
		setShellStyle(SWT.MAX | SWT.RESIZE);
		this.problems = problems;
		this.open = open;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(2, false));

		Label l = new Label(c, SWT.NONE);
		l.setText(open ? "Motivazione avvio guasto" : "Tipologia guasto");
		problemViewer = new ComboViewer(c, SWT.DROP_DOWN | SWT.READ_ONLY);
		problemViewer.getCombo().setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		problemViewer.setContentProvider(ArrayContentProvider.getInstance());
		problemViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof MachineProblem machineProblem) {
					return machineProblem.getDescription();
				}
				return super.getText(element);
			}
		});
		problemViewer.setInput(problems);

		// Only the closing mode has the extra widgets, so requestSetup and note stay null when
		// open is true.
		if (!open) {
			// Empty label fills the first column so the checkbox aligns with the combo.
			new Label(c, SWT.NONE);

			requestSetup = new Button(c, SWT.CHECK);
			requestSetup.setText("Bisogna richiedere benestare?");
			requestSetup.setToolTipText("Occorre richiedere il pezzo di benestare?");

			l = new Label(c, SWT.NONE);
			l.setText("Note");
			note = new Text(c, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			note.setTextLimit(1024);
			GridData gd;
			note.setLayoutData(gd = new GridData(SWT.FILL, SWT.BEGINNING, true, true));
			gd.heightHint = 80;
			gd.widthHint = 400;

		}
		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (open) {
			newShell.setText("Avvio guasto");
		} else {
			newShell.setText("Fine guasto");
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// No selection keeps the dialog open with an error and focus on the combo.
		if (problemViewer.getSelection().isEmpty()) {
			setErrorMessage("Indicare la causale");
			problemViewer.getControl().setFocus();
			return;
		}
		if (!open) {
			snote = note.getText();
			bRequestSetup = requestSetup.getSelection();
		} else {
			// Opening mode clears both values so a reused dialog returns no stale data.
			snote = null;
			bRequestSetup = false;
		}
		// The combo is single-selection, so the first element is the chosen problem.
		setProblem((MachineProblem) ((StructuredSelection) problemViewer.getSelection()).getFirstElement());
		super.okPressed();
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		return false;
	}

	@SuppressWarnings("unchecked")
	public <T extends MachineProblem> T getProblem() {
		return (T) problem;
	}

	public void setProblem(MachineProblem problem) {
		this.problem = problem;
	}

	public String getNote() {
		return snote;
	}

	public boolean isRequestSetup() {
		return bRequestSetup;
	}
}
