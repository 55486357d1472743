/*
 * Measuring instrument that is both a JPA entity and a table row. Each getter carrying
 * UITableColumn defines one column: columnOrder 0 to 13 gives its place, alongside width, label,
 * sorting, filtering and decimal scale. getProdInstruments lists the instruments whose production
 * position has the given code, ordered by code. Only the two positions can be changed.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import com.pelladex.videosupport.UITableColumn;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;

/**
 * Strumento di misura; position = ubicazione di produzione (macchina), positionStock = ubicazione di magazzino.
 * Riga della tabella strumenti (InstrumentDialog): 14 colonne, nel self audit sono nascoste 0, 1, 7 e 8.
 */
@Entity
@NamedQuery(name = "getProdInstruments", query = "select i from Instrument i where i.position.code = :position order by i.code")
public class Instrument {

	@Id
	private String code;

	/**
	 * Production position; getProdInstruments filters on its code, so an instrument with no
	 * position never appears there.
	 */
	@ManyToOne
	private Position position;

	/** identificativo inciso sullo strumento */
	private String printId;

	private String description;

	private String brand;

	private String model;

	private String serialNo;

	private LocalDate lastCalibration;

	/**
	 * Stock position, held apart from the production one; the two are set independently.
	 */
	@ManyToOne
	private Position positionStock;

	@Column(precision = 15, scale = 4)
	private BigDecimal minRange;

	@Column(precision = 15, scale = 4)
	private BigDecimal maxRange;

	@Column(precision = 15, scale = 4)
	private BigDecimal resolution;

	private LocalDate nextCalibration;

	private String note;

	/**
	 * Code, printId, description and serialNo are the only filterable columns; every column is
	 * sortable.
	 */
	@UITableColumn(columnOrder = 0, columnSize = 90, label = "Codice", sortable = true, filterable = true)
	public String getCode() {
		return code;
	}

	@UITableColumn(columnOrder = 1, columnSize = 90, label = "Ubicazione", sortable = true)
	public Position getPosition() {
		return position;
	}

	/**
	 * Setting null drops the instrument from getProdInstruments results.
	 */
	public void setPosition(Position position) {
		this.position = position;
	}

	@UITableColumn(columnOrder = 2, columnSize = 110, label = "Identificativo", sortable = true, filterable = true)
	public String getPrintId() {
		return printId;
	}

	@UITableColumn(columnOrder = 3, columnSize = 250, label = "Descrizione", sortable = true, filterable = true)
	public String getDescription() {
		return description;
	}

	@UITableColumn(columnOrder = 4, columnSize = 100, label = "Marca", sortable = true)
	public String getBrand() {
		return brand;
	}

	@UITableColumn(columnOrder = 5, columnSize = 100, label = "Modello", sortable = true)
	public String getModel() {
		return model;
	}

	@UITableColumn(columnOrder = 6, columnSize = 100, label = "Matricola", sortable = true, filterable = true)
	public String getSerialNo() {
		return serialNo;
	}

	@UITableColumn(columnOrder = 7, columnSize = 100, label = "Ultima taratura", sortable = true)
	public LocalDate getLastCalibration() {
		return lastCalibration;
	}

	@UITableColumn(columnOrder = 8, columnSize = 90, label = "Ubic. magazzino", sortable = true)
	public Position getPositionStock() {
		return positionStock;
	}

	public void setPositionStock(Position positionStock) {
		this.positionStock = positionStock;
	}

	/**
	 * The display scale is 3 for both range bounds and 4 for resolution, while all three are
	 * stored with scale 4.
	 */
	@UITableColumn(columnOrder = 9, columnSize = 80, label = "Campo min", sortable = true, scale = 3)
	public BigDecimal getMinRange() {
		return minRange;
	}

	@UITableColumn(columnOrder = 10, columnSize = 80, label = "Campo max", sortable = true, scale = 3)
	public BigDecimal getMaxRange() {
		return maxRange;
	}

	@UITableColumn(columnOrder = 11, columnSize = 80, label = "Risoluzione", sortable = true, scale = 4)
	public BigDecimal getResolution() {
		return resolution;
	}

	@UITableColumn(columnOrder = 12, columnSize = 100, label = "Scadenza taratura", sortable = true)
	public LocalDate getNextCalibration() {
		return nextCalibration;
	}

	@UITableColumn(columnOrder = 13, columnSize = 200, label = "Note", sortable = true)
	public String getNote() {
		return note;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by code; an instrument without a code equals nothing and hashes to 0.
		return obj instanceof Instrument i && code != null && code.equals(i.code);
	}

	@Override
	public int hashCode() {
		return code == null ? 0 : code.hashCode();
	}
}
