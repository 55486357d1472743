/*
 * Snapshot row with no setters, filled once in the constructor from a ToolProdData and then only
 * persisted.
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

/**
 * Storico: fotografia dello stato di ToolProdData a ogni movimento.
 */
@Entity
public class ToolProdDataHistory {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private MachineTool tool;

	@ManyToOne
	private CycleCRow cycle;

	@ManyToOne
	private ItemBarcode barcode;

	@Enumerated(EnumType.STRING)
	private ToolProdStatus status;

	@Enumerated(EnumType.STRING)
	private ToolProdCondition condition;

	@Column(precision = 15, scale = 3)
	private BigDecimal wrkQuantity;

	private boolean setupCompletable;

	private boolean setupLocked;

	private LocalDateTime movDate;

	@ManyToOne
	private Employee movUser;

	@ManyToOne
	private StandingCause standingCause;

	@ManyToOne
	private MachineProblemStart startProblem;

	private String note;

	/**
	 * No-argument constructor for the persistence provider to use when loading rows; application
	 * code uses the copying constructor.
	 */
	protected ToolProdDataHistory() {
	}

	/**
	 * Copies the values present at the moment of the call, so set movDate, movUser and the new
	 * status on data before creating the snapshot. Entity links are shared references. prvStatus,
	 * the job, the package, the scraps, the setup and approval users and the saved fields are left
	 * out. data must not be null.
	 */
	public ToolProdDataHistory(ToolProdData data) {
		tool = data.getTool();
		cycle = data.getCycle();
		barcode = data.getBarcode();
		status = data.getStatus();
		condition = data.getCondition();
		wrkQuantity = data.getWrkQuantity();
		setupCompletable = data.isSetupCompletable();
		setupLocked = data.isSetupLocked();
		movDate = data.getMovDate();
		movUser = data.getMovUser();
		standingCause = data.getStandingCause();
		startProblem = data.getStartProblem();
		note = data.getNote();
	}
}
