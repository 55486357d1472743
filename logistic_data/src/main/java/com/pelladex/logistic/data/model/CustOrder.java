/*
 * Production order header found through getProdOrder by type, full year, number and lot. Its
 * fields line up with CycleCPk, so a phase key's getters can fill the query parameters, with
 * getPrg as lotNo.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;

/**
 * Ordine di produzione (testata lotto) con la revisione del disegno richiesta; anno completo, lotNo = CycleCPk.prg.
 */
@Entity
@NamedQuery(name = "getProdOrder", query = "select o from CustOrder o where o.type = :type and o.year = :year and o.number = :number and o.lotNo = :lotNo")
public class CustOrder {

	@Id
	private long id;

	private String type;

	private int year;

	private int number;

	private int lotNo;

	private String version;

	public String getVersion() {
		return version;
	}
}
