/*
 * Links an instrument to a control quote on a machine; the instumentCQTool query, with its name
 * spelled as it stands, lists a machine's links in id order. controlQuote points at AControlQuote,
 * so either quote kind can be linked.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;

/**
 * Strumento assegnato a una quota sulla macchina (tolto a fine lavoro).
 */
@Entity
@NamedQuery(name = "instumentCQTool", query = "select c from InstrumentControlQuote c where c.tool = :tool order by c.id")
public class InstrumentControlQuote {

	@Id
	private long id;

	@ManyToOne
	private MachineTool tool;

	@ManyToOne
	private Instrument instrument;

	@ManyToOne
	private AControlQuote controlQuote;

	public Instrument getInstrument() {
		return instrument;
	}

	public AControlQuote getControlQuote() {
		return controlQuote;
	}
}
