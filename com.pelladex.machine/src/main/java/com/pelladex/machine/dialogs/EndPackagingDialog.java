/*
 * Dialog for unloading a container that collects a produced quantity and returns it after OK. With
 * onlyBc set, no quantity field is built and OK reports zero. Otherwise a numeric field starts at
 * qtyProposal, and showQty decides whether it is visible. The barcode result is the text of
 * barcodeTxt when that field exists and an empty string otherwise. Callers read getQuantity and
 * getBarcode after the dialog closes; both stay null after Cancel.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.videosupport.NumericText;

import java.math.BigDecimal;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EndPackagingDialog extends TitleAreaDialog {

	private NumericText quantityTxt;
	private Text barcodeTxt;
	private BigDecimal quantity;
	private String barcode;
	private final boolean onlyBc;
	private final boolean showQty;
	private final BigDecimal qtyProposal;

	public EndPackagingDialog(Shell parentShell, BigDecimal qtyProposal, boolean onlyBc, boolean showQty) {
		super(parentShell);

		setShellStyle(SWT.MAX | SWT.RESIZE);

		this.onlyBc = onlyBc;
		this.showQty = showQty;
		this.qtyProposal = qtyProposal;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(2, false));

		if (!this.onlyBc) {
			Label l = new Label(c, SWT.NONE);
			l.setText("Pezzi prodotti nel turno per il cassone");
			// With showQty false the label and field are hidden but still exist, so OK returns the
			// preset quantity.
			l.setVisible(this.showQty);

			// The field exists whenever onlyBc is false, which okPressed relies on when it reads
			// the value.
			this.quantityTxt = new NumericText(c, SWT.BORDER, 9, 2);
			GridData gd = new GridData();
			gd.widthHint = 200;
			this.quantityTxt.setLayoutData(gd);

			this.quantityTxt.setValue(this.qtyProposal);
			this.quantityTxt.setVisible(this.showQty);
		}

		return container;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Scarico cassone");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		if (this.onlyBc) {
			// Zero rather than null, so callers always get a number after OK even though no field
			// exists.
			this.quantity = BigDecimal.ZERO;
		} else {
			this.quantity = this.quantityTxt.getValue();
		}

		// The null check yields an empty string rather than null when there is no barcode field.
		this.barcode = (this.barcodeTxt != null ? this.barcodeTxt.getText() : "");

		super.okPressed();
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		// The window close button is ignored, so the dialog closes only through its buttons.
		return false;
	}

	public BigDecimal getQuantity() {
		return this.quantity;
	}

	public String getBarcode() {
		return this.barcode;
	}
}
