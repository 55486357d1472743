/*
 * Persistent mapping of one tool position on a machine for an item and task. toolMList returns
 * every position of one machine, item and task, sorted by position text.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;

/**
 * Utensile montato in una posizione della macchina per articolo + lavorazione (scheda parametri); tool può
 * mancare (posizione vuota).
 */
@Entity
@NamedQuery(name = "toolMList", query = "select t from MachineToolTool t where t.key.item = :item and t.key.task = :task and t.key.machineTool = :machineTool order by t.key.position")
public class MachineToolTool {

	/**
	 * The key fields are strings, so the toolMList parameters must be codes, not entities.
	 */
	@EmbeddedId
	private MachineToolToolPk key;

	@ManyToOne
	private Item tool;

	/** utensile di profilo (richiesta all'ufficio utensili) */
	private boolean profile;

	public MachineToolToolPk getKey() {
		return key;
	}

	public Item getTool() {
		return tool;
	}

	public boolean isProfile() {
		return profile;
	}
}
