/*
 * Shows the safety-sheet history of one tool between two dates. buildTable lays out a six-widget
 * bar (from date, to date, search and checklist buttons) above a table spanning the full width.
 * loadData asks IMachineService for the tool's records in that range, wraps each in SafetyData and
 * replaces the table input. The table loads once on opening with the last seven days, and again on
 * each press of "Cerca". Only an OK button is created and close requests are refused, so OK is the
 * way out.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.videosupport.ATableBuilder;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Mostra lo storico delle schede di sicurezza dell'utensile in un intervallo di date
 * 
 *
 */
public class SafetyDialog extends TitleAreaDialog {

	
	private final IMachineService machineService;
	private ToolProdData toolData;
	
	/**
	 * Created in buildTable and reused by every loadData call, so buildTable must run before any
	 * search.
	 */
	private TableViewer data;
	
	
	/**
	 * Costruttore
	 * 
	 * @param parentShell
	 */
	public SafetyDialog(Shell parentShell, ToolProdData toolData, IMachineService machineService) {
		super(parentShell);
		setShellStyle(SWT.MAX);
		this.machineService = machineService;
		this.toolData = toolData;
		
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {

		var container = (Composite)super.createDialogArea(parent);
		
		var c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Six columns, one for each widget of the filter bar; the table area below spans all of
		// them.
		c.setLayout(new GridLayout(6, false));
		
		buildTable(c);
		return container;
	}
	
	private void buildTable(Composite parent) {
		
		var l = new Label(parent, SWT.NONE);
		l.setText("Da data");
		
		var from = new DateTime(parent, SWT.DATE);
		// The default range runs from today minus seven days to today. SWT months count from 0,
		// hence the -1.
		var d = LocalDate.now().minus(7, ChronoUnit.DAYS);
		from.setDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		
		l = new Label(parent, SWT.NONE);
		l.setText("A data");
		
		var to = new DateTime(parent, SWT.DATE);
		d = LocalDate.now();
		to.setDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		
		
		var search = new Button(parent, SWT.PUSH);
		search.setText("Cerca");
		search.addListener(SWT.Selection, ls -> {
			// Reads both pickers at click time, so each press queries the range currently shown.
			loadData(getDate(from), getDate(to));
		});
		
		var show = new Button(parent, SWT.PUSH);
		show.setText("Mostra checklist");
		show.addListener(SWT.Selection, ls -> {
			// Opens a separate CheckListDialog on this dialog's shell, independent of the loaded
			// rows.
			new CheckListDialog(parent.getShell()).open();
		});
		
		var tableArea = new Composite(parent, SWT.NONE);
		GridData gd;
		tableArea.setLayoutData( gd = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
		var tl = new TableColumnLayout();
		tableArea.setLayout(tl);
		gd.heightHint = 600;

		// TableColumnLayout needs the table to be the only child of tableArea.
		data = new TableViewer(new Table(tableArea, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER));

		
		data.getTable().setHeaderVisible(true);
		data.getTable().setLinesVisible(true);
		data.setContentProvider(ArrayContentProvider.getInstance());
		
		try {
			ATableBuilder.get(data, null, null, SafetyData.class, null).init();
			
			// The first load runs inside the try, after the columns exist. If either step throws,
			// the message goes to the title area and the table stays empty.
			loadData(getDate(from), getDate(to));
			
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
		}
	}
	
	
	private void loadData(LocalDate from, LocalDate to) {
		
		var events = machineService.getSafetyData(toolData.getTool(), from, to);
		// Each call replaces the whole input with a fresh list of wrappers, so earlier rows are
		// dropped.
		data.setInput(events.stream().map(SafetyData::new).collect(Collectors.toList()));
		data.refresh();
	}
	
	
	private LocalDate getDate(DateTime dt) {
		// Turns the 0-based SWT month back into the 1-based month LocalDate expects.
		return LocalDate.of(dt.getYear(), dt.getMonth() + 1, dt.getDay());
	}
	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Storico scheda di sicurezza");
	}
	
	@Override
	protected boolean isResizable() {
		return false;
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		
		// The default button bar asks for both OK and Cancel. Returning null for Cancel leaves
		// only OK, so callers of createButton must expect null for that id.
		if (id == IDialogConstants.CANCEL_ID)
			return null;
		return super.createButton(parent, id, label, defaultButton);
	}
	
	@Override
	protected boolean canHandleShellCloseEvent() {
		// Refuses window close requests, so the dialog closes only through OK.
		return false;
	}
	
	
	
}
