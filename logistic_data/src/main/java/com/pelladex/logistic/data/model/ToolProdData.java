/*
 * Mutable per-machine production state that callers update and copy into ToolProdDataHistory. It
 * ties the machine to the cycle row, the loaded barcode, the running job and the open package, and
 * it lists open scraps through their inverse relation. Status and condition are stored by enum
 * name. The saved cause and saved problem fields sit beside the current ones and are not part of
 * the snapshot. toolProdDataPerTool finds the row of one machine.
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
 * Stato corrente di produzione, una riga per macchina.
 */
@Entity
@NamedQuery(name = "toolProdDataPerTool", query = "select t from ToolProdData t where t.tool = :tool")
public class ToolProdData {

	/**
	 * Assigned by the database on insert, so it stays null until the row is persisted.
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

	/**
	 * Stored as the constant name: renaming a ToolProdStatus constant breaks existing rows, while
	 * reordering the constants does not.
	 */
	@Enumerated(EnumType.STRING)
	private ToolProdStatus status;

	/**
	 * Written only through setPrvStatus and not copied into ToolProdDataHistory.
	 */
	@Enumerated(EnumType.STRING)
	private ToolProdStatus prvStatus;

	@Enumerated(EnumType.STRING)
	private ToolProdCondition condition;

	/**
	 * Owning side of the link, since no mappedBy is given: setting it here is what persists the
	 * job reference.
	 */
	@OneToOne
	private ToolProdJob currentJob;

	// back-reference in ToolProdPackaging.data, kept in step by the caller
	@OneToOne
	private ToolProdPackaging currentPackage;

	// scarti aperti del ciclo; il lato proprietario è ToolProdScrap.data
	@OneToMany(mappedBy = "data")
	@OrderBy("id")
	private List<ToolProdScrap> scraps = new ArrayList<>();

	/**
	 * Up to twelve integer digits and three decimals; addWrkQuantity treats null as zero.
	 */
	@Column(precision = 15, scale = 3)
	private BigDecimal wrkQuantity;

	private boolean setupCompletable;

	private boolean setupLocked;

	@ManyToOne
	private Employee approvalUser;

	@ManyToOne
	private Employee setupUser;

	private LocalDateTime movDate;

	@ManyToOne
	private Employee movUser;

	@ManyToOne
	private StandingCause standingCause;

	/**
	 * Kept apart from standingCause; only the current cause goes into the history snapshot.
	 */
	@ManyToOne
	private StandingCause savedStandingCause;

	@ManyToOne
	private MachineProblemStart startProblem;

	@ManyToOne
	private MachineProblemStart savedStartProblem;

	private String note;

	private LocalDateTime lastMaterialRequest;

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

	public ItemBarcode getBarcode() {
		return barcode;
	}

	public void setBarcode(ItemBarcode barcode) {
		this.barcode = barcode;
	}

	public ToolProdStatus getStatus() {
		return status;
	}

	public void setStatus(ToolProdStatus status) {
		this.status = status;
	}

	public void setPrvStatus(ToolProdStatus prvStatus) {
		this.prvStatus = prvStatus;
	}

	public ToolProdCondition getCondition() {
		return condition;
	}

	public void setCondition(ToolProdCondition condition) {
		this.condition = condition;
	}

	/**
	 * Setup semplificato (senza benestare qualità) per le macchine manuali.
	 */
	public boolean isSimpleSetup() {
		// False when no machine is linked, so an empty row never takes the simplified path.
		return tool != null && tool.isManual();
	}

	/**
	 * Quality gate quando l'UDM caricata è di quality gate.
	 */
	public boolean isQualityGate() {
		// False when no barcode is loaded; otherwise the barcode's own flag decides.
		return barcode != null && barcode.isQualityGate();
	}

	/**
	 * Codice articolo del ciclo in lavoro.
	 */
	public String getItemCode() {
		// Null when no cycle is set or the cycle has no product, rather than failing on the chain
		// of getters.
		return cycle != null && cycle.getProduct() != null ? cycle.getProduct().getCode() : null;
	}

	public ToolProdJob getCurrentJob() {
		return currentJob;
	}

	public void setCurrentJob(ToolProdJob currentJob) {
		this.currentJob = currentJob;
	}

	public ToolProdPackaging getCurrentPackage() {
		return currentPackage;
	}

	public void setCurrentPackage(ToolProdPackaging currentPackage) {
		this.currentPackage = currentPackage;
	}

	public List<ToolProdScrap> getScraps() {
		return scraps;
	}

	/**
	 * Only the mapping on ToolProdScrap.data is written to the database, so a new list here
	 * changes nothing stored until each scrap points at this row.
	 */
	public void setScraps(List<ToolProdScrap> scraps) {
		this.scraps = scraps;
	}

	public BigDecimal getWrkQuantity() {
		return wrkQuantity;
	}

	public void setWrkQuantity(BigDecimal wrkQuantity) {
		this.wrkQuantity = wrkQuantity;
	}

	/**
	 * Adds to the running total, starting from zero when none is set: null plus 5 gives 5, and
	 * 2.500 plus 1.25 gives 3.750 because BigDecimal keeps the larger scale. The argument must not
	 * be null.
	 */
	public void addWrkQuantity(BigDecimal quantity) {
		wrkQuantity = (wrkQuantity == null ? BigDecimal.ZERO : wrkQuantity).add(quantity);
	}

	public boolean isSetupCompletable() {
		return setupCompletable;
	}

	public void setSetupCompletable(boolean setupCompletable) {
		this.setupCompletable = setupCompletable;
	}

	public boolean isSetupLocked() {
		return setupLocked;
	}

	public void setSetupLocked(boolean setupLocked) {
		this.setupLocked = setupLocked;
	}

	public void setApprovalUser(Employee approvalUser) {
		this.approvalUser = approvalUser;
	}

	public void setSetupUser(Employee setupUser) {
		this.setupUser = setupUser;
	}

	public LocalDateTime getMovDate() {
		return movDate;
	}

	public void setMovDate(LocalDateTime movDate) {
		this.movDate = movDate;
	}

	public Employee getMovUser() {
		return movUser;
	}

	public void setMovUser(Employee movUser) {
		this.movUser = movUser;
	}

	public StandingCause getStandingCause() {
		return standingCause;
	}

	public void setStandingCause(StandingCause standingCause) {
		this.standingCause = standingCause;
	}

	public StandingCause getSavedStandingCause() {
		return savedStandingCause;
	}

	public void setSavedStandingCause(StandingCause savedStandingCause) {
		this.savedStandingCause = savedStandingCause;
	}

	public MachineProblemStart getStartProblem() {
		return startProblem;
	}

	public void setStartProblem(MachineProblemStart startProblem) {
		this.startProblem = startProblem;
	}

	public MachineProblemStart getSavedStartProblem() {
		return savedStartProblem;
	}

	public void setSavedStartProblem(MachineProblemStart savedStartProblem) {
		this.savedStartProblem = savedStartProblem;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public LocalDateTime getLastMaterialRequest() {
		return lastMaterialRequest;
	}

	public void setLastMaterialRequest(LocalDateTime lastMaterialRequest) {
		this.lastMaterialRequest = lastMaterialRequest;
	}
}
