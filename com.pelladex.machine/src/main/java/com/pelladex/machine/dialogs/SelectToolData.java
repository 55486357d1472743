/*
 * Holds one editable row of the consumed-tools table, built from a MachineToolTool. Position,
 * tool, code, description and profile flag are copied at construction and never change.
 * Replacement, turn and scrap quantity start as false, false and zero, and the table's editable
 * columns change them through the setters. SelectToolDialog reads these values back on OK to build
 * its records.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.MachineToolTool;
import com.pelladex.videosupport.UITableColumn;

import java.math.BigDecimal;

/**
 * Wrapper per la tabella con la selezione degli utensili consumati
 * 
 *
 */
public class SelectToolData {

	private boolean replacement;
	private boolean turn;
	/**
	 * Starts at BigDecimal.ZERO, so an untouched row passes zero rather than null into the stop
	 * record.
	 */
	private BigDecimal scrapQty;
	private final String position;
	private final Item tool;
	private final MachineToolTool source;
	private final String toolCode;
	private final String toolDescription;
	/**
	 * Has no column annotation. SelectToolDialog uses it to put replaced profile tools in a
	 * separate list.
	 */
	private final boolean profile;

	/**
	 * Costruttore
	 * @param source
	 */
	public SelectToolData(MachineToolTool source) {
		this.source = source;
		this.position = source.getKey().getPosition();
		this.tool = source.getTool();
		this.toolCode = source.getTool().getCode();
		this.toolDescription = source.getTool().getDescription();
		this.profile = source.isProfile();
		this.scrapQty = BigDecimal.ZERO;
	}
	
	public Item getTool() {
		return tool;
	}
	
	@UITableColumn(columnOrder = 4, columnSize = 50, label = "Posizione", sortable =  true, filterable = true)
	public String getPosition() {
		return position;
	}
	
	public MachineToolTool getSource() {
		return source;
	}
	
	@UITableColumn(columnOrder = 6, columnSize = 100, label = "Codice", sortable =  true, filterable = true)
	public String getToolCode() {
		return toolCode;
	}

	@UITableColumn(columnOrder = 5, columnSize = 250, label = "Descrizione", sortable =  true, filterable = true)
	public String getToolDescription() {
		return toolDescription;
	}
	
	/**
	 * By columnOrder this is column 1. The full sequence is Sostit., Girato, Pezzi scartati,
	 * Posizione, Descrizione, Codice, which differs from the declaration order.
	 */
	@UITableColumn(columnOrder = 1, columnSize = 60, label = "Sostit.", sortable =  true, editable = true)
	public boolean isReplacement() {
		return replacement;
	}
	
	public void setReplacement(boolean replacement) {
		this.replacement = replacement;
	}
	
	@UITableColumn(columnOrder = 2, columnSize = 60, label = "Girato", sortable =  true, editable = true)
	public boolean isTurn() {
		return turn;
	}
	
	public void setTurn(boolean turn) {
		this.turn = turn;
	}
	
	public boolean isProfile() {
		return profile;
	}
	
	
	@UITableColumn(columnOrder = 3, columnSize = 80, label = "Pezzi scartati", sortable =  true, editable = true, scale = 0)
	public BigDecimal getScrapQty() {
		return scrapQty;
	}
	
	
	public void setScrapQty(BigDecimal scrapQty) {
		this.scrapQty = scrapQty;
	}
	
}
