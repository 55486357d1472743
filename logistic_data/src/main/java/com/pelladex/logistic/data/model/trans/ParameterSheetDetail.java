/*
 * Wraps one MachineToolTool as a table row. Each getter is a column whose order, width, label and
 * sortability come from its UITableColumn annotation, and every call reads the wrapped object
 * again, so the row always reflects its current state.
 */
package com.pelladex.logistic.data.model.trans;

import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.MachineToolTool;
import com.pelladex.videosupport.UITableColumn;

/**
 * Riga della scheda parametri macchina: un utensile per posizione.
 */
public class ParameterSheetDetail {

	private final MachineToolTool source;

	public ParameterSheetDetail(MachineToolTool source) {
		this.source = source;
	}

	@UITableColumn(columnOrder = 0, columnSize = 80, label = "Posizione", sortable = true)
	public String getPosition() {
		return source.getKey().getPosition();
	}

	@UITableColumn(columnOrder = 1, columnSize = 150, label = "Utensile", sortable = true)
	public String getToolCode() {
		// A position without a tool shows empty text in both tool columns instead of null.
		Item tool = source.getTool();
		return tool == null ? "" : tool.getCode();
	}

	@UITableColumn(columnOrder = 2, columnSize = 350, label = "Descrizione", sortable = true)
	public String getToolDescription() {
		Item tool = source.getTool();
		return tool == null ? "" : tool.getDescription();
	}

	@UITableColumn(columnOrder = 3, columnSize = 60, label = "Profilo", sortable = true)
	public boolean isProfile() {
		return source.isProfile();
	}
}
