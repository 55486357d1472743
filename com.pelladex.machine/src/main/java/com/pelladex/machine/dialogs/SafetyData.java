/*
 * Adapts one ToolProdDataSafety record into a table row whose annotated getters supply five text
 * columns, from date/time to note. Each getter reads the wrapped record on every call, so nothing
 * is cached.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.ToolProdDataSafety;
import com.pelladex.videosupport.UITableColumn;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/**
 * Dati per scheda di sicurezza
 * 
 *
 */
public class SafetyData {

	private final ToolProdDataSafety source;
	
	
	public SafetyData(ToolProdDataSafety source) {
		this.source = source;
	}

	
	@UITableColumn(columnOrder = 1, columnSize = 150, label = "Data/Ora", sortable = true)
	public String getMovDate() {
		// Formats in the SHORT localized style of the JVM default locale.
		return source.getMovDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT));
	}
	
	@UITableColumn(columnOrder = 2, columnSize = 350, label = "Dipendente", sortable = true)
	public String getEmployee() {
		return source.getMovUser().getUserName();
	}
	
	@UITableColumn(columnOrder = 3, columnSize = 50, label = "OK/KO", sortable = true, colorProvider = SafetyDataColorProvider.class)
	public String getOk() {
		// SafetyDataColorProvider compares against these exact strings to choose the cell colour.
		return source.isOk() ? "OK" : "KO";
	}
	
	@UITableColumn(columnOrder = 4, columnSize = 80, label = "Tipo", sortable = true)
	public String getType() {
		return source.getType().toString();
	}
	
	@UITableColumn(columnOrder = 5, columnSize = 550, label = "Note", sortable = true)
	public String getNote() {
		return source.getNote();
	}
	
	
	
}
