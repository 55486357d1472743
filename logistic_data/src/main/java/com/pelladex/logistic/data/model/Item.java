/*
 * Item master keyed by code; equality, hash and toString all use the code, so two Item objects
 * with the same code compare equal.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Articolo: prodotto, componente o utensile.
 */
@Entity
public class Item {

	@Id
	private String code;

	private String description;

	/** revisione corrente del disegno */
	private String version;

	/** chiave di ItemType, vuoto se non tipizzato */
	private String itemTypeCode;

	/**
	 * Purchase price with five decimals, the same scale as ConsumablePrice.price.
	 */
	@Column(precision = 15, scale = 5)
	private BigDecimal priceBuy;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getVersion() {
		return version;
	}

	public String getItemTypeCode() {
		return itemTypeCode;
	}

	public BigDecimal getPriceBuy() {
		return priceBuy;
	}

	@Override
	public boolean equals(Object obj) {
		// An item without a code equals no item, not even itself, and hashes to 0.
		return obj instanceof Item i && code != null && code.equals(i.code);
	}

	@Override
	public int hashCode() {
		return code == null ? 0 : code.hashCode();
	}

	@Override
	public String toString() {
		return code;
	}
}
