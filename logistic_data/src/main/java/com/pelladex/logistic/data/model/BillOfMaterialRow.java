/*
 * Bill-of-materials rows read through billDetail, which returns an item's components in id order;
 * itemCode is a plain string, not a relation to Item.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;

/**
 * Riga di distinta base: componente dell'articolo itemCode.
 */
@Entity
@NamedQuery(name = "billDetail", query = "select b from BillOfMaterialRow b where b.itemCode = :itemCode order by b.id")
public class BillOfMaterialRow {

	@Id
	private long id;

	private String itemCode;

	private String component;

	public String getComponent() {
		return component;
	}
}
