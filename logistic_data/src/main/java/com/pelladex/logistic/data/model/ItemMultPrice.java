/*
 * Persistent row keyed by item code that exposes only getters: the deleted flag and a multiplier
 * holding up to ten integer and five decimal digits.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Moltiplicatore del prezzo di acquisto (prezzo riferito a buyMult pezzi); deleted = 1 annullato.
 */
@Entity
public class ItemMultPrice {

	@Id
	private String itemCode;

	private int deleted;

	@Column(precision = 15, scale = 5)
	private BigDecimal buyMult;

	public int getDeleted() {
		return deleted;
	}

	public BigDecimal getBuyMult() {
		return buyMult;
	}
}
