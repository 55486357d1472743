/*
 * Write-only movement record: setters fill the instrument, time and target stock position, and the
 * database generates the id on insert.
 */
package com.pelladex.logistic.data.model;

import java.time.LocalDateTime;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * Movimento di uno strumento verso un'ubicazione di magazzino.
 */
@Entity
public class InstrumentLog {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Instrument instrument;

	private LocalDateTime operationDate;

	@ManyToOne
	private Position positionStock;

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public void setOperationDate(LocalDateTime operationDate) {
		this.operationDate = operationDate;
	}

	public void setPositionStock(Position positionStock) {
		this.positionStock = positionStock;
	}
}
