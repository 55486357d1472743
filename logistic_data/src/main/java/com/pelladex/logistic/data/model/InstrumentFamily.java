/*
 * Instrument family lookup keyed by code, exposing only measureType as a raw string code.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Famiglia di strumenti di misura richiesta da una quota; measureType "3" = controllo senza strumento assegnato.
 */
@Entity
public class InstrumentFamily {

	@Id
	private String code;

	private String measureType;

	public String getMeasureType() {
		return measureType;
	}
}
