/*
 * Holds consumable prices by item and start date; toolConsumablePrice is the only declared way to
 * read them.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedNativeQuery;

/**
 * Listino del costo consumabile di un utensile, valido dalla data di sistema validFrom (CYYMMDD).
 * toolConsumablePrice restituisce una sola colonna (il prezzo), il listino valido alla data per primo.
 */
@Entity
@NamedNativeQuery(name = "toolConsumablePrice", query = "select PRICE from CONSUMABLEPRICE where ITEMCODE = ?code and VALIDFROM <= ?due order by VALIDFROM desc")
public class ConsumablePrice {

	@Id
	private long id;

	private String itemCode;

	/**
	 * CYYMMDD as from DateHelper.toSystemDate: with rows from 1260101 and 1260601 and due 1260315,
	 * only the first qualifies, so it comes first.
	 */
	private int validFrom;

	@Column(precision = 15, scale = 5)
	private BigDecimal price;
}
