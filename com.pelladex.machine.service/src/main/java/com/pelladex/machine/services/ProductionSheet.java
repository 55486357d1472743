/*
 * Mutable holder that groups a production job with its accumulated quantity, scrap details, closed
 * scraps and packages; IMachineService returns it from its getProductionSheet methods.
 */
package com.pelladex.machine.services;

import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdPackaging;
import com.pelladex.logistic.data.model.ToolProdScrap;
import com.pelladex.logistic.data.model.ToolProdScrapDetail;

import java.math.BigDecimal;
import java.util.List;

public class ProductionSheet {
	private ToolProdJob job;
	/**
	 * Starts at zero so addQty can accumulate without a null check; after setQty(null) the next
	 * addQty throws NullPointerException.
	 */
	private BigDecimal qty = BigDecimal.ZERO;
	/**
	 * The lists stay null until their setters run, and getters return the stored reference rather
	 * than a copy.
	 */
	private List<ToolProdScrapDetail> scraps;
	private List<ToolProdPackaging> packages;
	/** A list of closed scraps */
	private List<ToolProdScrap> closedScraps;
	
	/**
	 * Adds to the running total, e.g. 0 + 5 + 2.5 gives 7.5; BigDecimal keeps the larger scale of
	 * the two operands.
	 */
	public void addQty(BigDecimal qty) {
		this.qty = this.qty.add(qty);
	}
	
	public ToolProdJob getJob() {
		return job;
	}

	public void setJob(ToolProdJob job) {
		this.job = job;
	}

	public List<ToolProdScrapDetail> getScraps() {
		return scraps;
	}

	public void setScraps(List<ToolProdScrapDetail> scraps) {
		this.scraps = scraps;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public List<ToolProdPackaging> getPackages() {
		return packages;
	}

	public void setPackages(List<ToolProdPackaging> packages) {
		this.packages = packages;
	}

	public List<ToolProdScrap> getClosedScraps() {
		return closedScraps;
	}

	public void setClosedScraps(List<ToolProdScrap> closedScraps) {
		this.closedScraps = closedScraps;
	}
}
