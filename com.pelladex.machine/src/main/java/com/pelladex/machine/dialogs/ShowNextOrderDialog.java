/*
 * Shows the order that the machine service reports as next for the given tool data, along with its
 * item. When that order cannot start yet, it adds a warning row. The order is looked up once while
 * the dialog area is built and laid out in a two-column grid of captions and values. A print
 * button hands that same order back to the service. OK is the only button offered for closing the
 * dialog.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.machine.services.IMachineService;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ShowNextOrderDialog extends TitleAreaDialog {

	private final IMachineService machineService;

	private ToolProdData toolData;
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public ShowNextOrderDialog(Shell parentShell, ToolProdData toolData ,IMachineService machineService) {
		super(parentShell);
        setShellStyle(SWT.MAX | SWT.RESIZE);
        this.machineService = machineService;
		this.toolData = toolData;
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
		// Two columns: each row is a caption in the left cell and its value in the right cell.
		c.setLayout(new GridLayout(2, false));
		buildBody(c);
		return container;
	}
	
	private void buildBody(Composite parent)
	{
		// A null result means nothing is scheduled, and every branch below depends on it.
		IMachineService.ScheduledProdOrder nextOrder = machineService.findNextOrder(toolData);
		Label l = new Label(parent, SWT.NONE);
		l.setText("Prossimo ordine da produrre:");
		
		Label order = new Label(parent, SWT.NONE);
		
		if (nextOrder != null)
		{
			// Joins the four fields type, year, num and pro with hyphens; for example, values A,
			// 5, 12 and 3 give A-5-12-3.
			order.setText(String.format("%s-%d-%d-%d", nextOrder.type(),
					nextOrder.year(), 
					nextOrder.num(), 
					nextOrder.pro()));
			
			if (!nextOrder.canStart())
			{
				// An empty label fills the left cell so the warning lands in the right column,
				// under the order code.
				l = new Label(parent, SWT.NONE);
				Label warning = new Label(parent, SWT.BORDER);
				warning.setText("ATTENZIONE! FASE PRECEDENTE NON ANCORA PRODOTTA");
			}
		}
		else
			order.setText("Nessun ordine schedulato");
		l = new Label(parent, SWT.NONE);
		l.setText("Articolo:");
		
		l = new Label(parent, SWT.NONE);
		// With no order the item cell stays empty, so the grid keeps its caption/value pairing.
		l.setText(nextOrder != null ?  nextOrder.item(): "");
		
		if (nextOrder != null)
		{
			Button print = new Button(parent, SWT.PUSH);
			print.setText("Stampa ordine");
			print.setToolTipText("Stampa l'ordine sulla stampate associata alla macchina");
			
			// Spans both columns so the button sits centered on a row of its own.
			print.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			
			print.addListener(SWT.Selection, li->{
				// The listener reuses the order fetched when the dialog was built; it is not
				// looked up again on click.
				machineService.printOrder(nextOrder);
			});
		}
	}
	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Visualizzazione ordine successivo da produrre");
	}

	@Override
	protected boolean isResizable() {
		return false;
	}
	
	  @Override
	    protected Button createButton(Composite parent, int id, String label,boolean defaultButton) {
	        // do not create cancel button
	        if(id == IDialogConstants.CANCEL_ID)
	            return null;
	        return super.createButton(parent, id, label, defaultButton);
	    }

}
