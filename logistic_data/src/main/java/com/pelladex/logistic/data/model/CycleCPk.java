/*
 * Composite key of an order phase, embedded as the id of CycleCRow; value equality over all five
 * fields and the display strings are its only behavior.
 */
package com.pelladex.logistic.data.model;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Embeddable;

/**
 * Chiave della fase di ordine di produzione: tipo, anno (completo), numero ordine, progressivo lotto, fase.
 */
@Embeddable
public class CycleCPk implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	private int year;

	private int number;

	private int prg;

	private int prc;

	public String getType() {
		return type;
	}

	public int getYear() {
		return year;
	}

	public int getNumber() {
		return number;
	}

	public int getPrg() {
		return prg;
	}

	public int getPrc() {
		return prc;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares every field, and hashCode hashes the same five, as an embedded id needs; a null
		// type equals only another null type.
		return obj instanceof CycleCPk k && Objects.equals(type, k.type) && year == k.year && number == k.number
				&& prg == k.prg && prc == k.prc;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, year, number, prg, prc);
	}

	/**
	 * Ordine e fase come mostrati all'operatore, es. "OP 2026/123/1/20".
	 */
	@Override
	public String toString() {
		return toOrderString() + "/" + prc;
	}

	/**
	 * Solo l'ordine (lotto di produzione), es. "OP 2026/123/1".
	 */
	public String toOrderString() {
		// A null type prints as "null", e.g. "null 2026/123/1".
		return type + " " + year + "/" + number + "/" + prg;
	}
}
