/*
 * Dialog that lists AddScrapData rows in a checkbox table with a search field above it, so the
 * user can tick quotes to add as new scrap reasons. The table is set up by ATableBuilder, which is
 * given a supplier that reads the search text, and every key release in the field refreshes the
 * table. On OK, the source of each checked row is passed to IMachineService.addNewScrap. The
 * ToolProdData each call returns is fed into the next call, and callers read the final value
 * through getToolData once the dialog closes.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.videosupport.ATableBuilder;

import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/***
 * Dialog che consente a posteriori l'inserimento di nuove causali di scarto
 *
 */
public class AddScrapDialog extends TitleAreaDialog {

	private final IMachineService machineService;
	/**
	 * Not final because okPressed replaces it with each addNewScrap result, so after OK it holds
	 * the data with every checked scrap added.
	 */
	private ToolProdData toolData;
	private CheckboxTableViewer data;
	/**
	 * Supplied by the caller and set directly as the table input.
	 */
	private final List<AddScrapData> scrapData;

	public AddScrapDialog(Shell parentShell, ToolProdData toolData,
			IMachineService machineService, List<AddScrapData> scrapData) {
		super(parentShell);

		setShellStyle(SWT.MAX | SWT.RESIZE);

		this.machineService = machineService;
		this.toolData = toolData;
		this.scrapData = scrapData;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(1, false));

		buildTable(c);

		return container;
	}

	private void buildTable(Composite parent) {
		Text filterText = new Text(parent, SWT.BORDER | SWT.SEARCH);
		filterText.setMessage("Indicare il testo da cercare");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The listener only triggers a refresh; the current filter text reaches the table builder
		// through the supplier passed to it below.
		filterText.addListener(SWT.KeyUp, evt -> this.data.refresh());

		Composite tableArea = new Composite(parent, SWT.NONE);
		GridData gd;
		tableArea.setLayoutData(gd = new GridData(SWT.FILL, SWT.FILL, true, true));
		tableArea.setLayout(new TableColumnLayout());

		// Fixed height hint of 600 pixels for the table area; TableColumnLayout divides the area's
		// width among the columns.
		gd.heightHint = 600;
		this.data = new CheckboxTableViewer(new Table(tableArea, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.CHECK));
		this.data.getTable().setHeaderVisible(true);
		this.data.getTable().setLinesVisible(true);
		this.data.setContentProvider(ArrayContentProvider.getInstance());

		try {
			// If setting up the builder throws, the message is shown in the title area and the
			// method returns before setInput, so the table stays empty.
			ATableBuilder.get(data, () -> filterText.getText(), null, AddScrapData.class, null).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}

		data.setInput(this.scrapData);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Aggiunta nuove causali di scarto");
	}

	@Override
	protected boolean isResizable() {
		return false;
	}

	/**
	 * Al click di OK aggiunge le causali di scarto selezionate
	 */
	@Override
	protected void okPressed() {
		// With nothing checked, the dialog stays open and shows an error instead of closing.
		if (data.getCheckedElements().length == 0) {
			setErrorMessage("Inserire il flag sugli elementi da aggiungere");
			return;
		}

		try {
			// Each call receives the ToolProdData returned by the previous call, so with three
			// rows checked the third call sees the result of the first two. If a call throws, the
			// dialog stays open and toolData keeps the results of the calls that succeeded.
			for (Object o : data.getCheckedElements()) {
				this.toolData = this.machineService.addNewScrap(this.toolData, ((AddScrapData) o).getSource());
			}
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}

		super.okPressed();
	}

	public ToolProdData getToolData() {
		return this.toolData;
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		// Returning false makes the window close button do nothing, so the dialog ends only
		// through its OK or Cancel buttons.
		return false;
	}
}
