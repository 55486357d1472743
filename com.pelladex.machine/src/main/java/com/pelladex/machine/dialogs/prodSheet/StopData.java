/*
 * Builds one row of a stops table from a stop, an extra note and a scrap quantity. Times become
 * short time-of-day text, and the stop length is computed in minutes. The dialog creates several
 * rows for the same stop when tools are listed, and uses isType2 to route each row to one of its
 * two stop tables.
 */
package com.pelladex.machine.dialogs.prodSheet;

import com.pelladex.logistic.data.model.ToolProdJobStop;
import com.pelladex.videosupport.UITableColumn;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;

public class StopData {

	private String startDate;
	private String dueDate;
	private String cause;
	private String note;
	private String time;
	/**
	 * Kept as a number and supplied by the caller: zero for plain and tool-change rows, and the
	 * tool's scrap quantity for replaced-tool rows.
	 */
	private BigDecimal scrapQty;

	/**
	 * True only when the stop has a cause whose type is exactly "Q"; a stop without a cause is
	 * never type2.
	 */
	private boolean type2;

	/**
	 * Short localized time only, so a stop that spans midnight shows two times with no dates.
	 */
	DateTimeFormatter dateFormatter =
			DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);

	public StopData(ToolProdJobStop source, String extraNote, BigDecimal scrapQty) {

		this.type2 = source.getCause() != null ? ("Q".equals(source.getCause().getType())) : false;
		setStartDate(source.getStartDate().format(dateFormatter));
		setDueDate(source.getDueDate() != null ? source.getDueDate().format(dateFormatter) : "");
		if (source.getCause() != null) {
			setCause(source.getCause().getDescription());
		} else {
			setCause("");
		}
		this.scrapQty = scrapQty;

		// The stop's note comes first, then the extra note after a space. A null extra note adds
		// nothing, but the empty string the dialog passes still leaves a trailing space after a
		// non-null note.
		StringBuilder noteText = new StringBuilder();
		noteText.append(
				source.getNote() != null
						? source.getNote() + (extraNote != null ? " " + extraNote : "")
						: (extraNote != null ? extraNote : ""));

		// Each problem description is preceded by a space only when text already exists. For
		// example, note "A", extra "B", start problem "X" and end problem "Y" give "A B Apertura
		// guasto: X Tipologia guasto: Y".
		if (source.getStartProblem() != null) {
			if (!noteText.isEmpty()) {
				noteText.append(" ");
			}
			noteText.append("Apertura guasto: ");
			noteText.append(source.getStartProblem().getDescription());
		}
		if (source.getEndProblem() != null) {
			if (!noteText.isEmpty()) {
				noteText.append(" ");
			}
			noteText.append("Tipologia guasto: ");
			noteText.append(source.getEndProblem().getDescription());
		}

		setNote(noteText.toString());
		// Whole minutes between start and end; for example 08:00 to 09:45 gives "105". With no end
		// date the field is empty.
		setTime(source.getDueDate() != null
				? Long.toString(source.getStartDate().until(source.getDueDate(), ChronoUnit.MINUTES))
				: "");
	}

	@UITableColumn(columnOrder = 1, columnSize = 100, label = "Inizio", sortable = true)
	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	@UITableColumn(columnOrder = 2, columnSize = 100, label = "Fine", sortable = true)
	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	@UITableColumn(columnOrder = 3, columnSize = 200, label = "Causa", sortable = true)
	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	@UITableColumn(columnOrder = 4, columnSize = 300, label = "Note", sortable = true)
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@UITableColumn(columnOrder = 5, columnSize = 60, label = "Minuti", sortable = true)
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isType2() {
		return type2;
	}

	@UITableColumn(columnOrder = 6, columnSize = 60, label = "Pezzi scartati", sortable = true, scale = 0)
	public BigDecimal getScrapQty() {
		return scrapQty;
	}

	public void setScrapQty(BigDecimal scrapQty) {
		this.scrapQty = scrapQty;
	}
}
