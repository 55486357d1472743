/*
 * Turns one packaging record into a table row of display strings: box quantity, close time and
 * unload time. The strings are formatted once in the constructor and then returned by annotated
 * getters. Their columnOrder values put quantity first, then the build date as close time, then
 * the close date as unload time.
 */
package com.pelladex.machine.dialogs.prodSheet;

import com.pelladex.logistic.data.model.ToolProdPackaging;
import com.pelladex.videosupport.UITableColumn;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public class PackageData {

	private String qty;
	private String time;
	private String dueTime;
	
	DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
	/**
	 * A thousands-grouping pattern with no decimals: 12500 becomes 12,500, using the default
	 * locale's grouping separator.
	 */
	private NumberFormat dftFormatter = new DecimalFormat("#,###");
	
	public PackageData(ToolProdPackaging source) {
		// Field initializers have already run before this body, so both formatters are ready here.
		setQty(dftFormatter.format(source.getQuantity()));
		setTime(source.getBuildDate().format(dateFormatter));
		setDueTime(source.getCloseDate().format(dateFormatter));
	}


	@UITableColumn(
			columnOrder = 2, 
			columnSize = 250, 
			label = "Ora chiusura", 
			sortable = true
			)
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@UITableColumn(
			columnOrder = 1, 
			columnSize = 150, 
			label = "Quantità Cassone", 
			sortable = true
			)
	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	@UITableColumn(
			columnOrder = 3, 
			columnSize = 250, 
			label = "Ora scarico", 
			sortable = true
			)
	public String getDueTime() {
		return dueTime;
	}

	public void setDueTime(String dueTime) {
		this.dueTime = dueTime;
	}

}
