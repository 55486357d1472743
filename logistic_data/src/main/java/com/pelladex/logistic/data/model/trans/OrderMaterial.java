/*
 * Maps production-order rows as read by the OrderMaterial query, which takes type, year and num
 * and returns phase and material rows sorted by prg, then id. The id has no generator, and
 * setQuantity is the only setter, so rows are read from existing data and only the usage can be
 * changed in memory.
 */
package com.pelladex.logistic.data.model.trans;

import java.math.BigDecimal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;

/**
 * Riga di un ordine di produzione (tipo, anno di sistema CYY, numero): rowtype &lt; 4 riga di fase con la quantità
 * ordinata, altrimenti riga di materiale (component, lot) della fase che la precede. La query OrderMaterial dà le
 * righe per numero di riga prg.
 */
@Entity
@NamedQuery(name = "OrderMaterial", query = "select o from OrderMaterial o where o.type = :type and o.year = :year and o.num = :num order by o.prg, o.id")
public class OrderMaterial {

	@Id
	private long id;

	private String type;

	/** anno di sistema (anno - 1900) */
	private int year;

	private int num;

	private int prg;

	private int rowtype;

	/**
	 * Ordered quantity, meaningful on phase rows.
	 */
	@Column(precision = 15, scale = 3)
	private BigDecimal ordered;

	/** impiego per pezzo, 0 = da calcolare sulla quantità ordinata della fase */
	@Column(precision = 15, scale = 6)
	private BigDecimal quantity;

	private String component;

	/** colata/lotto del componente */
	private String lot;

	public int getPrg() {
		return prg;
	}

	public int getRowtype() {
		return rowtype;
	}

	public BigDecimal getOrdered() {
		return ordered;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	/**
	 * Lets a caller replace a usage of 0 with a value derived from the phase's ordered quantity;
	 * the column keeps 6 decimals.
	 */
	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public String getComponent() {
		return component;
	}

	public String getLot() {
		return lot;
	}
}
