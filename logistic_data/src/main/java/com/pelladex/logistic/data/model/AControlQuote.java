/*
 * Maps the shared control-plan quote table: ControlQuote ("N") and ControlQuoteQG ("QG") rows live
 * in one table, and their named queries select them by item, task and drawing version, ordered by
 * prg. Each quote carries tolerance bounds, a type, a check frequency and an instrument family,
 * and isPertinent filters quotes by machine.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Quota del piano di controllo di articolo + fase + revisione disegno. Le quote normali (ControlQuote) e
 * quelle del quality gate (ControlQuoteQG) stanno nella stessa tabella, distinte dalla colonna KIND.
 */
@Entity
@Table(name = "CONTROLQUOTE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "KIND", length = 2)
public abstract class AControlQuote {

	/**
	 * Identity is this id alone: equals and hashCode use it, so two unsaved quotes with the
	 * default 0 compare equal.
	 */
	@Id
	private long id;

	@ManyToOne
	private Item item;

	@ManyToOne
	private Task task;

	/**
	 * Drawing revision the quote belongs to; the controlPhase queries match it exactly.
	 */
	private String version;

	/** progressivo della quota, causale dello scarto diretto */
	private int prg;

	/** numero di pallinatura sul disegno */
	@Column(precision = 9, scale = 2)
	private BigDecimal ballunedDrawing;

	private String note;

	@ManyToOne
	private ControlQuoteType type;

	@Column(precision = 15, scale = 4)
	private BigDecimal minValue;

	@Column(precision = 15, scale = 4)
	private BigDecimal maxValue;

	/** "0" nessuno scarto diretto, "1" minorato, "2" maggiorato, "3" entrambi, "4" altri, "5" tutti */
	private String directScrap;

	/** macchina a cui si riferisce la quota; vuoto = tutte */
	private String toolCode;

	@ManyToOne
	private ControlQuoteFrequence frequenceType;

	@ManyToOne
	private InstrumentFamily instrFamily;

	public BigDecimal getBallunedDrawing() {
		return ballunedDrawing;
	}

	public String getNote() {
		return note;
	}

	public ControlQuoteType getType() {
		return type;
	}

	public BigDecimal getMinValue() {
		return minValue;
	}

	public BigDecimal getMaxValue() {
		return maxValue;
	}

	public String getDirectScrap() {
		return directScrap;
	}

	public int getPrg() {
		return prg;
	}

	public ControlQuoteFrequence getFrequenceType() {
		return frequenceType;
	}

	public InstrumentFamily getInstrFamily() {
		return instrFamily;
	}

	/**
	 * @return true se la quota vale per tutte le macchine o proprio per questa
	 */
	public boolean isPertinent(MachineTool tool) {
		// A blank or null toolCode matches any tool, even null. Otherwise only a tool with an
		// equal code matches: toolCode "M1" passes tool "M1" and fails tool "M2" or null.
		return toolCode == null || toolCode.isBlank() || (tool != null && toolCode.equals(tool.getCode()));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AControlQuote q && q.id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
