/*
 * Persistent row for one tool position handled during a stop, with the item fitted, a turned flag
 * and a scrap quantity.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * Utensile sostituito o girato durante un fermo.
 */
@Entity
public class ToolProdJobStopTool {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side of ToolProdJobStop.replacedTools: this link, not the list, sets the stored stop.
	 */
	@ManyToOne
	private ToolProdJobStop stop;

	private String position;

	@ManyToOne
	private Item tool;

	/**
	 * Primitive, so it stays false unless setTurned(true) is called.
	 */
	private boolean turned;

	/**
	 * Up to twelve integer digits and three decimals; null until it is set.
	 */
	@Column(precision = 15, scale = 3)
	private BigDecimal scrapQty;

	public void setStop(ToolProdJobStop stop) {
		this.stop = stop;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Item getTool() {
		return tool;
	}

	public void setTool(Item tool) {
		this.tool = tool;
	}

	public boolean isTurned() {
		return turned;
	}

	public void setTurned(boolean turned) {
		this.turned = turned;
	}

	public BigDecimal getScrapQty() {
		return scrapQty;
	}

	public void setScrapQty(BigDecimal scrapQty) {
		this.scrapQty = scrapQty;
	}
}
