/*
 * Lookup entity for quote types, keyed by code and exposing only the description.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Tipo di quota (diametro, lunghezza, visivo, ...).
 */
@Entity
public class ControlQuoteType {

	@Id
	private String code;

	private String description;

	public String getDescription() {
		return description;
	}
}
