/*
 * Turns one scrap detail into the display strings of a scraps-table row. The getters carry column
 * order, size, label and sortability annotations. All formatting happens once in the constructor,
 * and the setters only replace stored text.
 */
package com.pelladex.machine.dialogs.prodSheet;

import com.pelladex.logistic.data.model.ControlQuoteType;
import com.pelladex.logistic.data.model.ToolProdScrapDetail;
import com.pelladex.videosupport.UITableColumn;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;

public class ScrapData {

	private String balluned;
	private String description;
	private String qty1;
	private String qty2;
	private String qty3;
	private String note;
	private String time;

	/**
	 * Short localized time format, so the detection column shows only the time of day.
	 */
	DateTimeFormatter dateFormatter =
			DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);

	/**
	 * Same grouping format as the dialog; fractional quantities are rounded half-even to whole
	 * numbers.
	 */
	private NumberFormat dftFormatter = new DecimalFormat("#,###");

	/**
	 * With simpleSetup, the description is the control quote's note; otherwise it is the
	 * description of the control quote's type. Either one falls back to an empty string when that
	 * value is null, and a scrap with no control quote gets the fixed out-of-cycle text in both
	 * modes.
	 */
	public ScrapData(ToolProdScrapDetail source, boolean simpleSetup) {

		setBalluned(dftFormatter.format(source.getScrap().getBallunedDrawing()));
		if (simpleSetup) {
			setDescription(
					source.getScrap().getControlQuote() != null
							? Optional.ofNullable(source.getScrap().getControlQuote().getNote()).orElse("")
							: "Scarto fuori ciclo di controllo");
		} else {
			setDescription(
					source.getScrap().getControlQuote() != null
							? Optional
									.ofNullable(source.getScrap().getControlQuote().getType())
									.map(ControlQuoteType::getDescription)
									.orElse("")
							: "Scarto fuori ciclo di controllo");
		}
		// A null note becomes an empty string, so the column never holds null text.
		setNote(source.getNote() != null ? source.getNote() : "");
		setQty1(dftFormatter.format(source.getQuantity1()));
		setQty2(dftFormatter.format(source.getQuantity2()));
		setQty3(dftFormatter.format(source.getQuantity3()));
		setTime(source.getDetectionDate().format(dateFormatter));
	}

	@UITableColumn(columnOrder = 1, columnSize = 50, label = "Pall.", sortable = true)
	public String getBalluned() {
		return balluned;
	}

	public void setBalluned(String balluned) {
		this.balluned = balluned;
	}

	@UITableColumn(columnOrder = 2, columnSize = 200, label = "Caratteristica", sortable = true)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@UITableColumn(columnOrder = 3, columnSize = 200, label = "Note", sortable = true)
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Column order 7 places the time after the three quantity columns (orders 4 to 6), even though
	 * its getter comes before them in the source.
	 */
	@UITableColumn(columnOrder = 7, columnSize = 80, label = "Ora", sortable = true)
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@UITableColumn(columnOrder = 4, columnSize = 100, label = "Min.", sortable = true)
	public String getQty1() {
		return qty1;
	}

	public void setQty1(String qty1) {
		this.qty1 = qty1;
	}

	@UITableColumn(columnOrder = 5, columnSize = 100, label = "Magg.", sortable = true)
	public String getQty2() {
		return qty2;
	}

	public void setQty2(String qty2) {
		this.qty2 = qty2;
	}

	@UITableColumn(columnOrder = 6, columnSize = 100, label = "altri", sortable = true)
	public String getQty3() {
		return qty3;
	}

	public void setQty3(String qty3) {
		this.qty3 = qty3;
	}

}
