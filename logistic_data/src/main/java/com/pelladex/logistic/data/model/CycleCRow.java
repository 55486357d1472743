/*
 * Production order phase keyed by CycleCPk, linking product, task, planned machine and any
 * subcontractor. The two named queries resolve a scanned phase barcode: cyclecByBarcode finds the
 * phase itself, while cyclecByBarcodeNext finds the phase whose next barcode it is, i.e. the
 * preceding phase. Only spc and prodTime can be changed.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;

/**
 * Fase di un ordine di produzione (ciclo). barcode è il barcode breve della fase, barcodeNext quello della
 * fase successiva.
 */
@Entity
@NamedQuery(name = "cyclecByBarcode", query = "select c from CycleCRow c where c.barcode = :barcode")
@NamedQuery(name = "cyclecByBarcodeNext", query = "select c from CycleCRow c where c.barcodeNext = :barcode")
public class CycleCRow {

	@EmbeddedId
	private CycleCPk key;

	@ManyToOne
	private Item product;

	@ManyToOne
	private Task task;

	/** macchina prevista dal ciclo */
	@ManyToOne
	private MachineTool tool;

	/** fornitore di conto lavoro, null per le fasi interne */
	@ManyToOne
	private Account account;

	/** fase ausiliaria (controllo) */
	private boolean phaseAus;

	/**
	 * Unique, so cyclecByBarcode yields at most one row; barcodeNext has no such constraint.
	 */
	@Column(unique = true)
	private String barcode;

	/**
	 * Barcode of the following phase; ItemBarcode.otherBarcodes joins on it to find open units
	 * produced by the preceding phase.
	 */
	private String barcodeNext;

	/** programma QDAS */
	private String spc;

	/** tempo ciclo unitario in secondi */
	@Column(precision = 15, scale = 3)
	private BigDecimal prodTime;

	/** revisione del disegno dell'ordine, vuota = quella dell'ordine cliente */
	private String version;

	/** "S" e "B" fasi che consumano componenti dell'ordine (materie prime), altre fasi lavorano semilavorato */
	private String phaseType;

	/**
	 * Both quantities keep three decimal places, like prodTime.
	 */
	@Column(precision = 15, scale = 3)
	private BigDecimal wrkQuantity;

	@Column(precision = 15, scale = 3)
	private BigDecimal totQuantity;

	public CycleCPk getKey() {
		return key;
	}

	public Item getProduct() {
		return product;
	}

	public Task getTask() {
		return task;
	}

	public MachineTool getTool() {
		return tool;
	}

	public Account getAccount() {
		return account;
	}

	public boolean isPhaseAus() {
		return phaseAus;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getBarcodeNext() {
		return barcodeNext;
	}

	public String getSpc() {
		return spc;
	}

	public void setSpc(String spc) {
		this.spc = spc;
	}

	public BigDecimal getProdTime() {
		return prodTime;
	}

	public void setProdTime(BigDecimal prodTime) {
		this.prodTime = prodTime;
	}

	public String getVersion() {
		return version;
	}

	public String getPhaseType() {
		return phaseType;
	}

	public BigDecimal getWrkQuantity() {
		return wrkQuantity;
	}

	public BigDecimal getTotQuantity() {
		return totQuantity;
	}

	@Override
	public boolean equals(Object obj) {
		// Rows compare by key; a row with a null key is unequal to every row, and hashCode gives
		// it 0.
		return obj instanceof CycleCRow c && key != null && key.equals(c.key);
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}
}
