/*
 * Stores one quality measurement, one row per control quote, taken during an approval of a machine
 * on a cycle, with the user and the OK/KO outcome. The two named queries are meant to be used one
 * after the other: the first row of lastQualityResult gives the movDate of the newest approval,
 * and lastQualityResultDetail with that movDate returns every row of that approval in id order.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;

/**
 * Misura rilevata dalla qualità in un'approvazione (tutte le righe di un'approvazione hanno la
 * stessa movDate).
 */
@Entity
// newest first: the first row is the last approval
@NamedQuery(name = "lastQualityResult", query = "select r from ToolProdQualityResult r where r.tool = :tool and r.cycle = :cycle order by r.movDate desc, r.id desc")
@NamedQuery(name = "lastQualityResultDetail", query = "select r from ToolProdQualityResult r where r.tool = :tool and r.cycle = :cycle and r.movDate = :movDate order by r.id")
public class ToolProdQualityResult {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private MachineTool tool;

	@ManyToOne
	private CycleCRow cycle;

	/**
	 * lastQualityResultDetail matches this value exactly, so every row of one approval must carry
	 * the identical timestamp or it is left out.
	 */
	private LocalDateTime movDate;

	@ManyToOne
	private Employee movUser;

	@ManyToOne
	private AControlQuote controlQuote;

	/**
	 * Column holds up to 11 digits before the point and 4 after.
	 */
	@Column(precision = 15, scale = 4)
	private BigDecimal value;

	@Enumerated(EnumType.STRING)
	private ToolProdQualityStatus status;

	public Long getId() {
		return id;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public AControlQuote getControlQuote() {
		return controlQuote;
	}

	public LocalDateTime getMovDate() {
		return movDate;
	}

	public Employee getMovUser() {
		return movUser;
	}

	public ToolProdQualityStatus getStatus() {
		return status;
	}
}
