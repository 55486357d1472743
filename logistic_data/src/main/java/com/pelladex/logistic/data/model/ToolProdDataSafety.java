/*
 * Persistent safety record for one machine, of type LPA or CHECKLIST, with its time, user, note
 * and pass flag. getSafetyData returns the records of one machine whose movDate lies in an
 * inclusive range, ordered by time and then id.
 */
package com.pelladex.logistic.data.model;

import java.time.LocalDateTime;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;

/**
 * Registrazione sicurezza (checklist / LPA) per macchina.
 */
@Entity
@NamedQuery(name = "getSafetyData", query = "select s from ToolProdDataSafety s where s.tool = :tool and s.movDate between :from and :to order by s.movDate, s.id")
public class ToolProdDataSafety {

	/**
	 * Database-assigned on insert; it orders records that share the same movDate.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private MachineTool tool;

	private LocalDateTime movDate;

	@ManyToOne
	private Employee movUser;

	private String note;

	/**
	 * Stored by constant name, so renaming LPA or CHECKLIST breaks saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private ToolProdDataSafetyType type;

	/**
	 * Primitive, so a record built without calling setOk is stored as not passed.
	 */
	private boolean ok;

	public void setTool(MachineTool tool) {
		this.tool = tool;
	}

	public LocalDateTime getMovDate() {
		return movDate;
	}

	public void setMovDate(LocalDateTime movDate) {
		this.movDate = movDate;
	}

	public Employee getMovUser() {
		return movUser;
	}

	public void setMovUser(Employee movUser) {
		this.movUser = movUser;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public ToolProdDataSafetyType getType() {
		return type;
	}

	public void setType(ToolProdDataSafetyType type) {
		this.type = type;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}
}
