/*
 * Row model for a table of control quotes that can be added as scrap reasons. The constructor
 * copies the balloon number, a description and the two tolerance bounds from an AControlQuote.
 * When there is no quote it fills in placeholder values instead. The annotated getters supply the
 * table's columns, and rows sort by balloon number.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.AControlQuote;
import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.videosupport.UITableColumn;

import java.math.BigDecimal;
import java.util.Optional;

public class AddScrapData implements Comparable<AddScrapData> {

	private final BigDecimal ballunedDrawing;
	private final String type;
	private final BigDecimal minValue;
	private final BigDecimal maxValue;
	private final AControlQuote source;

	/**
	 * cycle is dereferenced only when source is non-null, so a null source may be passed together
	 * with a null cycle.
	 */
	public AddScrapData(AControlQuote source, CycleCRow cycle, boolean qualityGate) {
		this.source = source;
		if (source != null) {
			this.ballunedDrawing = source.getBallunedDrawing();
			// When cycle.isPhaseAus() is true or qualityGate is set, the quote's note is shown.
			// Otherwise the type's description is shown, or an empty string when the quote has no
			// type.
			if (cycle.isPhaseAus() || qualityGate) {
				this.type = source.getNote();
			} else {
				this.type = Optional.ofNullable(source.getType()).map(t -> t.getDescription()).orElse("");
			}
			this.minValue = source.getMinValue();
			this.maxValue = source.getMaxValue();
		} else {
			// Rows built without a quote get zero for every number, so compareTo still works and
			// such rows sort among quotes whose balloon number is zero.
			this.ballunedDrawing = BigDecimal.ZERO;
			this.type = "Scarto fuori ciclo di controllo";
			this.minValue = BigDecimal.ZERO;
			this.maxValue = BigDecimal.ZERO;
		}
	}

	@UITableColumn(columnOrder = 1, columnSize = 150, label = "Pallinatura", sortable = true, filterable = true)
	public BigDecimal getBallunedDrawing() {
		return this.ballunedDrawing;
	}

	@UITableColumn(columnOrder = 2, columnSize = 350, label = "Elemento", sortable = true, filterable = true)
	public String getType() {
		return this.type;
	}

	@UITableColumn(columnOrder = 3, columnSize = 160, label = "Toll.Inf.", sortable = true, scale = 3)
	public BigDecimal getMinValue() {
		return this.minValue;
	}

	@UITableColumn(columnOrder = 4, columnSize = 160, label = "Toll.Sup.", sortable = true, scale = 3)
	public BigDecimal getMaxValue() {
		return this.maxValue;
	}

	public AControlQuote getSource() {
		return this.source;
	}

	@Override
	public int compareTo(AddScrapData o) {
		// This uses BigDecimal.compareTo rather than equals, so balloon numbers 1.0 and 1.00 count
		// as the same position.
		return this.ballunedDrawing.compareTo(o.ballunedDrawing);
	}

}
