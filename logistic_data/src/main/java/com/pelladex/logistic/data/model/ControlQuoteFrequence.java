/*
 * Lookup entity that gives a frequency code its ControlQuoteFrequenceType.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

/**
 * Frequenza di controllo (tabella) di una quota del piano di controllo.
 */
@Entity
public class ControlQuoteFrequence {

	@Id
	private String code;

	/**
	 * Stored by constant name, so renaming a ControlQuoteFrequenceType constant breaks existing
	 * rows.
	 */
	@Enumerated(EnumType.STRING)
	private ControlQuoteFrequenceType type;

	public ControlQuoteFrequenceType getType() {
		return type;
	}
}
