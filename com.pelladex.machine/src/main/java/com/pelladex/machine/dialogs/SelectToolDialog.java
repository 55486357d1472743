/*
 * Lets the operator mark which of a machine's tools were replaced or turned, and how many parts
 * were scrapped, then turns the marked rows into ToolProdJobStopTool records. loadInput wraps each
 * MachineToolTool in a SelectToolData and keeps that same list in innerData while handing it to
 * the viewer, so edits made in the table are what okPressed reads. okPressed fills two lists:
 * every replaced or turned tool, and only the replaced profile tools. Both lists stay null until
 * okPressed runs.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.MachineToolTool;
import com.pelladex.logistic.data.model.ToolProdJobStopTool;
import com.pelladex.videosupport.ATableBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog per la selezione degli utensili consumati
 * 
 *
 */
public class SelectToolDialog extends TitleAreaDialog {

	
	private TableViewer data;
	
	/**
	 * Every row marked as replaced or turned, in table order.
	 */
	private List<ToolProdJobStopTool> replacedTools;
	/**
	 * Rows that are both replaced and profile; a profile tool that was only turned is left out.
	 */
	private List<ToolProdJobStopTool> replacedToolsProfile;
	private List<MachineToolTool> mtools;
	/**
	 * After loadInput this is the same list instance the viewer shows. It stays empty if the table
	 * builder fails, and okPressed then yields two empty lists.
	 */
	private List<SelectToolData> innerData = new ArrayList<>();
	
	
	/**
	 * Costruttore
	 * 
	 */
	public SelectToolDialog(Shell parentShell, List<MachineToolTool> mtools) {
		
		super(parentShell);
		setShellStyle(SWT.MAX | SWT.RESIZE);
		this.mtools = mtools;
		
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {

		var container = (Composite)super.createDialogArea(parent);
		var c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(1, false));
		
		buildTable(c);
		return container;
	}
	
	
	private void buildTable(Composite parent) {
		
		var filterText = new Text(parent, SWT.BORDER | SWT.SEARCH);
		filterText.setMessage("Indicare il testo da cercare");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Refreshing on each key release re-applies the filter, which the builder reads through
		// the supplier passed below.
		filterText.addListener(SWT.KeyUp, e -> data.refresh());
		
		var tableArea = new Composite(parent, SWT.NONE);
		GridData gd;
		tableArea.setLayoutData( gd = new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Preferred table height of 600 pixels for the initial size.
		gd.heightHint = 600;
		var tl = new TableColumnLayout();
		tableArea.setLayout(tl);

		data = new TableViewer(tableArea, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		
		data.getTable().setHeaderVisible(true);
		data.getTable().setLinesVisible(true);
		data.setContentProvider(ArrayContentProvider.getInstance());
		
		try {
			// The lambda reads the current search text each time the filter is evaluated, so the
			// text is never copied.
			ATableBuilder.get(data, () -> filterText.getText(), null, SelectToolData.class, null).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}

		data.setInput(loadInput());
		
	}


	/**
	 * Carica l'input
	 * 
	 * @return
	 */
	private List<SelectToolData> loadInput() {
		
		// Assigning innerData here keeps the dialog and the viewer working on the same wrapper
		// objects.
		return innerData = mtools.stream()
							     .map(SelectToolData::new)
				 				 .collect(Collectors.toList());
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Selezione utensili consumati");
	}
	
	@Override
	protected boolean isResizable() {
		return false;
	}
	
	/**
	 * For example, row A marked replaced on a profile tool goes into both lists. Row B only
	 * turned, even on a profile tool, goes only into replacedTools. Row C with no mark goes
	 * nowhere, even with a non-zero scrap quantity. Each record copies position, tool, turned flag
	 * and scrap quantity.
	 */
	@Override
	protected void okPressed() {
		
		// scelgo gli utensili sostituiti o girati
		this.replacedTools = innerData.stream()
		 .filter( f -> f.isReplacement() || f.isTurn())
		 .map( s -> { var t = new ToolProdJobStopTool(); t.setPosition(s.getPosition()); t.setTool(s.getTool()); t.setTurned(s.isTurn()); t.setScrapQty(s.getScrapQty()); return t; } )
		 .collect(Collectors.toList());
		
		// scelgo solo i profili che sono stati sostituiti
		this.replacedToolsProfile = innerData.stream()
			 .filter( f -> f.isReplacement() && f.isProfile())
			 .map( s -> { var t = new ToolProdJobStopTool(); t.setPosition(s.getPosition()); t.setTool(s.getTool()); t.setTurned(s.isTurn()); t.setScrapQty(s.getScrapQty()); return t; } )
			 .collect(Collectors.toList());
		
		// If nothing is marked, a confirmation is asked. Answering no returns without closing,
		// with both lists already filled, and the next OK rebuilds them.
		if (replacedTools.size() == 0)
			if (!MessageDialog.openQuestion(getShell(), "Attenzione", "Non \u00e8 stato impostato alcun utensile consumato, continuare comunque?"))
				return;
		
		super.okPressed();
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		// Refuses window close requests. Together with the single OK button below, this means the
		// dialog can close only through okPressed.
		return false;
	}

	public List<ToolProdJobStopTool> getReplacedTools() {
		return replacedTools;
	}
	

	public List<ToolProdJobStopTool> getReplacedToolsProfile() {
		return replacedToolsProfile;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
}
