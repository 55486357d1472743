/*
 * Adapts one quality result into a table row. Each getter carries column metadata such as order,
 * width, label and scale. The limits are read from the result's control quote and the measured
 * value from the result itself. getOkKo derives a verdict from those values, and
 * ApprovalColorProvider colors it.
 */
package com.pelladex.machine.dialogs.approval;

import com.pelladex.logistic.data.model.ToolProdQualityResult;
import com.pelladex.videosupport.UITableColumn;

import java.math.BigDecimal;
import java.util.Optional;

public class ApprovalData {
	
	
	private final ToolProdQualityResult source;

	public ApprovalData(ToolProdQualityResult source) {
		this.source = source;
	}
	
	@UITableColumn(
			columnOrder = 1, 
			columnSize = 100, 
			editable = false, 
			sortable = true, 
			label = "Pallinatura", 
			scale = 2)
	public BigDecimal getBallunedDrawing() {
		return source.getControlQuote().getBallunedDrawing();
	}
	
	@UITableColumn(
			columnOrder = 2, 
			columnSize = 300, 
			editable = false, 
			sortable = true, 
			label = "Descrizione")
	public String getDescription() {
		// A missing type yields an empty description instead of null.
		return Optional.ofNullable(source.getControlQuote().getType())
				.map(c -> c.getDescription())
				.orElse("");
		
	}

	@UITableColumn(
			columnOrder = 3, 
			columnSize = 100, 
			editable = false, 
			sortable = true, 
			label = "Val.Minimo", 
			scale = 3)
	public BigDecimal getMinValue() {
		return source.getControlQuote().getMinValue();
	}
	
	
	@UITableColumn(
			columnOrder = 4, 
			columnSize = 100, 
			editable = false, 
			sortable = true, 
			label = "Val.Massimo", 
			scale = 3)
	public BigDecimal getMaxValue() {
		return source.getControlQuote().getMaxValue();
	}
	
	@UITableColumn(
			columnOrder = 5, 
			columnSize = 100, 
			editable = false, 
			sortable = true, 
			label = "Val.Rilevato", 
			scale = 3)
	public BigDecimal getCurrentValue() {
		return source.getValue();
	}
	
	@UITableColumn(
			columnOrder = 6, 
			columnSize = 40, 
			editable = false, 
			sortable = true, 
			label = "OK/KO", 
			colorProvider = ApprovalColorProvider.class)
	public String getOkKo() {
		// Both bounds are inclusive, and compareTo ignores scale: with limits 10.000 and 10.050, a
		// reading of 10.05 gives OK and 10.051 gives KO.
		if (source.getValue().compareTo(getMinValue()) >= 0 &&
				source.getValue().compareTo(getMaxValue()) <= 0)
			return "OK";
		else
			return "KO";
	}
	
}
