/*
 * Dialog that asks for a barcode when the lot changes and resolves it to a cycle row through
 * IMachineService. On OK it first normalizes a short barcode that starts with "(". In simple setup
 * it then requires a valid UDM barcode and refuses to continue while other barcodes remain open.
 * Finally it requires the found cycle to match the product and task of the cycle already in
 * toolData, if there is one. Any failed check keeps the dialog open with a message. The barcode
 * for getBarcode is stored only when every check passes.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.ItemBarcode;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.machine.services.WarningException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChangeLotDialog extends TitleAreaDialog {

	private Text barcode;
	private IMachineService machineService;
	private ToolProdData toolData;
	/**
	 * Assigned by the lookup during OK even when a later check rejects the cycle, so it is
	 * meaningful only after OK has closed the dialog.
	 */
	private CycleCRow cycleRow;
	/**
	 * Set only by a successful OK, so it stays null after Cancel or after a failed check.
	 */
	private String bc;
	private final boolean simpleSetup;

	public ChangeLotDialog(Shell parentShell, IMachineService machineService, ToolProdData toolData, boolean simpleSetup) {
		super(parentShell);

		setShellStyle(SWT.MAX | SWT.RESIZE);

		this.machineService = machineService;
		this.toolData = toolData;
		this.simpleSetup = simpleSetup;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(2, false));

		Label l = new Label(c, SWT.NONE);
		l.setText("Barcode");

		this.barcode = new Text(c, SWT.BORDER);
		// The 15-character limit matches the length that okPressed pads short entries to.
		this.barcode.setTextLimit(15);
		GridData gd = new GridData();
		gd.widthHint = 200;
		this.barcode.setLayoutData(gd);

		return container;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Gestione cambio lotto");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		try {
			String txt = this.barcode.getText();
			// An entry such as "(X12" (4 characters) becomes "(P)X12". A is then inserted after
			// the first three characters until the text reaches 15, giving "(P)AAAAAAAAAX12".
			if (txt != null && txt.length() < 15 && txt.length() > 0 && txt.startsWith("(")) {
				txt = "(P)" + txt.substring(1);
				while (txt.length() < 15) {
					txt = txt.substring(0, 3) + "A" + txt.substring(3);
				}

				// The normalized text has to be written back because the cycle lookup and the
				// stored barcode below read it from the widget, not from txt.
				this.barcode.setText(txt);
			}

			// In simple setup the barcode must pass isValidUDM. The text checked is the normalized
			// text whenever normalization was applied.
			if (this.simpleSetup && !ItemBarcode.isValidUDM(txt)) {
				MessageDialog.openError(getShell(), "Attenzione", "Occorre indicare un barcode UDM");
				this.barcode.setFocus();
				return;
			}

			// A WarningException clears the field and shows a plain message so the user can scan
			// again. Any other exception is shown as an error.
			this.cycleRow = this.machineService.getCycle(this.barcode.getText());

			// In simple setup with a cycle already in progress, checkOtherBarcodes returning true
			// stops the change.
			if (this.simpleSetup && this.toolData.getCycle() != null && this.machineService.checkOtherBarcodes(this.toolData)) {
				MessageDialog.openError(getShell(), "Attenzione", "Vi sono ancora UDM da lavorare per il ciclo in chiusura, impossibile continuare");
				return;
			}

		} catch (WarningException e) {
			this.barcode.setText("");
			setMessage(e.getMessage());
			return;
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}

		// A null result means getCycle found no cycle for the barcode.
		if (this.cycleRow == null) {
			setErrorMessage("Ciclo non trovato");
			return;
		}

		// With a cycle in progress, the new lot must match its product and its task.
		if (this.toolData.getCycle() != null && !this.cycleRow.getProduct().equals(this.toolData.getCycle().getProduct())) {
			setErrorMessage("Articolo diverso da quello in corso di lavorazione");
			return;
		}

		if (this.toolData.getCycle() != null && !this.cycleRow.getTask().equals(this.toolData.getCycle().getTask())) {
			setErrorMessage("Lavorazione diversa da quella in corso di lavorazione");
			return;
		}

		// Captured only after every check has passed.
		this.bc = this.barcode.getText();

		super.okPressed();
	}

	public CycleCRow getCycle() {
		return this.cycleRow;
	}

	public String getBarcode() {
		return this.bc;
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		return false;
	}
}
