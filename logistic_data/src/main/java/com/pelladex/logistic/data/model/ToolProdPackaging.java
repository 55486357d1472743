/*
 * Persistent box produced at a machine, carrying as plain values the machine code and the five
 * cycle key parts, along with its quantity, work time, build and close times and state flags.
 * Three named queries select by those plain values: closed boxes of a cycle in a time window,
 * closed boxes still waiting for storage, and the open box of a cycle. The storage query counts a
 * box only when open is false and closeDate is set, so both must be written together.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;

/**
 * Cassone prodotto alla macchina per un ciclo.
 */
@Entity
// cassoni chiusi nella finestra del foglio di produzione
@NamedQuery(name = "loadShiftPackages", query = "select p from ToolProdPackaging p where p.toolCode = :tool and p.closeDate between :fromDate and :toDate and p.cycleType = :cycletype"
		+ " and p.cycleYear = :cycleyear and p.cycleNumber = :cyclenumber and p.cyclePrg = :cycleprg and p.cyclePrc = :cycleprc order by p.closeDate, p.id")
// cassoni chiusi in attesa di stoccaggio
@NamedQuery(name = "loadMachinePackages", query = "select p from ToolProdPackaging p where p.toolCode = :tool and p.open = false and p.closeDate is not null and p.warehouse = false"
		+ " order by p.closeDate, p.id")
// il cassone aperto del ciclo
@NamedQuery(name = "loadPackage", query = "select p from ToolProdPackaging p where p.toolCode = :tool and p.open = true and p.cycleType = :cycletype and p.cycleYear = :cycleyear"
		+ " and p.cycleNumber = :cyclenumber and p.cyclePrg = :cycleprg and p.cyclePrc = :cycleprc")
public class ToolProdPackaging {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many-to-one toward the data row, while ToolProdData.currentPackage is a separate one-to-one
	 * link; callers set both.
	 */
	@ManyToOne
	private ToolProdData data;

	/**
	 * The machine code as text, so the :tool parameter in all three queries must be a string, not
	 * a MachineTool.
	 */
	private String toolCode;

	/**
	 * All five cycle parts must match in loadShiftPackages and loadPackage, so a box saved with a
	 * wrong prc is not found for its cycle.
	 */
	private String cycleType;

	private int cycleYear;

	private int cycleNumber;

	private int cyclePrg;

	private int cyclePrc;

	@Column(precision = 15, scale = 3)
	private BigDecimal quantity;

	// millisecondi di lavoro
	private long time;

	private LocalDateTime buildDate;

	/**
	 * loadShiftPackages uses between, which includes both ends, so a box closed exactly at toDate
	 * is counted.
	 */
	private LocalDateTime closeDate;

	private boolean open;

	private boolean warehouse;

	private String barcodeId;

	@ManyToOne
	private Employee closeUser;

	public void setData(ToolProdData data) {
		this.data = data;
	}

	public void setToolCode(String toolCode) {
		this.toolCode = toolCode;
	}

	public String getCycleType() {
		return cycleType;
	}

	public void setCycleType(String cycleType) {
		this.cycleType = cycleType;
	}

	public int getCycleYear() {
		return cycleYear;
	}

	public void setCycleYear(int cycleYear) {
		this.cycleYear = cycleYear;
	}

	public int getCycleNumber() {
		return cycleNumber;
	}

	public void setCycleNumber(int cycleNumber) {
		this.cycleNumber = cycleNumber;
	}

	public int getCyclePrg() {
		return cyclePrg;
	}

	public void setCyclePrg(int cyclePrg) {
		this.cyclePrg = cyclePrg;
	}

	public int getCyclePrc() {
		return cyclePrc;
	}

	public void setCyclePrc(int cyclePrc) {
		this.cyclePrc = cyclePrc;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Milliseconds: 90 minutes of work is 5,400,000.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public LocalDateTime getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(LocalDateTime buildDate) {
		this.buildDate = buildDate;
	}

	public LocalDateTime getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(LocalDateTime closeDate) {
		this.closeDate = closeDate;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public void setWarehouse(boolean warehouse) {
		this.warehouse = warehouse;
	}

	public void setBarcodeId(String barcodeId) {
		this.barcodeId = barcodeId;
	}

	public void setCloseUser(Employee closeUser) {
		this.closeUser = closeUser;
	}
}
