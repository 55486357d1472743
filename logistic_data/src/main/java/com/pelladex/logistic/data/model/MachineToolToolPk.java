/*
 * Composite key value for MachineToolTool, compared field by field.
 */
package com.pelladex.logistic.data.model;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Embeddable;

/**
 * Chiave di MachineToolTool: macchina, articolo, lavorazione e posizione dell'utensile sulla macchina.
 */
@Embeddable
public class MachineToolToolPk implements Serializable {

	private static final long serialVersionUID = 1L;

	private String machineTool;

	private String item;

	private String task;

	/**
	 * Text, so toolMList sorts "10" before "2".
	 */
	private String position;

	public String getPosition() {
		return position;
	}

	/**
	 * Objects.equals treats two null fields as equal, so partly filled keys can still match.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof MachineToolToolPk k && Objects.equals(machineTool, k.machineTool)
				&& Objects.equals(item, k.item) && Objects.equals(task, k.task) && Objects.equals(position, k.position);
	}

	/**
	 * Hashes the same four fields, which keeps the hash consistent with equals as the persistence
	 * provider requires for identifiers.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(machineTool, item, task, position);
	}
}
