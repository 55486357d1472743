/*
 * Shows one machine parameter sheet read-only. The top part is a grid of captions over values
 * taken from a ParameterSheetHeader, and below it is a table with one row per
 * ParameterSheetDetail. createDialogArea builds the header first and then the table in the same
 * one-column composite, so the header stays on top and the table takes the remaining height. The
 * caller supplies both header and detail, and the dialog only reads them. The "Chiudi" button is
 * the way out, because shell close requests are refused.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.trans.ParameterSheetDetail;
import com.pelladex.logistic.data.model.trans.ParameterSheetHeader;
import com.pelladex.videosupport.ATableBuilder;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.widgets.LabelFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Mostra a video scheda parametri macchina
 *
 */
public class ParametersSheetDialog extends TitleAreaDialog {

	/**
	 * Read only in buildHeader, and it must be non-null when the dialog area is created, since
	 * every value label calls one of its getters.
	 */
	private final ParameterSheetHeader header;
	/**
	 * Handed unchanged to the table viewer. A null list shows an empty table, because
	 * ArrayContentProvider yields no elements for input that is neither an array nor a collection.
	 */
	private final List<ParameterSheetDetail> detail;

	/**
	 * Costruttore
	 * @param parentShell
	 * @param header
	 * @param detail
	 */
	public ParametersSheetDialog(Shell parentShell, ParameterSheetHeader header, List<ParameterSheetDetail> detail) {

		super(parentShell);
		// Replaces the inherited shell style with a maximizable, resizable window.
		setShellStyle(SWT.MAX | SWT.RESIZE);
		this.header = header;
		this.detail = detail;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		var container = (Composite)super.createDialogArea(parent);
		var c = new Composite(container, SWT.NONE);
		// Grabs both ways, so the table area below can grow vertically.
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		c.setLayout(new GridLayout(1, false));
		buildHeader(c);
		buildTable(c);
		return container;

	}

	/**
	 * Costruisce la maschera con la testata della scheda
	 *
	 * @param c
	 */
	private void buildHeader(Composite c) {

		var top = new Composite(c, SWT.NONE);
		// The grid has five columns and is filled row by row, with a caption row followed by its
		// value row. The last pair puts "Data emissione" in column one and "Utente" spanning the
		// other four, so the grid comes to six full rows of five cells, 30 in all.
		top.setLayout(new GridLayout(5, false));
		top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Disegno").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
		LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Revisione").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Macchina").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Programma").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Esponente modifica").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);

	    // Each value goes straight to Label.setText, which in SWT rejects null, so these getters
	    // must return text. Each value sits in the same column as its caption in the row above.
	    LabelFactory.newLabel(SWT.BORDER).text(header.getItem()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.BORDER).text(header.getVersion() ).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.BORDER).text(header.getTool()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.BORDER).text(header.getProgram()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.BORDER).text(header.getProgramv() ).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);

	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Denominazione").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Materiale").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Nr fase").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Descrizione").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("tempo ciclo").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);

	    LabelFactory.newLabel(SWT.BORDER).text(header.getDescription()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.BORDER).text(header.getMaterial()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.BORDER).text(header.getPrg()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.BORDER).text(header.getOperation()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    // Only the cycle time is right-aligned; the other values keep the default left alignment.
	    LabelFactory.newLabel(SWT.RIGHT | SWT.BORDER).text(header.getTime()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);

	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Data emissione").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    // Spans four columns to close the row, so the user value below it gets the full remaining
	    // width.
	    LabelFactory.newLabel(SWT.CENTER | SWT.BORDER).text("Utente").layoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 4, 1)).create(top);

	    LabelFactory.newLabel(SWT.BORDER).text(header.getDate()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)).create(top);
	    LabelFactory.newLabel(SWT.BORDER).text(header.getUser()).layoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 4, 1)).create(top);


	}


	/**
	 * Costruisce la tabella del dettaglio della scheda parametri macchina
	 * @param parent
	 */
	private void buildTable(Composite parent) {

		var tableArea = new Composite(parent, SWT.NONE);
		GridData gd;
		// heightHint below sets a preferred height of 500 pixels, which is used when the dialog
		// computes its initial size.
		tableArea.setLayoutData( gd = new GridData(SWT.FILL, SWT.FILL, true, true));
		// TableColumnLayout needs the table to be the only child of tableArea, which is why the
		// viewer gets a composite of its own.
		var tl = new TableColumnLayout();
		tableArea.setLayout(tl);
		gd.heightHint = 500;

		var data = new TableViewer(tableArea, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		data.getTable().setHeaderVisible(true);
		data.getTable().setLinesVisible(true);
		data.setContentProvider(ArrayContentProvider.getInstance());


		try {
			// Builds the columns for ParameterSheetDetail. On failure the exception text appears
			// in the title area and the method returns before input is set, which leaves the table
			// empty.
			ATableBuilder.get(data, null, null, ParameterSheetDetail.class, null).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}

		data.setInput(detail);
	}



	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Scheda parametri macchina");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		// Returning false makes JFace ignore the window's close request, so the dialog closes only
		// through its button.
		return false;
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// Creates only an OK-id button labelled "Chiudi" in place of the default OK/Cancel pair,
		// so closing always returns the OK code.
		createButton(parent, IDialogConstants.OK_ID, "Chiudi", true);
	}
}
