/*
 * Persistent record of one run of a machine on a cycle row, from start to due date, with its
 * quantity and the stops raised during it. The two named queries fetch the runs of one machine and
 * cycle: either only those started before a given time, or all of them. The open stop and the stop
 * list are inverse sides, so what the database holds for them comes from the links on
 * ToolProdJobStop.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;

/**
 * Lavoro (turno) di una macchina su un ciclo, dall'avvio alla chiusura.
 */
@Entity
// the job of the production sheet comes first, so only jobs that started before the date, newest first
@NamedQuery(name = "prvToolJob", query = "select j from ToolProdJob j where j.tool = :tool and j.cycle = :cycle and j.startDate < :startDate order by j.startDate desc, j.id desc")
// progressive quantities are summed in list order: oldest first
@NamedQuery(name = "allToolJob", query = "select j from ToolProdJob j where j.tool = :tool and j.cycle = :cycle order by j.startDate, j.id")
public class ToolProdJob {

	/**
	 * Database-assigned; both queries fall back on it when two jobs share a startDate.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private MachineTool tool;

	@ManyToOne
	private CycleCRow cycle;

	@ManyToOne
	private ItemBarcode barcode;

	@ManyToOne
	private Employee movUser;

	/**
	 * prvToolJob compares strictly, so with a time of 08:00 a job started at 08:00 is skipped and
	 * one started at 07:59 comes first.
	 */
	private LocalDateTime startDate;

	private LocalDateTime dueDate;

	@Enumerated(EnumType.STRING)
	private ToolProdStatus status;

	private boolean endJob;

	/**
	 * Up to twelve integer digits and three decimals.
	 */
	@Column(precision = 15, scale = 3)
	private BigDecimal quantity;

	/**
	 * A Boolean object, so null is a third state besides true and false.
	 */
	private Boolean unknownQty;

	// fermo aperto; il lato proprietario è ToolProdJobStop.currentjob
	@OneToOne(mappedBy = "currentjob")
	private ToolProdJobStop currentStop;

	// in ordine cronologico
	@OneToMany(mappedBy = "job")
	@OrderBy("startDate, id")
	private List<ToolProdJobStop> stops = new ArrayList<>();

	public MachineTool getTool() {
		return tool;
	}

	public void setTool(MachineTool tool) {
		this.tool = tool;
	}

	public CycleCRow getCycle() {
		return cycle;
	}

	public void setCycle(CycleCRow cycle) {
		this.cycle = cycle;
	}

	public void setBarcode(ItemBarcode barcode) {
		this.barcode = barcode;
	}

	public Employee getMovUser() {
		return movUser;
	}

	public void setMovUser(Employee movUser) {
		this.movUser = movUser;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public LocalDateTime getDueDate() {
		return dueDate;
	}

	public void setDueDate(LocalDateTime dueDate) {
		this.dueDate = dueDate;
	}

	public ToolProdStatus getStatus() {
		return status;
	}

	public void setStatus(ToolProdStatus status) {
		this.status = status;
	}

	public void setEndJob(boolean endJob) {
		this.endJob = endJob;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public void setUnknownQty(Boolean unknownQty) {
		this.unknownQty = unknownQty;
	}

	public ToolProdJobStop getCurrentStop() {
		return currentStop;
	}

	/**
	 * Sets only the in-memory inverse side; the stored link changes when the stop's setCurrentjob
	 * is called, so call both together.
	 */
	public void setCurrentStop(ToolProdJobStop currentStop) {
		this.currentStop = currentStop;
	}

	public List<ToolProdJobStop> getStops() {
		return stops;
	}

	/**
	 * Replacing the list does not relink stops; each ToolProdJobStop needs setJob with this job to
	 * appear here after a reload.
	 */
	public void setStops(List<ToolProdJobStop> stops) {
		this.stops = stops;
	}

	/**
	 * Setup semplificato per le macchine manuali.
	 */
	public boolean isSimpleSetup() {
		// False when no machine is linked.
		return tool != null && tool.isManual();
	}
}
