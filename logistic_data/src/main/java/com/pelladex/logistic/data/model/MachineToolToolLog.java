/*
 * Persistent log of each issue of a parameter sheet, stored with plain string codes for machine,
 * item and task rather than entity links.
 */
package com.pelladex.logistic.data.model;

import java.time.LocalDateTime;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;

/**
 * Emissione della scheda parametri di macchina + articolo + lavorazione: programma, esponente di modifica,
 * data e utente. toolLogMList dà la più recente per prima.
 */
@Entity
@NamedQuery(name = "toolLogMList", query = "select l from MachineToolToolLog l where l.item = :item and l.task = :task and l.machineTool = :machineTool order by l.logDate desc, l.id desc")
public class MachineToolToolLog {

	/**
	 * toolLogMList orders by id after logDate, so two issues logged at the same instant still come
	 * back in a fixed order, higher id first.
	 */
	@Id
	private long id;

	/**
	 * A plain code, so toolLogMList parameters must be strings.
	 */
	private String machineTool;

	private String item;

	private String task;

	private String program;

	private String programVersion;

	private LocalDateTime logDate;

	private String userName;

	public String getProgram() {
		return program;
	}

	public String getProgramVersion() {
		return programVersion;
	}

	public LocalDateTime getLogDate() {
		return logDate;
	}

	public String getUserName() {
		return userName;
	}
}
