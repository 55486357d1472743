/*
 * Keeps a tool's production record (ToolProdData) in step with its jobs, stops, packages and scrap
 * entries through JPA, and calls external programs through IDBManager on DB2 to check material,
 * generate scrap codes and print a waiting sign. Callers pass a detached ToolProdData, and most
 * public methods first merge and refresh it on the given EntityManager, then change the managed
 * copy and return it, so callers must keep using the returned instance. A status move to SET_UP or
 * PROD opens a new ToolProdJob. Condition moves open, update and close jobs and their stops, and
 * fold job quantities into the open package. At the end of production the package is closed,
 * scraps are flushed to the external program and the record is reset to STOP.
 */
package com.pelladex.machine.services.repositories;

import com.pelladex.common.db.IDBManager;
import com.pelladex.common.db.IDBManager.DBType;
import com.pelladex.common.db.ProgramDefinition;
import com.pelladex.logistic.data.model.AControlQuote;
import com.pelladex.logistic.data.model.CycleCPk;
import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.Employee;
import com.pelladex.logistic.data.model.Instrument;
import com.pelladex.logistic.data.model.InstrumentControlQuote;
import com.pelladex.logistic.data.model.InstrumentLog;
import com.pelladex.logistic.data.model.ItemBarcode;
import com.pelladex.logistic.data.model.MachineProblemEnd;
import com.pelladex.logistic.data.model.MachineProblemStart;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.Position;
import com.pelladex.logistic.data.model.StandingCause;
import com.pelladex.logistic.data.model.ToolProdCondition;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdJobStop;
import com.pelladex.logistic.data.model.ToolProdJobStopTool;
import com.pelladex.logistic.data.model.ToolProdPackaging;
import com.pelladex.logistic.data.model.ToolProdScrap;
import com.pelladex.logistic.data.model.ToolProdScrapDetail;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.videosupport.VideoRuntimeException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class DataRepository extends ARepository {

	/**
	 * Shared formatter for drawing values in scrap descriptions: grouping plus exactly two
	 * decimals in the default locale's symbols, e.g. 1234.5 gives "1,234.50" with comma grouping,
	 * and 0.5 gives ".50" because no integer digit is forced.
	 */
	private NumberFormat numberFormat = new DecimalFormat("#,###.00"); //$NON-NLS-1$

	public DataRepository(IEntityMgrProvider provider) {
		super(provider);
	}

	/**
	 * Returns the record bound to the tool through the named query, or null when there is none;
	 * JPA raises NonUniqueResultException if more than one matches.
	 */
	public ToolProdData getToolProdData(MachineTool tool, EntityManager em) {
		try {
			return em.createNamedQuery("toolProdDataPerTool", ToolProdData.class).setParameter("tool", tool).getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}

	/**
	 * When no record is passed, creates and persists a stopped, empty one. Then applies barcode
	 * and cycle, where a null argument leaves the stored value unchanged. Only a non-null cycle
	 * that is not equal to the stored one reloads scraps and package for that cycle and clears the
	 * setup flags and the approval and setup users. Passing the same cycle again keeps all of that
	 * as it is.
	 */
	public ToolProdData updateToolProdData(ToolProdData toolData, MachineTool tool, CycleCRow cycle, ItemBarcode barcode, EntityManager em) {
		if (toolData == null) {
			toolData = new ToolProdData();
			toolData.setTool(tool);
			toolData.setStatus(ToolProdStatus.STOP);
			toolData.setCondition(ToolProdCondition.STOPPED);
			toolData.setWrkQuantity(BigDecimal.ZERO);
			toolData.setSetupCompletable(false);
			toolData.setSetupLocked(false);
			em.persist(toolData);
		}
		if (barcode != null) {
			toolData.setBarcode(barcode);
		}
		boolean changed = false;
		// Compared before the assignment below; after it, the new cycle would always equal the
		// stored one and nothing would reload.
		if (cycle != null && !cycle.equals(toolData.getCycle())) {
			changed = true;
		}
		if (cycle != null) {
			toolData.setCycle(cycle);
		}
		if (changed) {
			refreshCycleData(toolData, em);
			toolData.setSetupCompletable(false);
			toolData.setSetupLocked(false);
			toolData.setApprovalUser(null);
			toolData.setSetupUser(null);
		}
		return toolData;
	}

	/**
	 * Unlinks every scrap and the current package from the record. If a cycle is set, it then
	 * attaches the scraps and the single package that match the tool code and all five cycle key
	 * parts. The work quantity is reset to zero in every case, with or without a cycle.
	 */
	private void refreshCycleData(ToolProdData toolData, EntityManager em) {
		if (toolData.getScraps() != null) {
			Iterator<ToolProdScrap> i = toolData.getScraps().iterator();
			while (i.hasNext()) {
				ToolProdScrap s = i.next();
				// Both sides of the link are cleared: the scrap's back reference, and its list
				// entry through the iterator, so the loop raises no
				// ConcurrentModificationException.
				s.setData(null);
				i.remove();
			}
		}
		if (toolData.getCurrentPackage() != null) {
			toolData.getCurrentPackage().setData(null);
			toolData.setCurrentPackage(null);
		}
		if (toolData.getCycle() != null) {
			// A fresh record may have no scraps list, so one is created before the loaded scraps
			// are added.
			if (toolData.getScraps() == null) {
				toolData.setScraps(new ArrayList<>());
			}
			CycleCPk k = toolData.getCycle().getKey();
			for (ToolProdScrap s : em.createNamedQuery("loadConnScraps", ToolProdScrap.class).setParameter("tool", toolData.getTool().getCode()).setParameter("cycletype", k.getType())
					.setParameter("cycleyear", k.getYear()).setParameter("cyclenumber", k.getNumber()).setParameter("cycleprg", k.getPrg()).setParameter("cycleprc", k.getPrc()).getResultList()) {
				s.setData(toolData);
				toolData.getScraps().add(s);
			}
			// A missing package is normal: currentPackage stays null, and buildPackage creates one
			// later when a quantity or time has to be recorded.
			try {
				ToolProdPackaging pack = em.createNamedQuery("loadPackage", ToolProdPackaging.class).setParameter("tool", toolData.getTool().getCode()).setParameter("cycletype", k.getType())
						.setParameter("cycleyear", k.getYear()).setParameter("cyclenumber", k.getNumber()).setParameter("cycleprg", k.getPrg()).setParameter("cycleprc", k.getPrc()).getSingleResult();
				pack.setData(toolData);
				toolData.setCurrentPackage(pack);
			} catch (NoResultException e) {
				// Non c'è l'imballo
			}
		}
		toolData.setWrkQuantity(BigDecimal.ZERO);
	}

	/**
	 * Switches the status to SET_UP or PROD after checking the current one: setup only from STOP
	 * or QUALITY_KO, production only from QUALITY_OK. Any other target throws. Every accepted
	 * target differs from the current status, so each successful call goes down the new-job path.
	 * That path throws if a job is still open; otherwise it sets condition WORKING, remembers the
	 * previous status and starts a job stamped with now and user.
	 */
	public ToolProdData moveProdData(ToolProdData toolData, ToolProdStatus status, Employee user, LocalDateTime now, boolean force, boolean noInstr, EntityManager em) {
		// merge returns the managed copy, and refresh reloads it from the database, dropping
		// unsaved changes made to the detached instance, so the checks below see stored state. The
		// other public methods follow the same pattern.
		toolData = em.merge(toolData);
		em.refresh(toolData);
		boolean simpleSetup = toolData.isSimpleSetup();
		if (simpleSetup && status == ToolProdStatus.QUALITY_WAIT) {
			status = ToolProdStatus.QUALITY_OK;
		}
		switch (status) {
		case SET_UP:
			if (!(toolData.getStatus() == ToolProdStatus.STOP || toolData.getStatus() == ToolProdStatus.QUALITY_KO)) {
				throw new VideoRuntimeException("E' possibile avviare il setup solo a macchina ferma");
			}
			break;
		case PROD:
			if (toolData.getStatus() != ToolProdStatus.QUALITY_OK) {
				throw new VideoRuntimeException("E' possibile avviare la produzione solo dopo il processo di gestione qualità");
			}
			break;
		default:
			throw new VideoRuntimeException("Condizione non impostabile");
		}
		boolean newJob = toolData.getStatus() != status;
		if (newJob && toolData.getCurrentJob() != null) {
			throw new VideoRuntimeException("Condizione non attivabile con un lavoro in corso");
		}
		if (newJob) {
			toolData.setCondition(ToolProdCondition.WORKING);
			toolData.setPrvStatus(toolData.getStatus());
		}
		// On a normal move into setup, the completable flag is seeded from noInstr and the lock is
		// cleared. Coming from QUALITY_KO, both flags keep their earlier values. A forced move
		// sets only the completable flag, below, after the status is written.
		if (toolData.getStatus() != status && status == ToolProdStatus.SET_UP) {
			if (!force) {
				if (toolData.getStatus() != ToolProdStatus.QUALITY_KO) {
					toolData.setSetupCompletable(noInstr);
					toolData.setSetupLocked(false);
				}
			}
		}
		toolData.setStatus(status);
		if (force && status == ToolProdStatus.SET_UP) {
			toolData.setSetupCompletable(noInstr);
		}
		toolData.setMovDate(now);
		toolData.setMovUser(user);
		// Restores the standing cause and start problem set aside by an earlier STOPPED or
		// WAITING_OK move, then clears the saved cause; the saved start problem is not cleared
		// here.
		toolData.setStandingCause(toolData.getSavedStandingCause());
		toolData.setStartProblem(toolData.getSavedStartProblem());
		toolData.setSavedStandingCause(null);
		if (newJob) {
			// startNewJob copies status, date, user, cycle and barcode from the record, so it must
			// run after they are set above.
			startNewJob(toolData, em);
		}
		return toolData;
	}

	/**
	 * Applies a condition change (WORKING, WAITING_OK, WORKING_KO or STOPPED) and what follows
	 * from it: it opens, updates or closes the current job and its stops, and can add a
	 * maintenance stop. At the end of production it closes the package, flushes scraps, resets the
	 * record to STOP and can release the tool's instruments. quantity is the counter reading for
	 * the current job; time, when given, becomes the cycle's production time.
	 */
	public ToolProdData moveProdData(ToolProdData toolData, ToolProdCondition condition, StandingCause cause, BigDecimal quantity, Boolean unknownQty, BigDecimal time, String barcode, Employee user,
			List<ToolProdJobStopTool> replacedTools, String note, boolean forceSetup, boolean addMaintenance, List<StandingCause> causes, LocalDateTime now, MachineProblemStart startProblem,
			MachineProblemEnd endProblem, EntityManager em, IDBManager dbService, boolean detachInstrument) {
		toolData = em.merge(toolData);
		em.refresh(toolData);
		// Scraps are subtracted before any job is closed, because removeScraps reads the open
		// job's start date and cycle.
		if (!toolData.isSimpleSetup()) {
			quantity = removeScraps(toolData, quantity, em);
		}
		boolean stopJob = false;
		boolean endJob = false;
		// Captured before the switch changes anything: a WORKING request with no open job starts a
		// job instead of updating one.
		boolean startJob = condition == ToolProdCondition.WORKING && toolData.getCurrentJob() == null;
		StandingCause currentCause = null;
		MachineProblemStart currentStartProblem = null;

		boolean simpleSetup = toolData.isSimpleSetup();

		// A standing cause of type "B" is kept aside. It is saved below, and a later resume or
		// status move restores it. Otherwise the saved values become null.
		if (condition == ToolProdCondition.STOPPED || condition == ToolProdCondition.WAITING_OK) {
			if (toolData.getStandingCause() != null && "B".equals(toolData.getStandingCause().getType())) {
				currentCause = toolData.getStandingCause();
				currentStartProblem = toolData.getStartProblem();
			}
		}
		// Grouping is forceSetup || (STOPPED && SET_UP). Either case ends the setup, so the setup
		// must be flagged completable and the external material check must pass; chkMaterial needs
		// a cycle on the record.
		if (forceSetup || condition == ToolProdCondition.STOPPED && toolData.getStatus() == ToolProdStatus.SET_UP) {
			if (!toolData.isSetupCompletable()) {
				throw new VideoRuntimeException(
						toolData.getTool() != null && toolData.getTool().isManual() ? "Impossibile completare setup, la qualità non ha confermato la preparazione"
								: "Impossibile richiedere benestare, la qualità non ha confermato la fine del setup");
			}
			if (!chkMaterial(toolData, dbService)) {
				throw new VideoRuntimeException("Materiale non allocato alla macchina impossibile proseguire");
			}
		}
		switch (condition) {
		case WORKING:
			// Resuming requires a record that is not already WORKING and is not at STOP. A forced
			// setup here moves to QUALITY_WAIT and closes the job. Without an explicit cause, the
			// cause and start problem saved by an earlier pause are taken back.
			if (toolData.getCondition() != ToolProdCondition.WORKING && toolData.getStatus() != ToolProdStatus.STOP) {
				if (forceSetup) {
					toolData.setPrvStatus(toolData.getStatus());
					toolData.setStatus(ToolProdStatus.QUALITY_WAIT);
					toolData.setCondition(ToolProdCondition.WORKING);
					stopJob = true;
				}

				if (cause == null && toolData.getSavedStandingCause() != null) {
					cause = toolData.getSavedStandingCause();
					startProblem = toolData.getSavedStartProblem();
				}
			} else {
				throw new VideoRuntimeException("Impossibile riprendere se già in produzione o senza lavori in corso");
			}
			break;
		case WAITING_OK:
			// Pausing is allowed only while WORKING or WORKING_KO in PROD or SET_UP. The job is
			// always closed, and a forced setup also moves the status to QUALITY_WAIT.
			if ((toolData.getCondition() == ToolProdCondition.WORKING || toolData.getCondition() == ToolProdCondition.WORKING_KO) && (toolData.getStatus() == ToolProdStatus.PROD || toolData.getStatus() == ToolProdStatus.SET_UP)) {
				stopJob = true;
				if (forceSetup) {
					toolData.setPrvStatus(toolData.getStatus());
					toolData.setStatus(ToolProdStatus.QUALITY_WAIT);
					toolData.setCondition(ToolProdCondition.WORKING);
				}
			} else {
				throw new VideoRuntimeException("Impossibile sospendere se non in corso di lavoro produttivo");
			}
			break;
		case WORKING_KO:
			if (toolData.getStatus() == ToolProdStatus.STOP) {
				throw new VideoRuntimeException("Impossibile attivare fermi se macchina già arrestata");
			}
			break;
		case STOPPED:
			// Stopping from PROD closes the job and marks it as the last one, which triggers the
			// end-of-production block below. Stopping from SET_UP closes the job and passes to
			// quality (QUALITY_OK directly with simple setup) while keeping the cycle.
			if (toolData.getCondition() == ToolProdCondition.STOPPED) {
				throw new VideoRuntimeException("Impossibile fermarsi se non in lavorazione");
			}
			if (toolData.getStatus() == ToolProdStatus.PROD) {
				stopJob = true;
				endJob = true;
			}
			if (toolData.getStatus() == ToolProdStatus.SET_UP) {
				toolData.setPrvStatus(toolData.getStatus());
				toolData.setStatus(simpleSetup ? ToolProdStatus.QUALITY_OK : ToolProdStatus.QUALITY_WAIT);
				toolData.setCondition(ToolProdCondition.WORKING);
				stopJob = true;
			}
			break;
		default:
			break;
		}

		// The requested condition overwrites the WORKING set in the branches above; only the
		// status changes made there survive.
		toolData.setCondition(condition);
		toolData.setMovDate(now);
		toolData.setMovUser(user);
		toolData.setNote(null);
		toolData.setStandingCause(cause);
		toolData.setStartProblem(startProblem);
		toolData.setSavedStandingCause(currentCause);
		toolData.setSavedStartProblem(currentStartProblem);

		// A working record that carries a standing cause is stored as WORKING_KO, so initStop
		// opens a stop for that cause.
		if (toolData.getCondition() == ToolProdCondition.WORKING) {
			if (toolData.getStandingCause() != null) {
				toolData.setCondition(ToolProdCondition.WORKING_KO);
			}
		}
		BigDecimal prvQty = BigDecimal.ZERO;
		if (startJob) {
			startNewJob(toolData, em);
		} else {
			// prvQty is the job quantity before this update, and closeCurrentJob gets quantity
			// minus prvQty, the pieces made since the last reading. Example: a job at 120 and a
			// new reading of 150 give 30 for the package. With simple setup prvQty stays zero.
			if (!toolData.isSimpleSetup())
				prvQty = Optional.ofNullable(toolData.getCurrentJob()).map(e -> e.getQuantity()).orElse(BigDecimal.ZERO);

			updateCurrentJob(toolData, quantity, unknownQty, replacedTools, note, startProblem, endProblem, em);
		}
		// addMaintenanceStop needs the current job, so it runs before closeCurrentJob clears it.
		if (addMaintenance) {
			addMaintenanceStop(toolData, causes, now, em);
		}
		if (stopJob) {
			// quantity must be non-null whenever a job is closed, since subtract is called on it.
			closeCurrentJob(toolData, quantity.subtract(prvQty), now, em, endJob);
		}
		if (endJob) {
			// Closes the open package with no extra quantity or time at the movement date.
			// unknownQty is unboxed here and must be non-null, and barcode must be non-null if a
			// package is open.
			innerCloseCurrentPackaging(toolData, null, 0, user, barcode, false, toolData.getMovDate(), unknownQty, em);
			// refresh is false so scrapCleanup works on this managed instance without a reload
			// dropping the changes made above.
			scrapCleanup(toolData, user, false, em, dbService);
			toolData.setCycle(null);
			toolData.setPrvStatus(toolData.getStatus());
			toolData.setStatus(ToolProdStatus.STOP);
			toolData.setWrkQuantity(BigDecimal.ZERO);
			toolData.setBarcode(null);
			toolData.setLastMaterialRequest(null);
			if (detachInstrument) {
				// Deletes every control-quote link of the tool. For a manual tool with a default
				// position, each instrument there moves to the first quality position waiting for
				// control. Each move is logged with the clock time, not with now.
				em.createNamedQuery("instumentCQTool", InstrumentControlQuote.class).setParameter("tool", toolData.getTool()).getResultList().forEach(c -> {
					em.remove(c);
				});
				if (toolData.getTool().isManual() && !toolData.getTool().getDftPosition().isEmpty()) {
					Position pos = em.createNamedQuery("qualPositions", Position.class).getResultStream().filter(p -> p.isWaitingControl()).findFirst().orElse(null);
					if (pos != null) {
						em.createNamedQuery("getProdInstruments", Instrument.class).setParameter("position", toolData.getTool().getDftPosition()).getResultList().forEach(i -> {
							InstrumentLog log = new InstrumentLog();
							log.setInstrument(i);
							log.setOperationDate(LocalDateTime.now());
							log.setPositionStock(pos);
							em.persist(log);
							i.setPositionStock(pos);
							i.setPosition(null);
						});
					}
				}
			}

		}
		// Applied last and only while a cycle is set; after an end of production the cycle was
		// cleared above, so time is not stored.
		if (time != null && toolData.getCycle() != null) {
			toolData.getCycle().setProdTime(time);
		}
		return toolData;
	}

	/**
	 * Adds a stop that spans the tool's maintenance minutes up to now, e.g. maintTime 30 and now
	 * 10:00 give 09:30 to 10:00. The cause taken from the record is replaced by any cause of type
	 * "7" in causes, or null, and the note copies that cause's note or is empty. Requires an open
	 * job with a non-null stops list.
	 */
	private void addMaintenanceStop(ToolProdData toolData, List<StandingCause> causes, LocalDateTime now, EntityManager em) {
		ToolProdJobStop stop = new ToolProdJobStop();
		em.persist(stop);
		stop.setCause(toolData.getStandingCause());
		stop.setJob(toolData.getCurrentJob());
		stop.setStartDate(now.minusMinutes(toolData.getTool().getMaintTime()));
		stop.setDueDate(now);
		stop.setCause(causes.stream().filter(s -> s.getType().equals("7")).findAny().orElse(null));
		stop.setNote(stop.getCause() != null ? stop.getCause().getNote() : "");
		toolData.getCurrentJob().getStops().add(stop);
	}

	/**
	 * Subtracts all scrap detail quantities (three per detail, nulls as zero) recorded since the
	 * open job's start for the same tool and cycle, with a floor of zero. Example: 100 with
	 * details 3+0+2 and 1+0+0 gives 94. A null or zero quantity, or no open job, comes back
	 * unchanged.
	 */
	private BigDecimal removeScraps(ToolProdData prodData, BigDecimal quantity, EntityManager em) {
		if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0 || prodData.getCurrentJob() == null) {
			return quantity;
		} else {
			List<ToolProdScrapDetail> scraps = em.createNamedQuery("scrapsDetailFrom", ToolProdScrapDetail.class).setParameter("fromDate", prodData.getCurrentJob().getStartDate())
					.setParameter("tool", prodData.getCurrentJob().getTool().getCode()).setParameter("cycletype", prodData.getCurrentJob().getCycle().getKey().getType())
					.setParameter("cycleyear", prodData.getCurrentJob().getCycle().getKey().getYear()).setParameter("cyclenumber", prodData.getCurrentJob().getCycle().getKey().getNumber())
					.setParameter("cycleprg", prodData.getCurrentJob().getCycle().getKey().getPrg()).setParameter("cycleprc", prodData.getCurrentJob().getCycle().getKey().getPrc()).getResultList();
			BigDecimal scr = scraps.stream()
					.map(s -> Optional.ofNullable(s.getQuantity1()).orElse(BigDecimal.ZERO).add(Optional.ofNullable(s.getQuantity2()).orElse(BigDecimal.ZERO).add(Optional.ofNullable(s.getQuantity3()).orElse(BigDecimal.ZERO))))
					.reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
			quantity = quantity.subtract(scr);
			if (quantity.compareTo(BigDecimal.ZERO) < 0) {
				return BigDecimal.ZERO;
			} else {
				return quantity;
			}
		}
	}

	/**
	 * Passes the tool code padded to three characters, the five cycle key parts as BigDecimal, a
	 * one-blank slot and "Q" or a blank for the quality gate. A failed call throws. Otherwise the
	 * check passes only when the program leaves slot 6 blank. Requires a cycle on the record.
	 */
	public boolean chkMaterial(ToolProdData toolData, IDBManager dbService) {
		Object[] parms = new Object[8];
		parms[0] = StringUtils.rightPad(toolData.getTool().getCode(), 3, " "); //$NON-NLS-1$
		parms[1] = toolData.getCycle().getKey().getType();
		parms[2] = new BigDecimal(toolData.getCycle().getKey().getYear());
		parms[3] = new BigDecimal(toolData.getCycle().getKey().getNumber());
		parms[4] = new BigDecimal(toolData.getCycle().getKey().getPrg());
		parms[5] = new BigDecimal(toolData.getCycle().getKey().getPrc());
		parms[6] = " "; //$NON-NLS-1$
		parms[7] = toolData.isQualityGate() ? "Q" : " "; //$NON-NLS-1$ //$NON-NLS-2$
		if (!dbService.call(DBType.DB2, new ProgramDefinition("XJCHKMP", "SAGAPGM", parms))) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new VideoRuntimeException("Errore generico in fase di verifica materia prima, verificare il log a sistema"); //$NON-NLS-1$
		}
		return parms[6].toString().trim().isEmpty();
	}

	/**
	 * Closes the current package, building one first when none is open and a quantity is given.
	 * With a quantity and normal setup, the package gains qty minus the job's recorded quantity
	 * and the job takes qty; e.g. package 200, job 40 and qty 70 give package 230 and job 70. With
	 * simple setup, a quantity is written only on reopen and replaces the package quantity. time
	 * adds milliseconds. reopen builds a fresh open package after closing.
	 */
	private ToolProdData innerCloseCurrentPackaging(ToolProdData toolData, BigDecimal qty, long time, Employee user, String barcode, boolean reopen, LocalDateTime closeTime, boolean unknownQuantity,
			EntityManager em) {
		ToolProdPackaging tpp = toolData.getCurrentPackage();
		if (tpp == null && qty != null) {
			tpp = buildPackage(toolData, closeTime, em);
		}
		if (qty != null && !toolData.isSimpleSetup()) {
			tpp.setQuantity(
					tpp.getQuantity().add(qty).subtract(Optional.ofNullable(toolData.getCurrentJob()).map(c -> c.getQuantity()).orElse(BigDecimal.ZERO)));
			if (toolData.getCurrentJob() != null) {
				toolData.getCurrentJob().setQuantity(qty);
			}
		}
		if (qty != null && toolData.isSimpleSetup() && reopen) {
			tpp.setQuantity(qty);
		}
		if (tpp != null) {
			// barcode must be non-null whenever a package is closed, because it is upper-cased and
			// trimmed here.
			tpp.setBarcodeId(barcode.toUpperCase().trim());
			tpp.setData(null);
			tpp.setOpen(false);
			tpp.setCloseDate(closeTime);
			tpp.setCloseUser(user);
			tpp.setTime(tpp.getTime() + time);
			// A closed package left at zero or null quantity is deleted, except with simple setup
			// and unknown quantity, where it is kept with quantity one.
			if (tpp.getQuantity() == null || tpp.getQuantity().compareTo(BigDecimal.ZERO) == 0) {
				if (toolData.isSimpleSetup() && unknownQuantity) {
					tpp.setQuantity(BigDecimal.ONE);
				} else {
					em.remove(tpp);
				}
			}
			toolData.setCurrentPackage(null);
		}
		if (reopen) {
			buildPackage(toolData, closeTime, em);
		}
		return toolData;
	}

	/**
	 * Closes the open package at now with the given counter reading and opens a new one at once.
	 * The reading is first reduced by the current job's scraps unless setup is simple. The package
	 * is credited with the time since the later of its build date and the job start.
	 */
	public ToolProdData closeCurrentPackaging(ToolProdData toolData, BigDecimal qty, String barcode, Employee user, LocalDateTime now, EntityManager em) {
		toolData = em.merge(toolData);
		em.refresh(toolData);
		if (!toolData.isSimpleSetup()) {
			qty = removeScraps(toolData, qty, em);
		}
		long time = computePackageCurrentTime(toolData, now);
		return innerCloseCurrentPackaging(toolData, qty, time, user, barcode, true, now, false, em);
	}

	/**
	 * Creates and persists a job that copies barcode, cycle, user, start date, tool and status
	 * from the record and becomes its current job. If the record is WORKING_KO, a first stop opens
	 * for its standing cause and start problem.
	 */
	private void startNewJob(ToolProdData toolData, EntityManager em) {
		ToolProdJob newJob = new ToolProdJob();
		em.persist(newJob);
		toolData.setCurrentJob(newJob);
		newJob.setBarcode(toolData.getBarcode());
		newJob.setCycle(toolData.getCycle());
		newJob.setMovUser(toolData.getMovUser());
		newJob.setStartDate(toolData.getMovDate());
		newJob.setTool(toolData.getTool());
		newJob.setStatus(toolData.getStatus());
		initStop(toolData, newJob, null, toolData.getStartProblem(), em);
	}

	/**
	 * Ends the current job at the movement date and detaches it, flagging it as last when endJob
	 * is set. Each scrap's shift quantities return to zero, so the scraps list must not be null.
	 * Only in PROD is output counted: the job quantity goes into the work quantity, and the
	 * package (built if missing) gains a positive quantity and the elapsed time.
	 */
	private void closeCurrentJob(ToolProdData toolData, BigDecimal quantity, LocalDateTime now, EntityManager em, boolean endJob) {
		toolData.getCurrentJob().setDueDate(toolData.getMovDate());
		if (endJob) {
			toolData.getCurrentJob().setEndJob(true);
		}
		toolData.getScraps().forEach(s -> {
			s.setShiftQuantity1(BigDecimal.ZERO);
			s.setShiftQuantity2(BigDecimal.ZERO);
			s.setShiftQuantity3(BigDecimal.ZERO);
		});
		if (toolData.getStatus() == ToolProdStatus.PROD) {
			ToolProdJob tpj = toolData.getCurrentJob();
			if (tpj.getQuantity() != null) {
				toolData.addWrkQuantity(tpj.getQuantity());
			}
			// Computed before buildPackage runs, because a package built now starts at now and
			// would cut the elapsed time to zero.
			long time = computePackageCurrentTime(toolData, now);
			if (toolData.getCurrentPackage() == null) {
				buildPackage(toolData, now, em);
			}
			if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) {
				toolData.getCurrentPackage().setQuantity(toolData.getCurrentPackage().getQuantity().add(quantity));
			}
			toolData.getCurrentPackage().setTime(time + toolData.getCurrentPackage().getTime());
		}
		toolData.setCurrentJob(null);
	}

	/**
	 * Gives the milliseconds from the later of package build date and job start up to now, using
	 * whichever date exists. Returns 0 with no open job or no date. Example: job from 08:00,
	 * package from 09:30 and now 10:00 give 1,800,000. The result is negative if now is earlier
	 * than the start.
	 */
	public long computePackageCurrentTime(ToolProdData toolData, LocalDateTime now) {
		if (toolData.getCurrentJob() == null) {
			return 0;
		}
		LocalDateTime packageStart = toolData.getCurrentPackage() != null ? toolData.getCurrentPackage().getBuildDate() : null;
		LocalDateTime jobStart = toolData.getCurrentJob() != null ? toolData.getCurrentJob().getStartDate() : null;
		if (packageStart != null && jobStart != null) {
			if (packageStart.compareTo(jobStart) > 0) {
				return packageStart.until(now, ChronoUnit.MILLIS);
			} else {
				return jobStart.until(now, ChronoUnit.MILLIS);
			}
		} else if (packageStart != null) {
			return packageStart.until(now, ChronoUnit.MILLIS);
		} else if (jobStart != null) {
			return jobStart.until(now, ChronoUnit.MILLIS);
		}
		return 0;
	}

	/**
	 * Creates, persists and attaches an open, empty package built at now for the record's cycle
	 * and tool; requires a cycle.
	 */
	private ToolProdPackaging buildPackage(ToolProdData toolData, LocalDateTime now, EntityManager em) {
		ToolProdPackaging packaging = new ToolProdPackaging();
		packaging.setCycleNumber(toolData.getCycle().getKey().getNumber());
		packaging.setCyclePrc(toolData.getCycle().getKey().getPrc());
		packaging.setCyclePrg(toolData.getCycle().getKey().getPrg());
		packaging.setCycleType(toolData.getCycle().getKey().getType());
		packaging.setCycleYear(toolData.getCycle().getKey().getYear());
		packaging.setData(toolData);
		packaging.setOpen(true);
		packaging.setQuantity(BigDecimal.ZERO);
		packaging.setToolCode(toolData.getTool().getCode());
		packaging.setBuildDate(now);
		packaging.setWarehouse(false);
		em.persist(packaging);
		toolData.setCurrentPackage(packaging);
		return packaging;
	}

	/**
	 * Updates the open job, which must exist. The current stop is closed at the movement date when
	 * the record is no longer WORKING_KO or when the stop's cause differs from the record's cause;
	 * replaced tools, note and end problem are attached to it. initStop then opens a stop if the
	 * record is WORKING_KO and none is open, so a cause change closes one stop and opens another.
	 */
	private void updateCurrentJob(ToolProdData toolData, BigDecimal quantity, Boolean unknownQty, List<ToolProdJobStopTool> replacedTools, String note, MachineProblemStart startProblem,
			MachineProblemEnd endProblem, EntityManager em) {
		if (toolData.getCurrentJob() == null) {
			throw new VideoRuntimeException("Condizione non valida, lavoro non trovato");
		}
		ToolProdJob job = toolData.getCurrentJob();
		if (!(toolData.getCondition() == ToolProdCondition.WORKING_KO) && job.getCurrentStop() != null
				|| job.getCurrentStop() != null && !job.getCurrentStop().getCause().equals(toolData.getStandingCause())) {
			ToolProdJobStop stop = em.merge(job.getCurrentStop());
			em.refresh(stop);
			if (replacedTools != null) {
				replacedTools.forEach(i -> {
					if (stop.getReplacedTools() == null) {
						stop.setReplacedTools(new ArrayList<>());
					}
					stop.getReplacedTools().add(i);
					i.setStop(stop);
				});
			}
			if (note != null) {
				stop.setNote(note);
			}
			if (endProblem != null) {
				stop.setEndProblem(endProblem);
			}
			stop.setDueDate(toolData.getMovDate());
			stop.setCurrentjob(null);
			job.setCurrentStop(null);
		}

		initStop(toolData, job, note, startProblem, em);
		// Zero is treated like null: a zero reading never overwrites the stored job quantity.
		if (quantity != null && quantity.compareTo(BigDecimal.ZERO) != 0) {
			job.setQuantity(quantity);
		}
		if (unknownQty != null) {
			job.setUnknownQty(unknownQty);
		}
	}

	/**
	 * Opens a stop only when the record is WORKING_KO and the job has none, links it both ways and
	 * appends it to the job's stops; repeated calls add no second stop.
	 */
	private void initStop(ToolProdData toolData, ToolProdJob job, String note, MachineProblemStart startProblem, EntityManager em) {
		if (toolData.getCondition() == ToolProdCondition.WORKING_KO && job.getCurrentStop() == null) {
			ToolProdJobStop stop = new ToolProdJobStop();
			em.persist(stop);
			stop.setCause(toolData.getStandingCause());
			stop.setJob(job);
			stop.setStartDate(toolData.getMovDate());
			job.setCurrentStop(stop);
			stop.setCurrentjob(job);
			if (job.getStops() == null) {
				job.setStops(new ArrayList<>());
			}
			job.getStops().add(stop);
			if (note != null) {
				stop.setNote(note);
			}
			if (startProblem != null) {
				stop.setStartProblem(startProblem);
			}
		}
	}

	/**
	 * Adds an empty scrap entry for the current cycle, which must be set, with all three
	 * quantities and shift quantities at zero. Drawing value and note come from the control quote,
	 * or default to zero and empty without one. The scraps list must not be null.
	 */
	public ToolProdData addNewScrap(ToolProdData toolData, AControlQuote quote, Employee loggedUser, EntityManager em) {
		toolData = em.merge(toolData);
		em.refresh(toolData);
		ToolProdScrap scrap = new ToolProdScrap();
		scrap.setBarcodeId(Optional.ofNullable(toolData.getBarcode()).map(b -> b.getId()).orElse(null));
		scrap.setCycleType(toolData.getCycle().getKey().getType());
		scrap.setCycleYear(toolData.getCycle().getKey().getYear());
		scrap.setCycleNumber(toolData.getCycle().getKey().getNumber());
		scrap.setCyclePrg(toolData.getCycle().getKey().getPrg());
		scrap.setCyclePrc(toolData.getCycle().getKey().getPrc());
		scrap.setData(toolData);
		scrap.setDetails(new ArrayList<>());
		scrap.setQuantity(BigDecimal.ZERO, 0);
		scrap.setQuantity(BigDecimal.ZERO, 1);
		scrap.setQuantity(BigDecimal.ZERO, 2);
		scrap.setShiftQuantity(BigDecimal.ZERO, 0);
		scrap.setShiftQuantity(BigDecimal.ZERO, 1);
		scrap.setShiftQuantity(BigDecimal.ZERO, 2);
		scrap.setControlQuote(quote);
		scrap.setBallunedDrawing(quote != null ? quote.getBallunedDrawing() : BigDecimal.ZERO);
		scrap.setQualityGate(toolData.isQualityGate());
		scrap.setNote(quote != null ? quote.getNote() : ""); //$NON-NLS-1$
		scrap.setToolCode(toolData.getTool().getCode());
		toolData.getScraps().add(scrap);
		em.persist(scrap);
		return toolData;
	}

	/**
	 * Records quantity pieces in slot scrapIdx as a detail of the scrap. If that slot has no
	 * external code yet, the builder for slot 0, 1 or 2 calls the program and stores the returned
	 * code. Any other index only adds the detail, and later detections on a coded slot make no
	 * call.
	 */
	public ToolProdScrap addScrapQty(ToolProdScrap scrap, int quantity, int scrapIdx, String note, Employee user, LocalDateTime now, boolean manual, String barcodeId, boolean qualityGate,
			EntityManager em, IDBManager dbService) {
		scrap = em.merge(scrap);
		em.refresh(scrap);
		ToolProdScrapDetail detail = new ToolProdScrapDetail();
		detail.setDetectionDate(now);
		detail.setMovUser(user);
		detail.setQuantity(new BigDecimal(quantity), scrapIdx);
		detail.setScrap(scrap);
		detail.setNote(note);
		detail.setBarcodeId(barcodeId);
		scrap.addDetail(detail);
		em.persist(detail);

		String bc = scrap.getBc(scrapIdx);

		if (bc == null || bc.isEmpty()) {
			Optional<AControlQuote> opt = Optional.ofNullable(scrap.getControlQuote());
			switch (scrapIdx) {
			case 0:
				buildSmaller(scrap, user, opt, manual, true, qualityGate, dbService);
				break;
			case 1:
				buildBigger(scrap, user, opt, manual, true, qualityGate, dbService);
				break;
			case 2:
				buildOther(scrap, user, opt, manual, true, qualityGate, dbService);
				break;
			}
		}
		return scrap;

	}

	/**
	 * Same as the five-argument overload with refresh, so the record is reloaded first.
	 */
	public ToolProdData scrapCleanup(ToolProdData data, Employee loggedUser, EntityManager em, IDBManager dbService) {
		return scrapCleanup(data, loggedUser, true, em, dbService);
	}

	/**
	 * Closes each scrap entry: for every non-zero slot it calls the program through the matching
	 * builder, then removes the entry from the list, clears its back reference and stamps clock
	 * time and user. manual follows simple setup. Pass refresh false when the caller already holds
	 * the managed instance with changes a reload would drop.
	 */
	public ToolProdData scrapCleanup(ToolProdData data, Employee loggedUser, boolean refresh, EntityManager em, IDBManager dbService) {
		if (refresh) {
			data = em.merge(data);
			em.refresh(data);
		}
		boolean manual = data.isSimpleSetup();
		for (Iterator<ToolProdScrap> i = data.getScraps().iterator(); i.hasNext();) {
			ToolProdScrap scrap = i.next();
			Optional<AControlQuote> opt = Optional.ofNullable(scrap.getControlQuote());
			if (scrap.getQuantity(0).compareTo(BigDecimal.ZERO) != 0) {
				buildSmaller(scrap, loggedUser, opt, manual, false, data.isQualityGate(), dbService);
			}
			if (scrap.getQuantity(1).compareTo(BigDecimal.ZERO) != 0) {
				buildBigger(scrap, loggedUser, opt, manual, false, data.isQualityGate(), dbService);
			}
			if (scrap.getQuantity(2).compareTo(BigDecimal.ZERO) != 0) {
				buildOther(scrap, loggedUser, opt, manual, false, data.isQualityGate(), dbService);
			}
			i.remove();
			scrap.setData(null);
			scrap.setCloseDate(LocalDateTime.now());
			scrap.setCloseUser(loggedUser);

		}
		return data;
	}

	private void buildOther(ToolProdScrap scrap, Employee loggedUser, Optional<AControlQuote> opt, boolean manual, boolean first, boolean qualityGate, IDBManager dbService) {
		// Takes the first non-empty note among the details, or empty when there is none.
		String note = scrap.getDetails().stream().filter(d -> d.getNote() != null && !d.getNote().isEmpty()).findFirst().map(d -> d.getNote()).orElse(""); //$NON-NLS-1$
		// Without a control quote, the direct-scrap code defaults to "0" for simple setup outside
		// a quality gate and to "5" otherwise. checkScrap type "3" accepts only "4" and "5". The
		// current slot-2 code is passed as the starting value of the output slot.
		String bc = buildScrap(scrap.getQuantity(2), "ALTRO " + buildScrapTex(scrap, opt, manual) + " " + note, scrap.getBarcodeId(), scrap.getCycleType(), scrap.getCycleYear(), scrap.getCycleNumber(), //$NON-NLS-1$
				scrap.getCyclePrg(), scrap.getCyclePrc(), scrap.getToolCode(), loggedUser.getCode(), checkScrap(opt.map(o -> o.getDirectScrap()).orElse((manual && !qualityGate ? "0" : "5")), "3"), //$NON-NLS-1$ //$NON-NLS-2$
				opt.map(o -> o.getPrg()).orElse(0), " ", scrap.getBc(2), qualityGate, dbService); //$NON-NLS-1$
		scrap.setBc(bc, 2);

	}

	/**
	 * Formats the drawing value, followed by a space and the quote's note when setup is simple and
	 * a quote exists.
	 */
	private String buildScrapTex(ToolProdScrap scrap, Optional<AControlQuote> opt, boolean manual) {
		if (manual && opt.isPresent()) {
			return numberFormat.format(scrap.getBallunedDrawing()) + " " + opt.get().getNote(); //$NON-NLS-1$
		}
		return numberFormat.format(scrap.getBallunedDrawing());
	}

	private void buildBigger(ToolProdScrap scrap, Employee loggedUser, Optional<AControlQuote> opt, boolean manual, boolean first, boolean qualityGate, IDBManager dbService) {
		// Slot 1 uses type "2", which accepts direct-scrap codes "2", "3" and "5", and suffix ">".
		String bc = buildScrap(scrap.getQuantity(1), "MAGGIORATO " + buildScrapTex(scrap, opt, manual), scrap.getBarcodeId(), scrap.getCycleType(), scrap.getCycleYear(), scrap.getCycleNumber(), //$NON-NLS-1$
				scrap.getCyclePrg(), scrap.getCyclePrc(), scrap.getToolCode(), loggedUser.getCode(), checkScrap(opt.map(o -> o.getDirectScrap()).orElse((manual && !qualityGate ? "0" : "5")), "2"), //$NON-NLS-1$ //$NON-NLS-2$
				opt.map(o -> o.getPrg()).orElse(0), ">", scrap.getBc(1), qualityGate, dbService); //$NON-NLS-1$
		scrap.setBc(bc, 1);

	}

	private void buildSmaller(ToolProdScrap scrap, Employee loggedUser, Optional<AControlQuote> opt, boolean manual, boolean first, boolean qualityGate, IDBManager dbService) {
		// Slot 0 uses type "1", which accepts direct-scrap codes "1", "3" and "5", and suffix "<".
		String bc = buildScrap(scrap.getQuantity(0), "MINORATO " + buildScrapTex(scrap, opt, manual), scrap.getBarcodeId(), scrap.getCycleType(), scrap.getCycleYear(), scrap.getCycleNumber(), //$NON-NLS-1$
				scrap.getCyclePrg(), scrap.getCyclePrc(), scrap.getToolCode(), loggedUser.getCode(), checkScrap(opt.map(o -> o.getDirectScrap()).orElse((manual && !qualityGate ? "0" : "5")), "1"), //$NON-NLS-1$ //$NON-NLS-2$
				opt.map(o -> o.getPrg()).orElse(0), "<", scrap.getBc(0), qualityGate, dbService); //$NON-NLS-1$
		scrap.setBc(bc, 0);
	}

	/**
	 * Tells whether a direct-scrap code applies to a slot type. Type "1" takes 1, 3, 5; type "2"
	 * takes 2, 3, 5; type "3" takes 4, 5. Any other pair, including an unknown type, is false.
	 */
	private boolean checkScrap(String directScrap, String type) {
		switch (type) {
		case "1": //$NON-NLS-1$
			switch (directScrap) {
			case "1": //$NON-NLS-1$
			case "3": //$NON-NLS-1$
			case "5": //$NON-NLS-1$
				return true;
			default:
				return false;
			}
		case "2": //$NON-NLS-1$
			switch (directScrap) {
			case "2": //$NON-NLS-1$
			case "3": //$NON-NLS-1$
			case "5": //$NON-NLS-1$
				return true;
			default:
				return false;
			}
		case "3": //$NON-NLS-1$
			switch (directScrap) {
			case "4":   //$NON-NLS-1$
			case "5":   //$NON-NLS-1$
				return true;
			default:
				return false;
			}
		default:
			return false;
		}

	}

	/**
	 * Builds the fourteen parameters for the scrap program and returns its code from slot 13. The
	 * cause is progr padded to two digits, e.g. 7 gives "07". Under a quality gate it is "QF" for
	 * 0 and otherwise "Q" plus progr, e.g. 12 gives "Q12", cut to "Q1" in slot 11. A failed call
	 * throws, and so does any text returned in the error slot.
	 */
	private String buildScrap(BigDecimal quantity, String description, String barcodeId, String type, int year, int num, int prg, int prc, String toolCode, long user, boolean directScrap, int progr,
			String suffix, String barcodeOut, boolean qualityGate, IDBManager dbService) {
		String cau = StringUtils.leftPad(Integer.toString(progr), 2, "0");
		if (qualityGate && progr == 0) {
			cau = "QF";
		} else if (qualityGate) {
			cau = "Q" + StringUtils.leftPad(Integer.toString(progr), 1, "0");
		}

		Object[] parms = new Object[14];
		parms[0] = quantity; // 00: PARM-QTA-SCRAP 9(3)
		parms[1] = StringUtils.substring(StringUtils.rightPad(description, 80, " "), 0, 80); // 01: PARM-CAUSALE X(80)
		parms[2] = StringUtils.rightPad(barcodeId != null ? barcodeId : "", 12, " "); // 02: PARM-BARC-OPE X(12)
		parms[3] = type; // 03: PARM-TYPE X(2)
		parms[4] = new BigDecimal(year); // 04: PARM-YEAR 9(4) ANNO FASE
		parms[5] = new BigDecimal(num); // 05: PARM-NUMER 9(6) NUMERO FASE
		parms[6] = new BigDecimal(prg); // 06: PARM-PRG 9(6) NUMBER FASE
		parms[7] = new BigDecimal(prc); // 07: PARM-PRC 9(6) NUMBER FASE
		parms[8] = StringUtils.rightPad(toolCode, 3, " "); // 08: PARM-CDCC X(3) COD.CENTRO DI COSTO
		parms[9] = new BigDecimal(user); // 09: PARM-MATL 9(9) COD: OPERATORE
		parms[10] = directScrap ? "1" : "0"; // 10: PARM-SCRAP-DIR X(1) 0/9=NO, 1-5=SI
		parms[11] = directScrap ? StringUtils.substring(cau, 0, 2) + suffix : "   "; // 11: PARM-CAU-SCRAP X(3) CAUSALE SCARTO DIRETTO (SE PARM-SCRAP-DIR=1)
		parms[12] = StringUtils.rightPad("", 80, " "); // 12: PARM-ERRORI X(80) OUTPUT
		parms[13] = StringUtils.rightPad(barcodeOut != null ? barcodeOut : "", 12, " "); // 13: PARM-BARC-SCA X(12) OUTPUT

		if (!dbService.call(DBType.DB2, new ProgramDefinition("XJGENSCAC", "SAGAPGM", parms))) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new VideoRuntimeException("Errore generico in fase di generazione scarti, verificare il log a sistema"); //$NON-NLS-1$
		}
		if (!parms[12].toString().trim().isEmpty()) {
			throw new VideoRuntimeException(MessageFormat.format("Errore in fase di generazione scarti {0}", parms[12])); //$NON-NLS-1$
		}
		return parms[13].toString();
	}

	/**
	 * Deletes each stop of the job and drops it from the job's list through the iterator, then
	 * deletes the job itself.
	 */
	public void delToolProdJob(ToolProdJob source, EntityManager em) {
		source = em.merge(source);
		em.refresh(source);
		for (Iterator<ToolProdJobStop> i = source.getStops().iterator(); i.hasNext();) {
			em.remove(i.next());
			i.remove();
		}
		em.remove(source);
	}

	/**
	 * Returns true with no open job, with blank maintenance days, or when today is not flagged.
	 * maintDay holds one character per weekday from Monday, with "1" marking a maintenance day;
	 * e.g. in "0010000" Wednesday has value 3, and substring 2..3 is "1".
	 */
	public boolean checkMaintenance(ToolProdData toolData, LocalDateTime now) {
		if (toolData.getCurrentJob() == null) {
			return true;
		}
		if (toolData.getTool().getMaintDay().trim().isEmpty()) {
			return true;
		}
		int dow = now.getDayOfWeek().getValue();
		if (dow <= toolData.getTool().getMaintDay().length() && toolData.getTool().getMaintDay().substring(dow - 1, dow).equals("1")) {
			boolean foundShift = false;
			// The maintenance start time is matched against shifts 4, 3, 2 and 1 in that order,
			// with each range inclusive. A job that began more than 15 minutes before the matched
			// shift's start gives true. Example: shift 06:00 to 14:00 and maintenance at 10:00: a
			// job from 05:40 gives true, one from 05:50 goes on to the final test.
			LocalTime time = toolData.getTool().getMaintStartTime();
			if (time.compareTo(toolData.getTool().getShift4StartTime()) >= 0 && time.compareTo(toolData.getTool().getShift4DueTime()) <= 0) {
				foundShift = true;
				if (toolData.getCurrentJob().getStartDate().toLocalTime().compareTo(toolData.getTool().getShift4StartTime().minus(15, ChronoUnit.MINUTES)) < 0) {
					return true;
				}
			} else if (time.compareTo(toolData.getTool().getShift3StartTime()) >= 0 && time.compareTo(toolData.getTool().getShift3DueTime()) <= 0) {
				foundShift = true;
				if (toolData.getCurrentJob().getStartDate().toLocalTime().compareTo(toolData.getTool().getShift3StartTime().minus(15, ChronoUnit.MINUTES)) < 0) {
					return true;
				}
			} else if (time.compareTo(toolData.getTool().getShift2StartTime()) >= 0 && time.compareTo(toolData.getTool().getShift2DueTime()) <= 0) {
				foundShift = true;
				if (toolData.getCurrentJob().getStartDate().toLocalTime().compareTo(toolData.getTool().getShift2StartTime().minus(15, ChronoUnit.MINUTES)) < 0) {
					return true;
				}
			} else if (time.compareTo(toolData.getTool().getShift1StartTime()) >= 0 && time.compareTo(toolData.getTool().getShift1DueTime()) <= 0) {
				foundShift = true;
				if (toolData.getCurrentJob().getStartDate().toLocalTime().compareTo(toolData.getTool().getShift1StartTime().minus(15, ChronoUnit.MINUTES)) < 0) {
					return true;
				}
			}
			if (!foundShift) {
				return true;
			}
			// Otherwise true only if the job's start time of day is at or after the maintenance
			// time and its date is today or later, each compared separately.
			return toolData.getCurrentJob().getStartDate().toLocalTime().compareTo(time) >= 0 && toolData.getCurrentJob().getStartDate().toLocalDate().compareTo(now.toLocalDate()) >= 0;
		} else {
			return true;
		}
	}

	/**
	 * Sends the cycle barcode, padded and cut to 15 characters, to the print program; a failed
	 * call throws.
	 */
	public void printWaiting(ToolProdData toolData, IDBManager dbService) {
		Object[] parms = new Object[1];
		parms[0] = StringUtils.substring(StringUtils.rightPad(toolData.getCycle().getBarcode(), 15, " "), 0, 15);
		if (!dbService.call(DBType.DB2, new ProgramDefinition("XJPRTATTC", "SAGAPGM", parms))) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new VideoRuntimeException("Errore generico in fase di stampa cartello attesa, verificare il log a sistema"); //$NON-NLS-1$
		}
	}

	/**
	 * Stamps the clock time rather than a passed-in now; end of production clears it again.
	 */
	public ToolProdData setMaterialRequestDate(ToolProdData toolData, EntityManager em) {
		toolData = em.merge(toolData);
		em.refresh(toolData);
		toolData.setLastMaterialRequest(LocalDateTime.now());
		return toolData;
	}

	/**
	 * Lists the tool's control-quote links, using the same query that end of production uses to
	 * delete them.
	 */
	public List<InstrumentControlQuote> getInstrumentCQTool(MachineTool tool, EntityManager em) {
		return em.createNamedQuery("instumentCQTool", InstrumentControlQuote.class).setParameter("tool", tool).getResultList();

	}

	/**
	 * Runs the quality-gate query or the plain one with the cycle barcode as positional parameter
	 * 1; returns true when at least one row comes back and the first row is not null.
	 */
	public boolean checkOtherBarcodes(ToolProdData toolData, EntityManager em) {
		Object o = null;
		if (toolData.isQualityGate()) {
			o = em.createNamedQuery("otherBarcodesQg").setParameter(1, toolData.getCycle().getBarcode()).getResultList();
		} else {
			o = em.createNamedQuery("otherBarcodes").setParameter(1, toolData.getCycle().getBarcode()).getResultList();
		}
		List<?> l = (List<?>) o;
		return !l.isEmpty() && l.get(0) != null;
	}

}
