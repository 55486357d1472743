/*
 * Shared mapping for problem code lists: each concrete subclass gets its own table, keyed by code
 * and holding a description.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * Problema di macchina segnalato all'inizio (MachineProblemStart) o alla fine (MachineProblemEnd) di un fermo.
 */
@MappedSuperclass
public abstract class MachineProblem {

	@Id
	private String code;

	private String description;

	public String getDescription() {
		return description;
	}
}
