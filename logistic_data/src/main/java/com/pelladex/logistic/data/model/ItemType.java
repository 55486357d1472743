/*
 * Persistent item type keyed by code that exposes only its EN 9100 flag through a getter.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Tipo articolo; en9100 = particolare aeronautico vincolato alla macchina del ciclo.
 */
@Entity
public class ItemType {

	@Id
	private String code;

	private boolean en9100;

	public boolean isEn9100() {
		return en9100;
	}
}
