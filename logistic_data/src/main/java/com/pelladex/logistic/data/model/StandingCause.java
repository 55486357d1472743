/*
 * Persistent stop cause read through getters. The two named queries split causes by the manual
 * flag, each sorted by code, and equality rests on the code.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;

/**
 * Causale di fermo; manual = causale delle macchine manuali. L'ordine del codice è l'ordine dei pulsanti.
 */
@Entity
@NamedQuery(name = "standingCause", query = "select s from StandingCause s where s.manual = false order by s.code")
@NamedQuery(name = "standingCauseMan", query = "select s from StandingCause s where s.manual = true order by s.code")
public class StandingCause {

	@Id
	private String code;

	/** "B", "R", "K", "Q", "9", "7" (manutenzione), "S", ... */
	private String type;

	private String description;

	private String note;

	private boolean manual;

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getNote() {
		return note;
	}

	/**
	 * Equal only to another StandingCause with the same non-null code, so a cause loaded twice
	 * still matches, for example when ToolProdData.standingCause is compared with
	 * savedStandingCause.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof StandingCause s && code != null && code.equals(s.code);
	}

	@Override
	public int hashCode() {
		return code == null ? 0 : code.hashCode();
	}
}
