/*
 * Note lines of an order phase. The cycleCNoteRow parameters are exactly the five CycleCPk fields,
 * so a phase key fills them directly, and the note text comes back line by line in id order.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;

/**
 * Riga di nota di una fase di ordine (anno completo, come CycleCPk); le righe si leggono in ordine di id.
 */
@Entity
@NamedQuery(name = "cycleCNoteRow", query = "select n from CycleCNote n where n.type = :type and n.year = :year and n.number = :number and n.prg = :prg and n.prc = :prc order by n.id")
public class CycleCNote {

	@Id
	private long id;

	private String type;

	private int year;

	private int number;

	private int prg;

	private int prc;

	private String note;

	public String getNote() {
		return note;
	}
}
