/*
 * Shows the quality results that the machine service returns for a tool and cycle. A header row
 * gives the approval date, quality user and status taken from the first result. A table below
 * lists every result with its limits, reading and OK/KO verdict. The list is fetched once in the
 * constructor and read by both the header and the table. Each result is wrapped in an ApprovalData
 * row.
 */
package com.pelladex.machine.dialogs.approval;

import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdQualityResult;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.videosupport.ATableBuilder;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ApprovalDialog extends TitleAreaDialog {
	
	List<ToolProdQualityResult> results;

	/**
	 * Short date and time in the default locale, used for the header's approval date.
	 */
	DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT);

	/**
	 * Create the dialog.
	 * 
	 * @param shell
	 */
	public ApprovalDialog(Shell shell, IMachineService machineService, ToolProdData toolData) {
		super(shell);

		// The query runs at construction, before any widget exists, so the list reflects the
		// moment the dialog was created.
		results = machineService.getLastToolProdQualityResult(toolData.getTool(), toolData.getCycle());

	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		ToolProdQualityResult res = null;
		// With no results the value labels stay blank instead of failing.
		if (results != null && !results.isEmpty()) {
			res = results.get(0);
		}
		Composite container = (Composite) super.createDialogArea(parent);
		
		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Six columns hold the three caption/value pairs on a single row.
		c.setLayout(new GridLayout(6, false));
		
		Label l = new Label(c, SWT.NONE);
		l.setText("Data approvazione");
		l = new Label(c, SWT.NONE);
		if ( res != null) l.setText(res.getMovDate().format(dateFormatter));
		l = new Label(c, SWT.NONE);
		l.setText("Utente qualità");
		l = new Label(c, SWT.NONE);
		if ( res != null) l.setText(res.getMovUser().getUserName());
		
		l = new Label(c, SWT.NONE);
		l.setText("Stato");
		l = new Label(c, SWT.NONE);
		if ( res != null) l.setText(res.getStatus().toString());
		
		
		
		buildDataTable(container);
		return container;
	}
	private void buildDataTable(Composite parent) {
		Composite tableArea = new Composite(parent, SWT.NONE);

		GridData gd;
		tableArea.setLayoutData(gd = new GridData(SWT.FILL, SWT.FILL, true, true));
		gd.heightHint = 300;
		// TableColumnLayout sizes the table's columns, which is why the table gets a composite of
		// its own as parent.
		tableArea.setLayout(new TableColumnLayout());

		final TableViewer data = new TableViewer(tableArea,
				SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		data.getTable().setHeaderVisible(true);
		data.getTable().setLinesVisible(true);

		data.setContentProvider(ArrayContentProvider.getInstance());

		try {
			// The builder receives the ApprovalData type, whose annotated getters describe the
			// columns. On failure the message goes to the title area and the table gets no input.
			ATableBuilder.get(data, null, null, ApprovalData.class, null).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}
		// A null list leaves the table empty.
		if (results != null)
			data.setInput(results.stream().map(ApprovalData::new).collect(Collectors.toList()));
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Risultato approvazione qualità");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

}
