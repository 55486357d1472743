/*
 * Declares the contract the machine client uses: logon and logoff with listener notification,
 * access to MachinePreferences, and lookups of cycles, tools, barcodes, instruments and machine
 * problems. It also covers operations that record production against a ToolProdData; most of these
 * take a ToolProdData and return one. Job deletion receives its event broker from the caller. The
 * nested ScheduledProdOrder record ties findNextOrder to printOrder.
 */
package com.pelladex.machine.services;

import com.pelladex.logistic.data.model.AControlQuote;
import com.pelladex.logistic.data.model.BillOfMaterialRow;
import com.pelladex.logistic.data.model.CycleCNote;
import com.pelladex.logistic.data.model.CycleCPk;
import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.Drawing;
import com.pelladex.logistic.data.model.Instrument;
import com.pelladex.logistic.data.model.InstrumentControlQuote;
import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.ItemBarcode;
import com.pelladex.logistic.data.model.MachineProblem;
import com.pelladex.logistic.data.model.MachineProblemEnd;
import com.pelladex.logistic.data.model.MachineProblemStart;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.MachineToolTool;
import com.pelladex.logistic.data.model.MachineToolToolLog;
import com.pelladex.logistic.data.model.StandingCause;
import com.pelladex.logistic.data.model.ToolProdCondition;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdDataSafety;
import com.pelladex.logistic.data.model.ToolProdDataSafetyType;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdJobStop;
import com.pelladex.logistic.data.model.ToolProdJobStopTool;
import com.pelladex.logistic.data.model.ToolProdPackaging;
import com.pelladex.logistic.data.model.ToolProdQualityResult;
import com.pelladex.logistic.data.model.ToolProdScrap;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.logistic.data.model.trans.OrderMaterial;
import com.pelladex.machine.services.preferences.MachinePreferences;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * This is the main interface of the machine services:
 * - preferences
 * - logon/logoff management
 * - production data
 */

public interface IMachineService {
	/**
	 * Listeners registered here get a LogonEvent in their logon and logoff callbacks;
	 * removeLogonListener is the matching unregister call.
	 */
	void addLogonListener(ILogonListener l);
	void removeLogonListener(ILogonListener l);
	
	List<String> getToolCodes();
	List<StandingCause> getStandingCauses(boolean manual);
	
	MachinePreferences getPreferences();
	
	/**
	 * The Class argument fixes T, so the result needs no cast; id is a plain Object, so the
	 * compiler does not check its type.
	 */
	public <T> T getObject(Class<T> entity, Object id);
	
	/**
	 * Reports its outcome as a boolean; isLoggedOn and isLoggedAdmin expose the state separately,
	 * and logoff takes no user argument.
	 */
	boolean logon(String user, String pwd, boolean forcePassword);
	
	/**
	 * Resolves production data from a scanned barcode for one machine; manualTool is a switch the
	 * caller supplies.
	 */
	ToolProdData getProdData(String barcode, MachineTool machineTool, boolean manualTool);
	
	void logoff();
	
	boolean isLoggedOn();
	
	/** The main service for moving Tool Prod Data */
	ToolProdData moveProdData(ToolProdData prodData, ToolProdStatus status, LocalDateTime effectiveTime);
	
	/**
	 * unknownQty is a boxed Boolean, so callers may pass null; the other flags are primitives and
	 * cannot be null.
	 */
	ToolProdData moveProdData(ToolProdData prodData, ToolProdCondition condition, StandingCause standingCause, BigDecimal qty,
			 Boolean unknownQty, BigDecimal time, String barcode,
			 List<ToolProdJobStopTool> replacedTools, String notes, boolean forceSetup, boolean addMaintenance, LocalDateTime effectiveTime,
			 MachineProblemStart startProb, MachineProblemEnd endProb, String newBarcode);

	/** Get Control Quotes of cycle, could be restricted to the quality gate */
	List<? extends AControlQuote> getControlQuotes(CycleCRow cycle, boolean qualityGate);
	
	/** Add a new scrap for a Control Quote defect */
	ToolProdData addNewScrap(ToolProdData prodData, AControlQuote controlQuote);
	
	/**
	 * Add scrap quantity to a defect existant as a scrap
	 */
	ToolProdScrap addScrapQty(ToolProdScrap scrap, int quantity, String note, int scrapIdx,
			LocalDateTime refTime, boolean manual, 
			 String barcodeId, boolean qualityGate);

	/**
	 * Remove the scrap if don't have any associated Phases/Defects
	 */
	ToolProdData scrapCleanup(ToolProdData prodData);

	List<MachineToolTool> getMachineToolTools(MachineTool machineTool, CycleCRow cycle);
	/**
	 * Returns an array whose elements are separate barcode lists; Java can only build an array of
	 * a generic type through an unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	List<ItemBarcode>[] getAllocatedMaterials(MachineTool machineTool);
	ToolProdData closeCurrentPackaging(ToolProdData prodData, BigDecimal quantity, String barcode, LocalDateTime refTime);
	/**
	 * Two ways to build a sheet: from a job at a given effective time, or from production data;
	 * getProductionSheets returns a list for one job.
	 */
	ProductionSheet getProductionSheet(ToolProdJob toolProdJob, LocalDateTime effectiveTime);
	ProductionSheet getProductionSheet(ToolProdData prodData);
	List<MachineToolTool> getToolsList(ToolProdData prodData);
	List<ProductionSheet> getProductionSheets(ToolProdJob ord);
	/**
	 * The broker is a parameter rather than something the service holds, so the caller supplies
	 * it; EventsConstants declares the job topics.
	 */
	void delToolProdJob(ToolProdJob order, IEventBroker eventBroker);
	/**
	 * Returns a primitive long, so there is no null result; checkMaintenance below takes the same
	 * pair of arguments.
	 */
	long computePackageCurrentTime(ToolProdData toolProdData, LocalDateTime effectiveTime);
	boolean checkMaintenance(ToolProdData toolProdData, LocalDateTime effectiveTime);
	BigDecimal computeCurrentPackagingQty(ToolProdData prodData);
	/** Get packaging of a certain machine */
	List<ToolProdPackaging> getMachinePackages(MachineTool machineTool);
	void printWaiting(ToolProdData prodData);
	List<ToolProdScrap> getProductionScraps(ToolProdJob order);
	List<ToolProdJobStop> getProductionProblems(ToolProdJob job);
	List<OrderMaterial> getOrderMaterials(CycleCRow cycle);
	List<ItemBarcode> getAllocatedBarcodes(MachineTool machineTool);
	
	CycleCRow getPhase(String bolNo);
	boolean isLoggedAdmin();
	List<ItemBarcode> getAvailableBc(String itemCode, String lot);
	List<ItemBarcode> getAvailableBcPrv(String barcode);
	/**
	 * The boolean chooses which problems to list; the wildcard result lets an implementation
	 * return a list of any MachineProblem subtype.
	 */
	List<? extends MachineProblem> getMachineProblems(boolean open);
	ToolProdData setMaterialRequestDate(ToolProdData prodData);
	List<ToolProdQualityResult> getLastToolProdQualityResult(MachineTool machineTool,
			CycleCRow cycle);
	/**
	 * Takes no machine or date, unlike getSafetyData, which reads records for one machine between
	 * two LocalDate values.
	 */
	void storeSafetyData(boolean ok, String note, ToolProdDataSafetyType type);
	List<ToolProdDataSafety> getSafetyData(MachineTool machineTool, LocalDate from, LocalDate to);
	/**
	 * Overloaded: this form filters by position; the form without arguments takes no filter.
	 */
	List<Instrument> getAllocatedInstruments(String dftPos);
	CycleCRow getCycle(String barcode);
	/**
	 * Immutable value whose accessors, equals, hashCode and toString are generated over its six
	 * components; findNextOrder returns one and printOrder takes one.
	 */
	record ScheduledProdOrder(String type, int year, int num, int pro, String item, boolean canStart) {};
	String[] getVersion(Item item, CycleCRow cycle);
	List<Instrument> getAllocatedInstruments();
	void sendMail(String to, String subject, String body);
	String getUserName();
	ToolProdQualityResult save(ToolProdQualityResult qr);
	List<InstrumentControlQuote> getInstrumentCQTool(MachineTool machineTool);
	boolean checkOtherBarcodes(ToolProdData prodData);
	void unloadMachine(MachineTool machineTool);
	boolean chkMaterial(ToolProdData prodData);
	List<MachineToolToolLog> getMachineToolToolsLog(MachineTool machineTool, CycleCRow cycle);
	List<BillOfMaterialRow> getBillOfMaterial(Item parItem);
	/**
	 * Keyed by CycleCPk, while the other cycle methods take a CycleCRow.
	 */
	List<CycleCNote> getCycleNote(CycleCPk cycleCPk);
	void updateProdTime(CycleCRow cycle, BigDecimal prodTime);
	List<Drawing> getDrawings(Item item);
	ScheduledProdOrder findNextOrder(ToolProdData toolProdData);
	void printOrder(ScheduledProdOrder order);
	
	/**
	 * Calculate the actual price for the tool
	 */
	double getToolConsumablePrice(String toolCode, LocalDateTime dueDate);
}
