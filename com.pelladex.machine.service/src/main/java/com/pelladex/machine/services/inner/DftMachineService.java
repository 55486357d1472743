/*
 * Implements the machine-side production service as an OSGi component. Each public call opens its
 * own short-lived entity manager from the injected database manager, runs queries or one
 * transaction, and closes the manager in a finally block. An operator must log on first. The
 * logged employee is kept in a field and handed to the data repository for every production
 * movement, and most write methods refuse to run without it. Scanned barcodes are resolved to a
 * cycle row, checked against the machine and passed to the repository, whose result is usually
 * stored along with a history snapshot. Standing causes and machine problem lists are cached in
 * fields after their first load.
 */
package com.pelladex.machine.services.inner;

import com.pelladex.common.db.IDBManager;
import com.pelladex.common.db.ProgramDefinition;
import com.pelladex.common.utils.DateHelper;
import com.pelladex.logistic.data.LogisticDataActivator;
import com.pelladex.logistic.data.model.AControlQuote;
import com.pelladex.logistic.data.model.BillOfMaterialRow;
import com.pelladex.logistic.data.model.ControlQuote;
import com.pelladex.logistic.data.model.ControlQuoteQG;
import com.pelladex.logistic.data.model.CustOrder;
import com.pelladex.logistic.data.model.CycleCNote;
import com.pelladex.logistic.data.model.CycleCPk;
import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.Drawing;
import com.pelladex.logistic.data.model.Employee;
import com.pelladex.logistic.data.model.EmployeeType;
import com.pelladex.logistic.data.model.Instrument;
import com.pelladex.logistic.data.model.InstrumentControlQuote;
import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.ItemBarcode;
import com.pelladex.logistic.data.model.ItemType;
import com.pelladex.logistic.data.model.MachineProblem;
import com.pelladex.logistic.data.model.MachineProblemEnd;
import com.pelladex.logistic.data.model.MachineProblemStart;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.MachineToolTool;
import com.pelladex.logistic.data.model.MachineToolToolLog;
import com.pelladex.logistic.data.model.StandingCause;
import com.pelladex.logistic.data.model.ToolProdCondition;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdDataHistory;
import com.pelladex.logistic.data.model.ToolProdDataSafety;
import com.pelladex.logistic.data.model.ToolProdDataSafetyType;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdJobStop;
import com.pelladex.logistic.data.model.ToolProdJobStopTool;
import com.pelladex.logistic.data.model.ToolProdPackaging;
import com.pelladex.logistic.data.model.ToolProdQualityResult;
import com.pelladex.logistic.data.model.ToolProdScrap;
import com.pelladex.logistic.data.model.ToolProdScrapDetail;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.logistic.data.model.trans.OrderMaterial;
import com.pelladex.machine.services.EventsConstants;
import com.pelladex.machine.services.ILogonListener;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.machine.services.LogonEvent;
import com.pelladex.machine.services.ProductionSheet;
import com.pelladex.machine.services.WarningException;
import com.pelladex.machine.services.preferences.MachinePreferences;
import com.pelladex.machine.services.repositories.DataRepository;
import com.pelladex.machine.services.repositories.IEntityMgrProvider;
import com.pelladex.videosupport.VideoRuntimeException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.mail.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as an IMachineService. The osgi.command scope and function properties also expose the
 * instance to the OSGi shell under the test scope.
 */
@Component(property = { "osgi.command.scope=test", "osgi.command.function=machineServiceMgr" }, service = {
		IMachineService.class })
public class DftMachineService implements IMachineService, IEntityMgrProvider {

	// Holds the machine preferences, including the tool codes that storeSafetyData and
	// getAllocatedInstruments iterate over.
	private final MachinePreferences preferences = new MachinePreferences();
	// Notified in registration order by fireLogonEvent and fireLogoffEvent.
	private final List<ILogonListener> logonListeners = new ArrayList<>();
	// Holds standing causes keyed by the manual flag and is filled lazily by getStandingCauses.
	// This class only ever puts into it, so once a list is loaded it stays for the life of the
	// instance.
	private Map<Boolean, List<StandingCause>> standingCauses = new ConcurrentHashMap<>();
	// Holds the machine problem lists returned by getMachineProblems for open and closed problems.
	// Each stays null until it is first requested and is then reused.
	private List<MachineProblemStart> problemsStart;
	private List<MachineProblemEnd> problemsEnd;

	// Built with this service as its entity manager provider. Every repository call made here
	// receives an entity manager that the calling method opened and later closes.
	private final DataRepository dataRepo = new DataRepository(this);

	// Injected by Declarative Services. Every entity manager, the stored program call and the
	// scheduler connection are obtained from it.
	@Reference
	IDBManager dbService;

	// Set only by a successful logon and cleared by logoff or deactivation. A null value means no
	// operator, and the production-movement methods reject calls in that state.
	private Employee loggedUser;

	@Activate
	protected void activateService() {
	}

	@Deactivate
	protected void deactivateService() {
		// Dropping the user on deactivation means a reactivated component starts logged off.
		loggedUser = null;
	}

	// Opens a new DB2 entity manager with the logistic data bundle's class loader, so the entity
	// classes resolve. Each caller owns the manager it gets and must release it through closeEm.
	public synchronized EntityManager getEm() {
		return dbService.getEntityManager(IDBManager.DBType.DB2, LogisticDataActivator.class.getClassLoader());
	}

	@Override
	public MachinePreferences getPreferences() {
		return preferences;
	}

	@Override
	public List<String> getToolCodes() {
		return getPreferences().getToolCodes();
	}

	@Override
	public synchronized <T> T getObject(Class<T> clazz, Object key) {
		EntityManager em = null;
		try {
			em = getEm();
			return em.find(clazz, key);
		} finally {
			closeEm(em);
		}
	}

	@Override
	/**
	 * 
	 * 
	 * @param user          codice della risorsa da loggare
	 * @param password      password della risorsa
	 * @param forcePassword se &egrave; true la password indicata viene impostata
	 *                      sulla risorsa prima del controllo
	 * @return false se la risorsa non ha una password impostata, true altrimenti
	 * @throws VideoRuntimeException se l'utente non &egrave; numerico o non
	 *                               esiste, oppure se l'utente non &egrave; in
	 *                               produzione o la password non &egrave; corretta
	 */
	public synchronized boolean logon(String user, String password, boolean forcePassword) {
		EntityManager em = null;

		try {
			// Parsing the code before opening an entity manager means a non-numeric code never
			// touches the database. The NumberFormatException becomes the "not valid" message
			// below.
			long id = Long.parseLong(user);

			em = getEm();

			// A transaction is opened only when the password is overwritten, so that the change to
			// the managed employee is flushed when it commits.
			if (forcePassword)
				em.getTransaction().begin();

			Employee emp = em.find(Employee.class, id);
			if (emp == null) {
				throw new VideoRuntimeException("Utente non trovato");
			}

			if (forcePassword)
				emp.setPassword(password);

			// A blank stored password returns false before any comparison, and loggedUser stays
			// unchanged. With forcePassword the new value has just been set, so forcing a blank
			// password also ends here, and the finally block rolls that change back.
			if (emp.getPassword().isBlank())
				return false;

			if (!emp.getPassword().equals(password)) {
				throw new VideoRuntimeException("Password errata");
			}

			// Only employee types N, V, A and S may log on. Type S is also the one isLoggedAdmin
			// checks.
			if (emp.getType() != EmployeeType.N && emp.getType() != EmployeeType.V && emp.getType() != EmployeeType.A
					&& emp.getType() != EmployeeType.S)
				throw new VideoRuntimeException("Operatore non abilitato alla produzione");

			this.loggedUser = emp;
			if (forcePassword)
				em.getTransaction().commit();
			// Listeners are fired after the commit, so they only hear about a user whose forced
			// password has already been saved.
			fireLogonEvent(new LogonEvent(loggedUser.getUserName()));
		} catch (NumberFormatException nfe) {
			// utente non valido
			throw new VideoRuntimeException(MessageFormat.format("Utente {0} non valido", user));
		} finally {
			// Rolls back any transaction still open after an exception or the blank-password
			// return. A rejected logon therefore never keeps a forced password.
			if (em != null && em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			closeEm(em);
		}
		return true;
	}

	@Override
	public void logoff() {
		// Listeners are told about a logoff only when someone was logged on. The field is cleared
		// in either case.
		if (loggedUser != null)
			fireLogoffEvent(new LogonEvent(loggedUser.getUserName()));

		this.loggedUser = null;
	}

	// Synchronized on the service, so listener callbacks run while holding the same monitor that
	// the synchronized database methods use.
	protected synchronized void fireLogonEvent(LogonEvent logonEvent) {
		this.logonListeners.forEach(l -> l.logon(logonEvent));
	}

	protected synchronized void fireLogoffEvent(LogonEvent logonEvent) {
		this.logonListeners.forEach(l -> l.logoff(logonEvent));
	}

	@Override
	public void addLogonListener(ILogonListener listener) {
		this.logonListeners.add(listener);
	}

	@Override
	public void removeLogonListener(ILogonListener listener) {
		this.logonListeners.remove(listener);
	}

	@Override
	public boolean isLoggedOn() {
		if (this.loggedUser != null)
			return true;

		return false;
	}

	@Override
	public boolean isLoggedAdmin() {
		if (this.loggedUser != null && this.loggedUser.getType() == EmployeeType.S)
			return true;

		return false;
	}

	@Override
	public String getUserName() {
		// Returns the employee's toString, not the user name sent to the listeners. Returns an
		// empty string when nobody is logged on.
		return this.loggedUser != null ? this.loggedUser.toString() : "";
	}

	@Override
	/**
	 * @throws VideoRuntimeException se il barcode &egrave; chiuso o non trovato, o
	 *                               non &egrave; possibile recuperare il ciclo
	 *                               associato
	 */
	public synchronized ToolProdData getProdData(String barcode, MachineTool tool, boolean manualTool) {
		EntityManager em = null;
		try {
			em = getEm();

			// The whole lookup runs in one transaction, so any changes the repository makes while
			// resolving the barcode are committed together. If the inner method commits early and
			// throws a WarningException, the transaction is no longer active and the finally block
			// skips the rollback.
			em.getTransaction().begin();
			ToolProdData tpd = getProdData(barcode, tool, em, manualTool, false);
			em.getTransaction().commit();
			return tpd;
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();
			closeEm(em);
		}
	}

	// Resolves a scanned code to a cycle row and validates it against the tool's current
	// production record before handing everything to the repository. A code accepted by isValidUDM
	// is looked up as an item barcode by its text after the first three characters. It must exist
	// and be open. Any other text is used directly as the short barcode for the cycle query.
	private ToolProdData getProdData(String barcode, MachineTool tool, EntityManager em, boolean manualTool,
			boolean changeLot) {
		// This is the tool's current production record. It may be null, and it is used both for
		// the cycle-change check and as the fallback cycle for the EN9100 check.
		ToolProdData tpd = dataRepo.getToolProdData(tool, em);

		String barcodeShort = null;
		ItemBarcode itembc = null;
		boolean next = false;
		if (ItemBarcode.isValidUDM(barcode)) {
			itembc = em.find(ItemBarcode.class, barcode.substring(3));
			if (itembc == null)
				throw new VideoRuntimeException(MessageFormat.format("Barcode inserito {0} inesistente", barcode));

			if (itembc.getBarcodeStatus() == ItemBarcode.BarcodeStatus.CLOSED)
				throw new VideoRuntimeException(MessageFormat.format("Barcode inserito {0} chiuso", barcode));

			// An item barcode with a blank BOL number is not linked to a cycle. It is moved to the
			// tool's default position, the caller's transaction is committed right here, and a
			// WarningException reports the relocation to the operator.
			if (itembc.getBolNo().isBlank()) {
				itembc.setPosition(tool.getDftPosition());
				em.getTransaction().commit();
				throw new WarningException(MessageFormat.format("Barcode inserito {0} ubicato alla macchina", barcode));
			}

			barcodeShort = itembc.getBolNo();

			// For manual tools the scanned barcode must be one of those allocated to the machine
			// position. Every allocated barcode must have a BOL number and must match the scanned
			// one in item code, quality gate flag and cycle task.
			if (manualTool) {
				List<ItemBarcode> bcs = getAllocatedBarcodes(tool, em);
				if (!bcs.contains(itembc))
					throw new VideoRuntimeException(
							MessageFormat.format("Barcode inserito {0} non allocato alla macchina", barcode));

				// These lookups are outside the try further down, so a BOL number with no cycle
				// row surfaces here as the persistence NoResultException itself, not as a
				// VideoRuntimeException.
				CycleCRow cycle = em.createNamedQuery("cyclecByBarcode", CycleCRow.class)
						.setParameter("barcode", itembc.getBolNo()).getSingleResult();
				for (ItemBarcode ibc : bcs) {
					if (ibc.getBolNo().isBlank()) {
						throw new VideoRuntimeException(MessageFormat
								.format("E'' presente un barcode {0} finiti, scaricarlo per continuare", ibc.getId()));
					}
					CycleCRow otherCycle = em.createNamedQuery("cyclecByBarcode", CycleCRow.class)
							.setParameter("barcode", ibc.getBolNo()).getSingleResult();

					// Tasks are compared through Optional with Objects.equals, so a null cycle or
					// task on one side matches only a null on the other side.
					if (!ibc.getItemCode().equals(itembc.getItemCode())
							|| ibc.isQualityGate() != itembc.isQualityGate() || !Objects.equals(
									Optional.ofNullable(cycle).map(c -> c.getTask()).orElse(null),
									Optional.ofNullable(otherCycle).map(c -> c.getTask()).orElse(null))) {
						throw new VideoRuntimeException(MessageFormat.format(
								"E'' presente un barcode {0} relativo ad altro ciclo, scaricarlo per continuare",
								ibc.getId()));
					}
				}
			}

			// For a non quality gate barcode, the cycle found by its BOL number is then replaced
			// by the row that its getBarcodeNext points to. A quality gate barcode keeps its own
			// row.
			next = !itembc.isQualityGate();
		} else {
			// Manual tools need the long item barcode, because the allocation and compatibility
			// checks above only apply to it.
			if (manualTool)
				throw new VideoRuntimeException("Occorre indicare un barcode lungo");

			barcodeShort = barcode;
		}

		CycleCRow cycle = null;

		if (barcodeShort != null) {
			try {
				cycle = em.createNamedQuery("cyclecByBarcode", CycleCRow.class).setParameter("barcode", barcodeShort)
						.getSingleResult();

				if (next)
					cycle = em.createNamedQuery("cyclecByBarcode", CycleCRow.class)
							.setParameter("barcode", cycle.getBarcodeNext()).getSingleResult();

				// A different cycle is refused while the record holds a cycle in a status other
				// than STOP or SET_UP. For example, a tool in PROD on one cycle cannot take a
				// barcode for another cycle until the current order is closed.
				if (tpd != null && !cycle.equals(tpd.getCycle()) && tpd.getCycle() != null && tpd.getStatus() != ToolProdStatus.STOP
						&& tpd.getStatus() != ToolProdStatus.SET_UP)
					throw new VideoRuntimeException("Se viene cambiato il ciclo è necessario chiudere l'ordine in corso");
			} catch (NoResultException nre) {
				// Only NoResultException is translated here. A NonUniqueResultException from
				// either query passes through unchanged.
				throw new VideoRuntimeException(MessageFormat.format("Non è stato trovato il ciclo {0}", barcodeShort));
			}
		}

		// Manual tools accept only quality gate barcodes or phases where isPhaseAus is true and
		// the account is null. The check above guarantees itembc is set whenever manualTool is
		// true.
		if (manualTool
				&& (cycle == null || (!(itembc.isQualityGate() || (cycle.isPhaseAus() && cycle.getAccount() == null)))))
			throw new VideoRuntimeException("E' solo possibile utilizzare fasi di controllo interne o quality gate");

		// The EN9100 check uses the cycle just resolved, and falls back to the record's existing
		// cycle when none was resolved.
		CycleCRow c = cycle != null ? cycle : tpd != null ? tpd.getCycle() : null;

		// Items whose type is flagged EN9100 must be produced on the tool that the cycle names. A
		// cycle without a tool passes, and so does an item type code that is not found.
		if (c != null && !c.getProduct().getItemTypeCode().isBlank()) {
			ItemType type = em.find(ItemType.class, c.getProduct().getItemTypeCode());
			if (type != null && type.isEn9100() && c.getTool() != null && !c.getTool().equals(tool)) {
				throw new VideoRuntimeException(MessageFormat.format(
						"Macchina presente a ciclo {0} difforme per particolare EN9100", c.getTool().getCode()));
			}
		}

		// The repository receives the original record, which may be null, together with the
		// resolved cycle and item barcode, and returns the updated record.
		return dataRepo.updateToolProdData(tpd, tool, cycle, itembc, em);
	}

	@Override
	public synchronized CycleCRow getCycle(String barcode) {
		EntityManager em = null;
		try {
			em = getEm();

			String barcodeShort = null;
			ItemBarcode itembc = null;
			boolean next = false;
			if (ItemBarcode.isValidUDM(barcode)) {
				itembc = em.find(ItemBarcode.class, barcode.substring(3));
				if (itembc == null)
					throw new VideoRuntimeException(MessageFormat.format("Barcode inserito {0} inesistente", barcode));

				if (itembc.getBarcodeStatus() == ItemBarcode.BarcodeStatus.CLOSED)
					throw new VideoRuntimeException(MessageFormat.format("Barcode inserito {0} chiuso", barcode));

				barcodeShort = itembc.getBolNo();

				next = !itembc.isQualityGate();
			} else {
				barcodeShort = barcode;
			}

			CycleCRow cycle = null;

			if (barcodeShort != null) {
				try {
					cycle = em.createNamedQuery("cyclecByBarcode", CycleCRow.class)
							.setParameter("barcode", barcodeShort).getSingleResult();

					if (next)
						cycle = em.createNamedQuery("cyclecByBarcode", CycleCRow.class)
								.setParameter("barcode", cycle.getBarcodeNext()).getSingleResult();
				} catch (NoResultException nre) {
					throw new VideoRuntimeException(
							MessageFormat.format("Non è stato trovato il ciclo {0}", barcodeShort));
				}
			}

			return cycle;
		} finally {
			closeEm(em);
		}
	}

	// Closes the manager without reporting problems: any exception from close is swallowed.
	// Setting the parameter to null clears only this local copy, so the caller's variable still
	// refers to the closed manager.
	public synchronized void closeEm(EntityManager em) {
		if (em != null)
			try {
				em.close();
			} catch (Exception e1) {
			} finally {
				em = null;
			}
	}

	@Override
	public ToolProdData moveProdData(ToolProdData toolData, ToolProdStatus status, LocalDateTime now) {
		EntityManager em = null;
		try {
			if (this.loggedUser == null)
				throw new VideoRuntimeException("Occorre effettuare il logon per continuare");

			em = getEm();

			em.getTransaction().begin();

			final ToolProdData tpd = dataRepo.moveProdData(toolData, status, loggedUser, now, false,
					checkNoInstr(em, toolData), em);
			em.persist(new ToolProdDataHistory(tpd));

			em.getTransaction().commit();
			return tpd;
		} finally {
			// The rollback sits in its own try, so a failure while rolling back is swallowed and
			// closeEm still runs.
			try {
				if (em != null && em.getTransaction().isActive())
					em.getTransaction().rollback();
			} catch (Exception e) {
			} finally {
				closeEm(em);
			}
		}
	}

	@Override
	public ToolProdData moveProdData(ToolProdData toolData, ToolProdCondition condition, StandingCause cause,
			BigDecimal quantity, Boolean unknownQty, BigDecimal time, String barcode,
			List<ToolProdJobStopTool> replacedTools, String note, boolean forceSetup, boolean addMaintenance,
			LocalDateTime now, MachineProblemStart startProblem, MachineProblemEnd endProblem, String newBarcode) {
		EntityManager em = null;
		try {
			if (this.loggedUser == null)
				throw new VideoRuntimeException("Occorre effettuare il logon per continuare");

			em = getEm();

			em.getTransaction().begin();

			// The outgoing cycle's SPC value is read before the repository changes the record, so
			// that it can be carried over to the new cycle below.
			String spc = toolData.getCycle() != null ? toolData.getCycle().getSpc() : null;
			// The final argument is true only when no new barcode follows in this same call.
			ToolProdData tpd = dataRepo.moveProdData(toolData, condition, cause, quantity, unknownQty, time, barcode,
					loggedUser, replacedTools, note, forceSetup, addMaintenance, getStandingCauses(toolData.getTool().isManual()), now,
					startProblem, endProblem, em, getDbService(), newBarcode == null);
			em.persist(new ToolProdDataHistory(tpd));

			if (newBarcode != null) {
				// The original record's isSimpleSetup decides whether the new barcode is checked
				// with the manual-tool rules. If the barcode has a blank BOL number, the inner
				// method commits both the first move and the relocation before throwing.
				tpd = getProdData(newBarcode, tpd.getTool(), em, toolData.isSimpleSetup(), true);
				tpd = dataRepo.moveProdData(tpd, ToolProdStatus.SET_UP, loggedUser, now, true, checkNoInstr(em, tpd),
						em);

				// The old SPC is copied only when the new cycle has none. For example, an old
				// value "A" with a new null or empty value gives "A", while a non-empty new value
				// is kept.
				if (spc != null && tpd.getCycle() != null && (tpd.getCycle().getSpc() == null || tpd.getCycle().getSpc().isEmpty()))
					tpd.getCycle().setSpc(spc);

				em.persist(new ToolProdDataHistory(tpd));
			}

			em.getTransaction().commit();
			return tpd;
		} finally {
			try {
				if (em != null && em.getTransaction().isActive())
					em.getTransaction().rollback();
			} catch (Exception e) {
			} finally {
				closeEm(em);
			}
		}
	}

	// Returns false when the cycle has no control quotes for its version. Otherwise it returns
	// true only if every quote with an instrument family whose measure type is not "3" has a
	// matching instrument control quote on the tool. For example, two such quotes with only one
	// covered by the tool gives false. The record must have a cycle.
	private boolean checkNoInstr(EntityManager em, ToolProdData tpd) {
		// The version from the cycle row or its order, at index 1, takes precedence. The item
		// version at index 0 is used only when index 1 is blank.
		String[] version = getVersion(em, tpd.getCycle().getProduct(), tpd.getCycle());
		List<? extends AControlQuote> quotes = getControlQuotes(em, tpd.getCycle(), tpd.isQualityGate(),
				version[1].isBlank() ? version[0] : version[1]);

		if (quotes.isEmpty())
			return false;

		List<InstrumentControlQuote> icq = dataRepo.getInstrumentCQTool(tpd.getTool(), em);

		boolean missingInstr = quotes.stream().filter(c -> c.getInstrFamily() != null)
				.filter(c -> !"3".equals(c.getInstrFamily().getMeasureType())).filter(c -> {
					for (InstrumentControlQuote i : icq)
						if (i.getControlQuote() != null && i.getControlQuote().equals(c))
							return false;
					return true;
				}).count() > 0;

		return !missingInstr;
	}

	@Override
	public List<StandingCause> getStandingCauses(boolean manual) {
		if (standingCauses.get(manual) != null)
			return standingCauses.get(manual);

		synchronized (this) {
			EntityManager em = null;
			try {
				em = getEm();

				List<StandingCause> fetched = null;
				standingCauses.put(manual,
						fetched = em
								.createNamedQuery(manual ? "standingCauseMan" : "standingCause", StandingCause.class)
								.getResultList());
				return fetched;
			} finally {
				closeEm(em);
			}
		}
	}

	@Override
	public List<? extends AControlQuote> getControlQuotes(CycleCRow cycle, boolean qualityGate) {
		EntityManager em = null;
		try {
			em = getEm();

			String[] version = getVersion(em, cycle.getProduct(), cycle);
			return getControlQuotes(em, cycle, qualityGate, version[1].isBlank() ? version[0] : version[1]);
		} finally {
			closeEm(em);
		}
	}

	// Quality gate quotes and normal control quotes come from different entities and named
	// queries. Both are filtered by product, task and version.
	private List<? extends AControlQuote> getControlQuotes(EntityManager em, CycleCRow cycle, boolean qualityGate,
			String version) {
		if (qualityGate)
			return em.createNamedQuery("controlPhaseQG", ControlQuoteQG.class).setParameter("item", cycle.getProduct())
					.setParameter("task", cycle.getTask()).setParameter("version", version).getResultList();
		else
			return em.createNamedQuery("controlPhase", ControlQuote.class).setParameter("item", cycle.getProduct())
					.setParameter("task", cycle.getTask()).setParameter("version", version).getResultList();
	}

	@Override
	public ToolProdData addNewScrap(ToolProdData toolData, AControlQuote quote) {
		EntityManager em = null;
		try {
			// Both checks run before any entity manager is opened. A logged user is required, and
			// so is a record in PROD or SET_UP.
			if (this.loggedUser == null)
				throw new VideoRuntimeException("Occorre effettuare il logon per continuare");

			if (toolData.getStatus() != ToolProdStatus.PROD && toolData.getStatus() != ToolProdStatus.SET_UP)
				throw new VideoRuntimeException(
						"E' possibile creare nuovi tipi di scarto solamente durante la produzione");

			em = getEm();

			em.getTransaction().begin();

			final ToolProdData tpd = dataRepo.addNewScrap(toolData, quote, loggedUser, em);

			em.getTransaction().commit();
			return tpd;
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();

			closeEm(em);
		}
	}

	@Override
	public ToolProdScrap addScrapQty(ToolProdScrap scrap, int quantity, String note, int scrapIdx, LocalDateTime now,
			boolean manual, String barcodeId, boolean qualityGate) {
		EntityManager em = null;
		try {
			if (this.loggedUser == null)
				throw new VideoRuntimeException("Occorre effettuare il logon per continuare");

			if (scrap.getData().getStatus() != ToolProdStatus.PROD && scrap.getData().getStatus() != ToolProdStatus.SET_UP)
				throw new VideoRuntimeException(
						"E' possibile creare nuovi tipi di scarto solamente durante la produzione");

			// Zero is refused. A removal may not take the count at scrapIdx below zero: with 3
			// present, -5 fails and -3 leaves 0.
			if (quantity == 0)
				throw new VideoRuntimeException("Indicare la quantità di scarto");

			if (quantity < 0 && (scrap.getQuantity(scrapIdx).intValue() + quantity < 0))
				throw new VideoRuntimeException(
						"La quantità da rimuovere indicata è inferiore al numero totale di scarti presenti");

			em = getEm();

			em.getTransaction().begin();

			final ToolProdScrap d = dataRepo.addScrapQty(scrap, quantity, scrapIdx, note, loggedUser, now, manual, barcodeId, qualityGate, em, getDbService());

			em.getTransaction().commit();
			return d;
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();

			closeEm(em);
		}
	}

	@Override
	public ToolProdData scrapCleanup(ToolProdData toolData) {
		EntityManager em = null;
		try {
			if (this.loggedUser == null)
				throw new VideoRuntimeException("Occorre effettuare il logon per continuare");

			em = getEm();

			em.getTransaction().begin();

			final ToolProdData d = dataRepo.scrapCleanup(toolData, loggedUser, em, getDbService());

			em.getTransaction().commit();
			return d;
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();

			closeEm(em);
		}
	}

	public IDBManager getDbService() {
		return dbService;
	}

	@Override
	public List<MachineToolTool> getMachineToolTools(MachineTool tool, CycleCRow cycle) {
		EntityManager em = null;
		try {
			em = getEm();

			return em.createNamedQuery("toolMList", MachineToolTool.class)
					.setParameter("item", cycle.getProduct().getCode()).setParameter("task", cycle.getTask().getCode())
					.setParameter("machineTool", tool.getCode()).getResultList();
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<MachineToolToolLog> getMachineToolToolsLog(MachineTool tool, CycleCRow cycle) {
		EntityManager em = null;
		try {
			em = getEm();

			return em.createNamedQuery("toolLogMList", MachineToolToolLog.class)
					.setParameter("item", cycle.getProduct().getCode()).setParameter("task", cycle.getTask().getCode())
					.setParameter("machineTool", tool.getCode()).getResultList();
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<ItemBarcode>[] getAllocatedMaterials(MachineTool tool) {
		if (tool.getDftPosition() != null && !tool.getDftPosition().isEmpty()) {
			// A raw List array is used because Java cannot create arrays of a generic type.
			List allocated[] = new List[2];

			EntityManager em = null;
			try {
				em = getEm();
				allocated[0] = em.createNamedQuery("allocatedBarcodes", ItemBarcode.class)
						.setParameter("position", tool.getDftPosition()).getResultList();
				if (!tool.getDftPositionStock().isEmpty())
					allocated[1] = em.createNamedQuery("allocatedBarcodes", ItemBarcode.class)
							.setParameter("position", tool.getDftPositionStock()).getResultList();

				return allocated;
			} finally {
				closeEm(em);
			}
		}

		return null;
	}

	@Override
	public ToolProdData closeCurrentPackaging(ToolProdData toolData, BigDecimal quantity, String barcode,
			LocalDateTime now) {
		EntityManager em = null;
		try {
			if (this.loggedUser == null)
				throw new VideoRuntimeException("Occorre effettuare il logon per continuare");

			em = getEm();

			em.getTransaction().begin();

			final ToolProdData tpd = dataRepo.closeCurrentPackaging(toolData, quantity, barcode, loggedUser, now, em);
			em.persist(new ToolProdDataHistory(tpd));

			em.getTransaction().commit();
			return tpd;
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();

			closeEm(em);
		}
	}

	@Override
	public long computePackageCurrentTime(ToolProdData toolData, LocalDateTime now) {
		return dataRepo.computePackageCurrentTime(toolData, now);
	}

	@Override
	public ProductionSheet getProductionSheet(ToolProdData toolData) {
		return getProductionSheet(toolData.getTool(), toolData.getCycle(), LocalDateTime.now());

	}

	@Override
	public ProductionSheet getProductionSheet(ToolProdJob toolJob, LocalDateTime date) {
		return getProductionSheet(toolJob.getTool(), toolJob.getCycle(), date);
	}

	// Builds one sheet from the jobs that prvToolJob returns for the tool, cycle and date. It
	// returns null when there are none. Quantities are summed from PROD jobs that have a quantity,
	// the first job becomes the sheet's job, and scraps and packages are then loaded in backward
	// mode.
	private ProductionSheet getProductionSheet(MachineTool tool, CycleCRow cycle, LocalDateTime startDate) {
		EntityManager em = null;
		ProductionSheet ps = new ProductionSheet();
		try {
			em = getEm();

			try {
				List<ToolProdJob> jobs = em.createNamedQuery("prvToolJob", ToolProdJob.class).setParameter("tool", tool)
						.setParameter("cycle", cycle).setParameter("startDate", startDate).getResultList();

				if (jobs.isEmpty())
					return null;

				jobs.stream().filter(m -> m.getStatus() == ToolProdStatus.PROD && m.getQuantity() != null)
						.map(m -> m.getQuantity()).forEach(ps::addQty);

				ps.setJob(jobs.get(0));
			} catch (NoResultException nre) {
				return null;
			}

			loadProdSheetDtl(ps, cycle, tool, em, startDate, true);

			return ps;
		} finally {
			closeEm(em);
		}
	}

	// Scraps always cover the job's start date to its due date, or to now while the job is open.
	// Packages use the same window unless prvEnd is given. In backward mode the window ends one
	// millisecond before prvEnd. In forward mode it starts one millisecond after prvEnd, so a
	// prvEnd of 10:00:00.000 gives a start of 10:00:00.001.
	private void loadProdSheetDtl(ProductionSheet ps, CycleCRow cycle, MachineTool tool, EntityManager em,
			LocalDateTime prvEnd, boolean backward) {
		ps.setScraps(
				em.createNamedQuery("scrapsDetail", ToolProdScrapDetail.class)
						.setParameter("tool", tool.getCode())
						.setParameter("fromDate", ps.getJob().getStartDate())
						.setParameter("toDate",
								ps.getJob().getDueDate() == null ? LocalDateTime.now() : ps.getJob().getDueDate())
						.setParameter("cycletype", cycle.getKey().getType())
						.setParameter("cycleyear", cycle.getKey().getYear())
						.setParameter("cyclenumber", cycle.getKey().getNumber())
						.setParameter("cycleprg", cycle.getKey().getPrg())
						.setParameter("cycleprc", cycle.getKey().getPrc()).getResultList());
		ps.setPackages(em.createNamedQuery("loadShiftPackages", ToolProdPackaging.class)
				.setParameter("tool", tool.getCode())
				.setParameter("fromDate", prvEnd != null && !backward ? prvEnd.plus(1, ChronoUnit.MILLIS) : ps.getJob().getStartDate())
				.setParameter("toDate",
						prvEnd != null && backward ? prvEnd.minus(1, ChronoUnit.MILLIS)
								: ps.getJob().getDueDate() == null ? LocalDateTime.now() : ps.getJob().getDueDate())
				.setParameter("cycletype", cycle.getKey().getType())
				.setParameter("cycleyear", cycle.getKey().getYear())
				.setParameter("cyclenumber", cycle.getKey().getNumber()).setParameter("cycleprg", cycle.getKey().getPrg())
				.setParameter("cycleprc", cycle.getKey().getPrc()).getResultList());
	}

	@Override
	public List<MachineToolTool> getToolsList(ToolProdData toolData) {
		EntityManager em = null;
		try {
			em = getEm();
			return em.createNamedQuery("toolMList", MachineToolTool.class)
					.setParameter("item", toolData.getCycle().getProduct().getCode())
					.setParameter("task", toolData.getCycle().getTask().getCode())
					.setParameter("machineTool", toolData.getTool().getCode()).getResultStream()
					.filter(t -> t.getTool() != null).collect(Collectors.toList());
		} finally {
			closeEm(em);
		}

	}

	@Override
	public List<Instrument> getAllocatedInstruments(String dftPos) {
		EntityManager em = null;
		try {
			em = getEm();
			return em.createNamedQuery("getProdInstruments", Instrument.class).setParameter("position", dftPos)
					.getResultList();
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<ProductionSheet> getProductionSheets(ToolProdJob source) {
		return getProductionSheets(source.getTool(), source.getCycle());
	}

	// Builds one sheet per job from allToolJob, in query order, each with a running total of PROD
	// quantities. Closed scraps are grouped by close date and then given to the sheets whose time
	// window contains their close time.
	private List<ProductionSheet> getProductionSheets(MachineTool tool, CycleCRow cycle) {
		EntityManager em = null;
		List<ProductionSheet> sheets = new ArrayList<>();
		BigDecimal qty = BigDecimal.ZERO;
		try {
			em = getEm();

			Map<LocalDate, List<Scrap>> scrapsByDate = new HashMap<>();

			for (ToolProdScrap scrap : em.createNamedQuery("loadShiftScraps", ToolProdScrap.class)
					.setParameter("tool", tool.getCode()).setParameter("cycletype", cycle.getKey().getType())
					.setParameter("cycleyear", cycle.getKey().getYear())
					.setParameter("cyclenumber", cycle.getKey().getNumber())
					.setParameter("cycleprg", cycle.getKey().getPrg()).setParameter("cycleprc", cycle.getKey().getPrc())
					.getResultList()) {
				LocalDate d = scrap.getCloseDate().toLocalDate();
				scrapsByDate.computeIfAbsent(d, a -> new ArrayList<>()).add(new Scrap(scrap.getCloseDate(), scrap));
			}

			LocalDateTime due = null;

			for (ToolProdJob pj : em.createNamedQuery("allToolJob", ToolProdJob.class).setParameter("tool", tool)
					.setParameter("cycle", cycle).getResultList()) {
				ProductionSheet ps = new ProductionSheet();
				sheets.add(ps);

				ps.setJob(pj);
				// The total is cumulative. For example, jobs of 5 in PROD, 3 in SET_UP and 4 in
				// PROD give sheet quantities 5, 5 and 9.
				ps.setQty(qty = qty.add(
						pj.getStatus() == ToolProdStatus.PROD && pj.getQuantity() != null ? pj.getQuantity()
								: BigDecimal.ZERO));

				// Packages are loaded in forward mode from the previous job's due date. For the
				// first job, or after a job with no due date, due is null and the job's own start
				// date is used.
				loadProdSheetDtl(ps, cycle, tool, em, due, false);

				due = ps.getJob().getDueDate();

				if (scrapsByDate.containsKey(ps.getJob().getStartDate().toLocalDate())) {
					List<Scrap> scr = scrapsByDate.get(ps.getJob().getStartDate().toLocalDate());

					List<ToolProdScrap> tps = new ArrayList<>();
					// Each scrap from the job's start day that falls between its start and due
					// times, or any time after the start when the job is open, goes to this sheet.
					// The iterator removes it so no later sheet takes it as well.
					for (Iterator<Scrap> it = scr.iterator(); it.hasNext();) {
						Scrap s = it.next();
						if (s.cleanTime.compareTo(ps.getJob().getStartDate()) >= 0 && (ps.getJob().getDueDate() == null
								|| s.cleanTime.compareTo(ps.getJob().getDueDate()) <= 0)) {
							tps.add(s.scrap);
							it.remove();
						}
					}

					if (!tps.isEmpty())
						ps.setClosedScraps(tps);
				}
			}

			// Scraps left over on a day go to the last sheet that started that day. Days with no
			// such sheet are dropped.
			for (LocalDate ld : scrapsByDate.keySet()) {
				if (scrapsByDate.get(ld).isEmpty())
					continue;

				List<ProductionSheet> sameDaySheets = sheets.stream()
						.filter(p -> p.getJob().getStartDate().toLocalDate().compareTo(ld) == 0)
						.collect(Collectors.toList());
				if (sameDaySheets.isEmpty())
					continue;

				ProductionSheet ps = sameDaySheets.get(sameDaySheets.size() - 1);
				if (ps.getClosedScraps() == null)
					ps.setClosedScraps(scrapsByDate.get(ld).stream().map(s -> s.scrap).collect(Collectors.toList()));
				else
					ps.getClosedScraps().addAll(scrapsByDate.get(ld).stream().map(s -> s.scrap).collect(Collectors.toList()));
			}

			return sheets;
		} finally {
			closeEm(em);
		}
	}

	// Pairs a closed scrap with its close time, which is the value matched against each job's time
	// window.
	class Scrap {
		private LocalDateTime cleanTime;
		private ToolProdScrap scrap;

		public Scrap(LocalDateTime time, ToolProdScrap scrap) {
			this.cleanTime = time;
			this.scrap = scrap;
		}
	}

	@Override
	public void delToolProdJob(ToolProdJob source, IEventBroker broker) {
		EntityManager em = null;
		try {
			em = getEm();
			em.getTransaction().begin();
			dataRepo.delToolProdJob(source, em);
			em.getTransaction().commit();
			broker.send(EventsConstants.TOPIC_PRODJOB_DELETED, source);
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();
			closeEm(em);
		}
	}

	@Override
	public boolean checkMaintenance(ToolProdData toolData, LocalDateTime now) {
		return dataRepo.checkMaintenance(toolData, now);
	}

	@Override
	public BigDecimal computeCurrentPackagingQty(ToolProdData toolData) {
		if (toolData.getCurrentJob() == null)
			return BigDecimal.ZERO;

		long time = toolData.getCurrentJob().getStartDate().until(LocalDateTime.now(), ChronoUnit.MILLIS);

		time = time - toolData.getCurrentJob().getStops().stream().filter(s -> s.getDueDate() != null)
				.map(s -> s.getStartDate().until(s.getDueDate(), ChronoUnit.MILLIS)).reduce(0L, (a, b) -> a + b);

		// The ongoing stop is measured up to the job's due date when one is set, and up to now
		// otherwise.
		if (toolData.getCurrentJob().getCurrentStop() != null)
			time -= toolData.getCurrentJob().getCurrentStop().getStartDate().until(
					toolData.getCurrentJob().getDueDate() != null ? toolData.getCurrentJob().getDueDate()
							: LocalDateTime.now(),
					ChronoUnit.MILLIS);

		// Stops that add up to more than the elapsed time would give a negative value, so the
		// result is zero in that case.
		if (time < 0L)
			return BigDecimal.ZERO;

		// A zero unit time is an error for a normal setup, but for a simple setup it just yields
		// zero pieces.
		if (toolData.getCycle().getProdTime().compareTo(BigDecimal.ZERO) == 0 && !toolData.isSimpleSetup())
			throw new VideoRuntimeException("Manca il tempo unitario a ciclo");

		else if (toolData.getCycle().getProdTime().compareTo(BigDecimal.ZERO) == 0)
			return BigDecimal.ZERO;

		// Dividing by 1000 drops the milliseconds. The quotient keeps the dividend's scale of 0,
		// so it is already rounded half-even to whole pieces: 481 / 2.5 gives 192.
		return new BigDecimal(Long.toString(time / 1000l)).divide(toolData.getCycle().getProdTime(),
				RoundingMode.HALF_EVEN).setScale(0, RoundingMode.HALF_EVEN);
	}

	@Override
	public List<ToolProdPackaging> getMachinePackages(MachineTool tool) {
		EntityManager em = null;
		try {
			em = getEm();
			return em.createNamedQuery("loadMachinePackages", ToolProdPackaging.class).setParameter("tool", tool.getCode())
					.getResultList();
		} finally {
			closeEm(em);
		}
	}

	@Override
	public void printWaiting(ToolProdData toolData) {
		dataRepo.printWaiting(toolData, getDbService());
	}

	@Override
	public List<ToolProdScrap> getProductionScraps(ToolProdJob source) {
		EntityManager em = null;
		try {
			em = getEm();
			return em.createNamedQuery("loadScraps", ToolProdScrap.class).setParameter("tool", source.getTool().getCode())
					.setParameter("cycletype", source.getCycle().getKey().getType())
					.setParameter("cycleyear", source.getCycle().getKey().getYear())
					.setParameter("cyclenumber", source.getCycle().getKey().getNumber())
					.setParameter("cycleprg", source.getCycle().getKey().getPrg())
					.setParameter("cycleprc", source.getCycle().getKey().getPrc()).getResultList();
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<ToolProdJobStop> getProductionProblems(ToolProdJob source) {
		EntityManager em = null;
		try {
			em = getEm();
			return em.createNamedQuery("loadProblems", ToolProdJobStop.class).setParameter("tool", source.getTool())
					.setParameter("cycletype", source.getCycle().getKey().getType())
					.setParameter("cycleyear", source.getCycle().getKey().getYear())
					.setParameter("cyclenumber", source.getCycle().getKey().getNumber())
					.setParameter("cycleprg", source.getCycle().getKey().getPrg())
					.setParameter("cycleprc", source.getCycle().getKey().getPrc()).getResultList();
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<OrderMaterial> getOrderMaterials(CycleCRow cycle) {
		EntityManager em = getEm();
		try {
			List<OrderMaterial> orderMaterials = em.createNamedQuery("OrderMaterial", OrderMaterial.class)
					.setParameter("type", cycle.getKey().getType())
					.setParameter("year", DateHelper.toSystemYear(cycle.getKey().getYear()))
					.setParameter("num", cycle.getKey().getNumber()).getResultList();
			List<OrderMaterial> outMaterial = new ArrayList<>();

			BigDecimal phaseOrdered = null;
			for (OrderMaterial om : orderMaterials) {
				if (om.getPrg() <= cycle.getKey().getPrg()) {
					if (om.getRowtype() < 4)
						phaseOrdered = om.getOrdered();
				} else {
					if (om.getRowtype() < 4)
						break;

					// A material row with zero quantity gets its ordered amount divided by the
					// phase's ordered amount, to six decimals. For example, 30 ordered with a
					// phase of 12 gives 2.500000. Rows with no phase, or a phase of zero, keep
					// their zero.
					if (om.getQuantity().compareTo(BigDecimal.ZERO) == 0 && phaseOrdered != null
							&& phaseOrdered.compareTo(BigDecimal.ZERO) != 0)
						om.setQuantity(om.getOrdered().divide(phaseOrdered, 6, RoundingMode.HALF_EVEN));
					outMaterial.add(om);
				}
			}

			return outMaterial;
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<ItemBarcode> getAllocatedBarcodes(MachineTool tool) {
		EntityManager em = getEm();
		try {
			return getAllocatedBarcodes(tool, em);
		} finally {
			closeEm(em);
		}
	}

	private List<ItemBarcode> getAllocatedBarcodes(MachineTool tool, EntityManager em) {
		return em.createNamedQuery("allocatedBarcodes", ItemBarcode.class).setParameter("position", tool.getDftPosition())
				.getResultList();
	}

	@Override
	public CycleCRow getPhase(String bolNo) {
		EntityManager em = getEm();
		try {
			return em.createNamedQuery("cyclecByBarcode", CycleCRow.class).setParameter("barcode", bolNo)
					.getSingleResult();
		} catch (NoResultException nre) {
			return null;
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<ItemBarcode> getAvailableBc(String code, String lot) {
		EntityManager em = getEm();
		try {
			return em.createNamedQuery("availBarcodes", ItemBarcode.class).setParameter("item", code)
					.setParameter("lot", lot).getResultList();
		} catch (NoResultException nre) {
			return null;
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<ItemBarcode> getAvailableBcPrv(String barcode) {
		EntityManager em = getEm();
		try {
			CycleCRow row = em.createNamedQuery("cyclecByBarcodeNext", CycleCRow.class)
					.setParameter("barcode", barcode).getSingleResult();
			return em.createNamedQuery("availBarcodesP", ItemBarcode.class).setParameter("bolNo", row.getBarcode())
					.getResultList();
		} catch (NoResultException nre) {
			return null;
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<? extends MachineProblem> getMachineProblems(boolean open) {
		if (open && problemsStart != null)
			return problemsStart;
		else if (!open && problemsEnd != null)
			return problemsEnd;

		synchronized (this) {
			EntityManager em = null;
			try {
				em = getEm();

				if (open)
					return problemsStart = em.createNamedQuery("problemsStart", MachineProblemStart.class)
							.getResultList();
				else
					return problemsEnd = em.createNamedQuery("problemsEnd", MachineProblemEnd.class).getResultList();
			} finally {
				closeEm(em);
			}
		}
	}

	@Override
	public ToolProdData setMaterialRequestDate(ToolProdData toolData) {
		EntityManager em = null;
		try {
			em = getEm();
			em.getTransaction().begin();
			final ToolProdData data = dataRepo.setMaterialRequestDate(toolData, em);
			em.getTransaction().commit();
			return data;
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();
			closeEm(em);
		}
	}

	@Override
	public List<ToolProdQualityResult> getLastToolProdQualityResult(MachineTool tool, CycleCRow cycle) {
		EntityManager em = getEm();
		try {
			List<ToolProdQualityResult> rows = em.createNamedQuery("lastQualityResult", ToolProdQualityResult.class)
					.setParameter("tool", tool).setParameter("cycle", cycle).getResultList();

			if (rows.isEmpty())
				return null;

			ToolProdQualityResult row = rows.get(0);

			return em.createNamedQuery("lastQualityResultDetail", ToolProdQualityResult.class).setParameter("tool", tool)
					.setParameter("cycle", cycle).setParameter("movDate", row.getMovDate()).getResultList();
		} catch (NoResultException nre) {
			return null;
		} finally {
			closeEm(em);
		}

	}

	@Override
	public void storeSafetyData(boolean ok, String note, ToolProdDataSafetyType type) {
		EntityManager em = null;
		try {
			em = getEm();

			em.getTransaction().begin();

			for (String toolCode : getToolCodes()) {
				ToolProdDataSafety safety = new ToolProdDataSafety();
				safety.setMovDate(LocalDateTime.now());
				safety.setMovUser(loggedUser);
				safety.setNote(note);
				safety.setType(type);
				safety.setOk(ok);
				safety.setTool(em.find(MachineTool.class, toolCode));

				em.persist(safety);
			}

			em.getTransaction().commit();
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();

			closeEm(em);
		}
	}

	@Override
	public List<ToolProdDataSafety> getSafetyData(MachineTool tool, LocalDate from, LocalDate to) {
		EntityManager em = null;
		try {
			em = getEm();

			// The range runs from the start of the from day to 23:59:59 on the to day.
			return em.createNamedQuery("getSafetyData", ToolProdDataSafety.class).setParameter("tool", tool)
					.setParameter("from", from.atStartOfDay()).setParameter("to", to.atTime(23, 59, 59))
					.getResultList();
		} finally {
			closeEm(em);
		}
	}

	@Override
	public String[] getVersion(Item item, CycleCRow row) {
		EntityManager em = null;
		try {
			em = getEm();
			return getVersion(em, item, row);
		} finally {
			closeEm(em);
		}
	}

	// Returns a pair. Index 0 holds the item version. Index 1 holds the cycle row's version, or,
	// when that is blank, the version of the production order found by the key's type, year,
	// number and prg. A missing or ambiguous order sets index 1 to an empty string, which callers
	// then treat as blank.
	private String[] getVersion(EntityManager em, Item item, CycleCRow row) {
		String[] versions = new String[2];
		versions[0] = item.getVersion();

		try {
			if (row.getVersion().isBlank()) {
				CycleCPk key = row.getKey();
				versions[1] = em.createNamedQuery("getProdOrder", CustOrder.class).setParameter("type", key.getType())
						.setParameter("year", key.getYear()).setParameter("number", key.getNumber())
						.setParameter("lotNo", key.getPrg()).getSingleResult().getVersion();
			} else {
				versions[1] = row.getVersion();
			}
		} catch (NoResultException | NonUniqueResultException e) {
			versions[1] = "";
		}

		return versions;
	}

	@Override
	public List<Instrument> getAllocatedInstruments() {
		List<Instrument> instr = new ArrayList<>();
		EntityManager em = null;

		try {
			em = getEm();

			em.getTransaction().begin();

			for (String toolCode : getToolCodes()) {
				String position = Optional.ofNullable(em.find(MachineTool.class, toolCode)).map(t -> t.getDftPosition())
						.orElse("");
				if (!position.isEmpty())
					instr.addAll(em.createNamedQuery("getProdInstruments", Instrument.class)
							.setParameter("position", position).getResultList());
			}

			em.getTransaction().commit();
			return instr;
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();

			closeEm(em);
		}
	}

	@Override
	public void sendMail(String smtpTo, String obj, String text) {
		String smtpServer = System.getProperty("smtp.server", null);
		String smtpUser = System.getProperty("smtp.user", null);
		String smtpPassword = System.getProperty("smtp.password", null);
		String smtpAuth = System.getProperty("smtp.auth", null);
		String smtpFrom = System.getProperty("smtp.from", null);

		if (smtpServer == null)
			return;

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			// The thread's context class loader is switched to the one that loaded javax.mail
			// Session, so lookups through the context loader find the mail classes. The finally
			// block restores it.
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());

			Email email = new SimpleEmail();

			String[] srv = smtpServer.split(":");

			email.setHostName(srv[0]);

			if (srv.length > 1)
				email.setSmtpPort(Integer.parseInt(srv[1]));

			if (smtpAuth != null) {
				switch (smtpAuth) {
				// SSL_TLS has no break, so it enables STARTTLS and then also applies the SSL
				// settings below it.
				case "SSL_TLS":
					email.setStartTLSEnabled(true);
				case "SSL":
					email.setSSLOnConnect(true);
					// For SSL, the port from the server string is also used as the SSL port.
					if (srv.length > 1)
						email.setSslSmtpPort(srv[1]);
					break;
				case "STARTTLS":
					email.setStartTLSEnabled(true);
					break;
				case "NONE":
					break;
				default:
					throw new VideoRuntimeException(
							MessageFormat.format("Il tipo di encoding per l''invio {0} non è supportato", smtpAuth));
				}
			}

			if (smtpUser != null && !smtpUser.isEmpty()) {
				email.setAuthentication(smtpUser, smtpPassword);
			}

			email.setFrom(smtpFrom);
			email.addTo(smtpTo);
			email.setSubject(obj);
			email.setMsg(text);

			email.send();
		} catch (EmailException e) {
			e.printStackTrace();
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	@Override
	public ToolProdQualityResult save(ToolProdQualityResult model) {
		EntityManager em = null;

		try {
			em = getEm();
			em.getTransaction().begin();

			ToolProdQualityResult r = em.find(ToolProdQualityResult.class, model.getId());
			r.setValue(model.getValue());
			em.getTransaction().commit();

			return model;
		} finally {
			try {
				if (em != null && em.getTransaction().isActive())
					em.getTransaction().rollback();
			} catch (Exception e1) {
			} finally {
				closeEm(em);
			}
		}
	}

	@Override
	public List<InstrumentControlQuote> getInstrumentCQTool(MachineTool tool) {
		EntityManager em = null;

		try {
			em = getEm();

			return dataRepo.getInstrumentCQTool(tool, em);
		} finally {
			closeEm(em);
		}
	}

	@Override
	public boolean checkOtherBarcodes(ToolProdData toolData) {
		EntityManager em = null;

		try {
			em = getEm();

			return dataRepo.checkOtherBarcodes(toolData, em);
		} finally {
			closeEm(em);
		}
	}

	@Override
	public void unloadMachine(MachineTool tool) {
		EntityManager em = null;

		try {
			em = getEm();

			em.getTransaction().begin();

			ToolProdData tpd = dataRepo.getToolProdData(tool, em);
			dataRepo.closeCurrentPackaging(tpd, BigDecimal.ZERO, "", null, LocalDateTime.now(), em);

			tpd.setStatus(ToolProdStatus.STOP);
			tpd.setCondition(ToolProdCondition.STOPPED);
			tpd.setWrkQuantity(BigDecimal.ZERO);
			tpd.setCurrentJob(null);
			tpd.setSetupCompletable(false);
			tpd.setSetupLocked(false);
			tpd.setApprovalUser(null);
			tpd.setSetupUser(null);
			tpd.setCycle(null);
			tpd.setCurrentPackage(null);

			em.getTransaction().commit();
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();

			closeEm(em);
		}
	}

	@Override
	public boolean chkMaterial(ToolProdData toolProdData) {
		EntityManager em = null;

		try {
			em = getEm();

			return dataRepo.chkMaterial(toolProdData, getDbService());
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<BillOfMaterialRow> getBillOfMaterial(Item item) {
		EntityManager em = null;

		try {
			em = getEm();
			return em.createNamedQuery("billDetail", BillOfMaterialRow.class)
					.setParameter("itemCode", Optional.ofNullable(item.getCode()).orElse("")).getResultList();
		} finally {
			closeEm(em);
		}
	}

	@Override
	public List<CycleCNote> getCycleNote(CycleCPk key) {
		EntityManager em = null;

		try {
			em = getEm();

			return em.createNamedQuery("cycleCNoteRow", CycleCNote.class).setParameter("type", key.getType())
					.setParameter("year", key.getYear()).setParameter("number", key.getNumber())
					.setParameter("prg", key.getPrg()).setParameter("prc", key.getPrc()).getResultList();
		} finally {
			closeEm(em);
		}
	}

	@Override
	public void updateProdTime(CycleCRow cycle, BigDecimal prodTime) {
		EntityManager em = null;

		try {
			em = getEm();
			em.getTransaction().begin();
			CycleCRow c = em.find(CycleCRow.class, cycle.getKey());
			if (c != null) {
				c.setProdTime(prodTime);
				cycle.setProdTime(prodTime);
			}
			em.getTransaction().commit();
		} finally {
			if (em != null && em.getTransaction().isActive())
				em.getTransaction().rollback();

			closeEm(em);
		}
	}

	@Override
	public List<Drawing> getDrawings(Item item) {

		String override = System.getProperty("com.pelladex.drawing.pathoverride");

		EntityManager em = dbService.getEntityManager(IDBManager.DBType.DB2, this.getClass().getClassLoader());
		try {
			String[] paths = null;
			if (override != null && !override.isBlank() && override.contains(";")) {
				paths = override.split(";");
			}
			String[] sPaths = paths;
			return em.createNamedQuery("itemDrawings", Drawing.class).setParameter("itemCode", item.getCode())
					.getResultStream().map(d -> {
						if (sPaths != null) {
							d.setPath(d.getPath().replace(sPaths[0], sPaths[1]));
						}
						return d;
					}).toList();
		} finally {
			if (em != null)
				em.close();
		}
	}

	@Override
	public ScheduledProdOrder findNextOrder(ToolProdData toolData) {
		if (toolData != null && toolData.getTool() == null)
			return null;
		EntityManager em = dbService.getEntityManager(IDBManager.DBType.SQLSERVER,
				LogisticDataActivator.class.getClassLoader(), "scheduler");
		try {
			for (Object o : em.createNativeQuery(
					"select p.TIPORD , p.ANNORD , p.NUMORD , p.PROORD , p.PRODUCT_CODE, popn.sequence  from ProdOrderPhaseNG popn "
							+ "inner join TaskNG tn on popn.TASK_TASKID =tn.TASKID and tn.TASKSTATUS ='PLACED' "
							+ "inner join PRODORDER p on popn.ordId =p.ORDID "
							+ "where  popn.TOOL_CODE =?  and coalesce(p.SYSTEMSTATUS, '')<>'0' order by tn.STARTDATE")
					.setParameter(1, toolData.getTool().getCode()).getResultList()) {
				Object[] arr = (Object[]) o;
				String type = (String) arr[0];
				// The year is converted with fromSystemYear to compare with the cycle key and
				// build the result. The raw database value is kept for chkPrvStatus, which queries
				// the same database.
				int year = DateHelper.fromSystemYear(((BigDecimal) arr[1]).intValue());
				int systemYear = ((BigDecimal) arr[1]).intValue();
				int num = ((BigDecimal) arr[2]).intValue();
				int prg = ((BigDecimal) arr[3]).intValue();
				String item = (String) arr[4];
				// The sequence column is cast to Integer, while the other numeric columns come
				// back as BigDecimal.
				int seq = (Integer) arr[5];

				if (toolData.getCycle() != null && toolData.getCycle().getKey().getType().equals(type)
						&& toolData.getCycle().getKey().getYear() == year
						&& toolData.getCycle().getKey().getNumber() == num
						&& toolData.getCycle().getKey().getPrg() == prg)
					continue;

				return new ScheduledProdOrder(type, year, num, prg, item, chkPrvStatus(type, systemYear, num, prg, seq, em));
			}

			return null;
		} finally {
			if (em != null)
				em.close();
		}
	}

	// Only the first row decides the result. Earlier phases are sorted by sequence, highest first,
	// and within a sequence non-placed tasks come before placed ones. The result is true when that
	// first status is not PLACED, and also true when there is no earlier phase. For example, a
	// previous phase with one PLACED task and one other task gives true.
	private boolean chkPrvStatus(String type, int year, int num, int prg, int seq, EntityManager em) {
		for (Object status : em.createNativeQuery(
				"select tn.TASKSTATUS  from ProdOrderPhaseNG popn inner join TaskNG tn on popn.TASK_TASKID =tn.TASKID  inner join PRODORDER p on popn.ordId =p.ORDID where  p.TIPORD=? and p.ANNORD=? and p.NUMORD=? and p.PROORD=? and popn.sequence<?  order by popn.sequence desc, case when tn.taskstatus='PLACED' then 2 else 1 end")
				.setParameter(1, type).setParameter(2, year).setParameter(3, num).setParameter(4, prg)
				.setParameter(5, seq).getResultList())
			return !"PLACED".equals(status);
		return true;
	}

	@Override
	public void printOrder(ScheduledProdOrder order) {
		EntityManager em = getEm();
		try {
			em.getTransaction().begin();
			Object[] parms = new Object[26];
			parms[0] = order.type();
			parms[1] = new BigDecimal(DateHelper.toSystemYear(order.year()));
			parms[2] = new BigDecimal(order.num());
			for (int i = 3; i < 25; i++) {
				parms[i] = StringUtils.rightPad("", 256);
			}
			parms[25] = "2";

			ProgramDefinition pd = new ProgramDefinition("XJPRINTO", "SAGAPGM", parms);
			dbService.call(IDBManager.DBType.DB2, pd);
			try {
				em.getTransaction().commit();
			} catch (Exception e) {
				// eventuali errori in commit vengono ignorati
			}
		} finally {
			if (em != null)
				em.close();
		}
	}

	@Override
	public double getToolConsumablePrice(String code, LocalDateTime dueDate) {
		EntityManager em = dbService.getEntityManager(IDBManager.DBType.DB2, LogisticDataActivator.class.getClassLoader());
		try {
			for (Object price : em.createNamedQuery("toolConsumablePrice", Object[].class).setParameter("code", code)
					.setParameter("due", DateHelper.toSystemDate(dueDate.toLocalDate())).getResultList()) {
				return ((BigDecimal) price).doubleValue();
			}

			return 0;
		} finally {
			if (em != null)
				em.close();
		}
	}
}
