/*
 * Holds one scrap registration: a detection time, the user, a note, a barcode and three
 * quantities, belonging to one ToolProdScrap, whose totals absorb it through
 * ToolProdScrap.addDetail. Both named queries filter through the owning scrap's tool code and
 * cycle key fields and order by detectionDate, then id. scrapsDetail takes a closed range, where
 * between includes both ends; scrapsDetailFrom has no upper bound.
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
 * Singola registrazione di scarto. Indici delle quantità: 0 = minorato, 1 = maggiorato, 2 = altri.
 */
@Entity
@NamedQuery(name = "scrapsDetail", query = "select d from ToolProdScrapDetail d where d.scrap.toolCode = :tool and d.detectionDate between :fromDate and :toDate"
		+ " and d.scrap.cycleType = :cycletype and d.scrap.cycleYear = :cycleyear and d.scrap.cycleNumber = :cyclenumber and d.scrap.cyclePrg = :cycleprg"
		+ " and d.scrap.cyclePrc = :cycleprc order by d.detectionDate, d.id")
@NamedQuery(name = "scrapsDetailFrom", query = "select d from ToolProdScrapDetail d where d.scrap.toolCode = :tool and d.detectionDate >= :fromDate"
		+ " and d.scrap.cycleType = :cycletype and d.scrap.cycleYear = :cycleyear and d.scrap.cycleNumber = :cyclenumber and d.scrap.cyclePrg = :cycleprg"
		+ " and d.scrap.cyclePrc = :cycleprc order by d.detectionDate, d.id")
public class ToolProdScrapDetail {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * This is the owning side of ToolProdScrap.details: the value stored here, not that list, is
	 * what is written to the database.
	 */
	@ManyToOne
	private ToolProdScrap scrap;

	private LocalDateTime detectionDate;

	@ManyToOne
	private Employee movUser;

	/**
	 * Quantities start at zero, so an index never set adds nothing when ToolProdScrap.addDetail
	 * sums it.
	 */
	@Column(precision = 15, scale = 3)
	private BigDecimal quantity1 = BigDecimal.ZERO;

	@Column(precision = 15, scale = 3)
	private BigDecimal quantity2 = BigDecimal.ZERO;

	@Column(precision = 15, scale = 3)
	private BigDecimal quantity3 = BigDecimal.ZERO;

	private String note;

	private String barcodeId;

	public ToolProdScrap getScrap() {
		return scrap;
	}

	public void setScrap(ToolProdScrap scrap) {
		this.scrap = scrap;
	}

	public LocalDateTime getDetectionDate() {
		return detectionDate;
	}

	public void setDetectionDate(LocalDateTime detectionDate) {
		this.detectionDate = detectionDate;
	}

	public void setMovUser(Employee movUser) {
		this.movUser = movUser;
	}

	/**
	 * Uses the same 0..2 mapping as ToolProdScrap; other indexes throw IndexOutOfBoundsException.
	 * Set the quantities before passing this detail to addDetail, because the totals read them
	 * only once, at that call.
	 */
	public void setQuantity(BigDecimal quantity, int idx) {
		switch (idx) {
		case 0 -> quantity1 = quantity;
		case 1 -> quantity2 = quantity;
		case 2 -> quantity3 = quantity;
		default -> throw new IndexOutOfBoundsException(idx);
		}
	}

	public BigDecimal getQuantity1() {
		return quantity1;
	}

	public BigDecimal getQuantity2() {
		return quantity2;
	}

	public BigDecimal getQuantity3() {
		return quantity3;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setBarcodeId(String barcodeId) {
		this.barcodeId = barcodeId;
	}
}
