/*
 * Persistent machine record read through getters only: its on-board position codes, the manual and
 * multiOdlMachine flags, a weekly maintenance window and start and due times for four shifts.
 * Identity rests on the code alone, so instances loaded separately still compare equal.
 */
package com.pelladex.logistic.data.model;

import java.time.LocalTime;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Macchina (centro di lavoro) con le sue ubicazioni, la manutenzione programmata e i quattro turni.
 */
@Entity
public class MachineTool {

	@Id
	private String code;

	private String description;

	/** ubicazione di produzione a bordo macchina */
	private String dftPosition;

	/** ubicazione di stock a bordo macchina, vuota se assente */
	private String dftPositionStock;

	private boolean manual;

	private boolean multiOdlMachine;

	/** un carattere per giorno ISO (lunedì primo), "1" = manutenzione */
	private String maintDay;

	/**
	 * Read with maintTime in minutes: a start of 06:00 with 90 minutes runs to 07:30.
	 */
	private LocalTime maintStartTime;

	/** durata della manutenzione in minuti */
	private long maintTime;

	/**
	 * LocalTime holds no date, so a pair such as 22:00 to 06:00 reads as crossing midnight only by
	 * comparing the two values.
	 */
	private LocalTime shift1StartTime;

	private LocalTime shift1DueTime;

	private LocalTime shift2StartTime;

	private LocalTime shift2DueTime;

	private LocalTime shift3StartTime;

	private LocalTime shift3DueTime;

	private LocalTime shift4StartTime;

	private LocalTime shift4DueTime;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getDftPosition() {
		return dftPosition;
	}

	public String getDftPositionStock() {
		return dftPositionStock;
	}

	public boolean isManual() {
		return manual;
	}

	public boolean isMultiOdlMachine() {
		return multiOdlMachine;
	}

	public String getMaintDay() {
		return maintDay;
	}

	public LocalTime getMaintStartTime() {
		return maintStartTime;
	}

	public long getMaintTime() {
		return maintTime;
	}

	public LocalTime getShift1StartTime() {
		return shift1StartTime;
	}

	public LocalTime getShift1DueTime() {
		return shift1DueTime;
	}

	public LocalTime getShift2StartTime() {
		return shift2StartTime;
	}

	public LocalTime getShift2DueTime() {
		return shift2DueTime;
	}

	public LocalTime getShift3StartTime() {
		return shift3StartTime;
	}

	public LocalTime getShift3DueTime() {
		return shift3DueTime;
	}

	public LocalTime getShift4StartTime() {
		return shift4StartTime;
	}

	public LocalTime getShift4DueTime() {
		return shift4DueTime;
	}

	/**
	 * Equal only to another MachineTool with the same non-null code; when the code is null, no
	 * comparison is true.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof MachineTool t && code != null && code.equals(t.code);
	}

	/**
	 * Hash of the code, or 0 when it is null, which matches equals so machines work in hash sets
	 * and map keys.
	 */
	@Override
	public int hashCode() {
		return code == null ? 0 : code.hashCode();
	}
}
