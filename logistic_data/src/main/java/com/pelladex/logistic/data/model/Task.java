/*
 * Persistent task keyed by code, with a description; equals and hashCode use the code alone, and a
 * null code matches nothing.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Lavorazione (fase di ciclo).
 */
@Entity
public class Task {

	@Id
	private String code;

	private String description;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Task t && code != null && code.equals(t.code);
	}

	@Override
	public int hashCode() {
		return code == null ? 0 : code.hashCode();
	}
}
