/*
 * Builds the test database once per JVM in the static initializer, then hands out services and
 * helpers that the machine service tests share. The initializer points the DB2 and SQL Server URL
 * properties at one PostgreSQL schema, recreates that schema, runs the two SQL scripts, generates
 * the tables of the "erp" persistence unit, starts an embedded Equinox with the preferences
 * activator, and persists the base data. Tests then call service or logged for a wired service, tx
 * for their own reads and writes, quality to change a machine's status row outside the service,
 * and toProd or move to drive production states at fixed offsets from T0.
 */
package com.pelladex.machine.services.inner;

import com.pelladex.common.db.IDBManager.DBType;
import com.pelladex.common.db.inner.DftDBManager;
import com.pelladex.logistic.data.LogisticDataActivator;
import com.pelladex.logistic.data.model.ConsumablePrice;
import com.pelladex.logistic.data.model.CycleCPk;
import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.Employee;
import com.pelladex.logistic.data.model.EmployeeType;
import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.ItemBarcode;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.StandingCause;
import com.pelladex.logistic.data.model.Task;
import com.pelladex.logistic.data.model.ToolProdCondition;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdStatus;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Persistence;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.launch.Framework;

/**
 * Dati e servizio dei test: DftMachineService con il DftDBManager di com.pelladex.common sullo schema "machinetest"
 * del database test (ricreato a ogni esecuzione, con gli stand-in SQL dei programmi host e dello schedulatore), dati
 * scritti via JPA. Macchine: una per test (M01..M10).
 */
final class MachineFixture {

	static final String URL = "jdbc:postgresql://localhost:5432/test?currentSchema=machinetest";
	/**
	 * Truncated to the minute so minute offsets compare exactly, and ten hours back so even the
	 * latest offset the tests use, 420 minutes, stays before the current time.
	 */
	static final LocalDateTime T0 = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusHours(10);
	/**
	 * One DftDBManager serves every service and every tx call, so all of them see the same
	 * database.
	 */
	private static final DftDBManager DB = new DftDBManager();

	static {
		try {
			// Both properties are set before any EntityManager is created; tx always asks for
			// DBType.DB2, which therefore resolves to URL.
			System.setProperty("com.pelladex.db.db2.url", URL);
			System.setProperty("com.pelladex.db.sqlserver.url", URL);
			try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement s = c.createStatement()) {
				s.execute("drop schema if exists machinetest cascade");
				s.execute("create schema machinetest");
				// The script paths are relative, so they resolve against the working directory,
				// which must be the module directory.
				s.execute(Files.readString(Path.of("../stubs/sql/sagapgm.sql")));
				s.execute(Files.readString(Path.of("../stubs/sql/scheduler.sql")));
			}
			// le tabelle dal mapping, come le crea la controfigura dell'ERP (stubs/data)
			Persistence.generateSchema("erp", Map.of("jakarta.persistence.jdbc.url", URL, "jakarta.persistence.jdbc.user", "postgres",
					"jakarta.persistence.schema-generation.database.action", "create"));
			// InstanceScope (MachinePreferences) prende le aree dai servizi Location del framework: un Equinox
			// incorporato le registra; area d'istanza @none = preferenze d'istanza solo in memoria
			Framework fw = new EquinoxFactory().newFramework(Map.of("osgi.instance.area", "@none",
					"osgi.configuration.area", "target/equinox"));
			fw.start();
			new org.eclipse.core.internal.preferences.Activator().start(fw.getBundleContext());
			tx(em -> {
				Item art = make(Item.class, "code", "ART100", "version", "A", "itemTypeCode", "");
				Task task = make(Task.class, "code", "T20");
				// Copied into an ArrayList because List.of is immutable and the machines are
				// appended below. Employee 101 has an empty password and type N, 102 type N, 103
				// type I, 104 type S; cycle C10 leads to C20, which has no next phase.
				List<Object> l = new ArrayList<>(List.of(art, task,
						make(Employee.class, "code", 101L, "userName", "Rossi", "password", "", "type", EmployeeType.N),
						make(Employee.class, "code", 102L, "userName", "Bianchi", "password", "pw", "type", EmployeeType.N),
						make(Employee.class, "code", 103L, "userName", "Verdi", "password", "pw", "type", EmployeeType.I),
						make(Employee.class, "code", 104L, "userName", "Neri", "password", "pw", "type", EmployeeType.S),
						make(StandingCause.class, "code", "R1", "type", "R", "description", "Attesa materiale"),
						make(ConsumablePrice.class, "id", 1L, "itemCode", "UT1", "validFrom", 1260101, "price", new BigDecimal("1.5")),
						make(ConsumablePrice.class, "id", 2L, "itemCode", "UT1", "validFrom", 1261201, "price", new BigDecimal("2.0")),
						cycle(10, "C10", "C20", art, task, ""), cycle(20, "C20", "", art, task, "QDAS1"),
						make(CycleCRow.class, "key", key(1002, 20), "barcode", "D20", "product", art, "task", task, "version", "A",
								"spc", "", "prodTime", BigDecimal.TEN),
						barcode("UDM000000001", "C10", ItemBarcode.BarcodeStatus.OPEN, art),
						barcode("UDM000000002", "", ItemBarcode.BarcodeStatus.OPEN, art),
						barcode("UDM000000003", "C10", ItemBarcode.BarcodeStatus.CLOSED, art)));
				// i = 1 gives code M01 at position P1, and i = 10 gives M10 at P10.
				for (int i = 1; i <= 10; i++)
					l.add(make(MachineTool.class, "code", "M%02d".formatted(i), "description", "Tornio " + i, "dftPosition", "P" + i,
							"dftPositionStock", "", "maintDay", "0000000"));
				l.forEach(em::persist);
				return null;
			});
		} catch (Exception e) {
			// Any failure aborts class initialization, and every later use of MachineFixture then
			// fails with NoClassDefFoundError, so the first error is the informative one.
			throw new ExceptionInInitializerError(e);
		}
	}

	private MachineFixture() {
	}

	/** Il servizio come lo attiva DS: riferimento IDBManager soddisfatto, poi activate. */
	static DftMachineService service() {
		DftMachineService s = new DftMachineService();
		s.dbService = DB;
		s.activateService();
		return s;
	}

	static DftMachineService logged() {
		DftMachineService s = service();
		// Employee 102 has password pw and type N; the boolean result is ignored, since a rejected
		// logon throws instead.
		s.logon("102", "pw", false);
		return s;
	}

	/** Macchina in produzione sul ciclo C20: setup (T0), fine setup (T0+20'), benestare qualità, produzione (T0+30'). */
	static ToolProdData toProd(DftMachineService s, MachineTool tool) {
		// Each quality write comes before the step that needs it: without setupCompletable the end
		// of setup is refused, and without QUALITY_OK the move to PROD is refused, as
		// ProductionFlowTest checks.
		ToolProdData tpd = s.moveProdData(s.getProdData("C20", tool, false), ToolProdStatus.SET_UP, T0);
		quality(tool, "setupCompletable", true);
		tpd = move(s, tpd, ToolProdCondition.STOPPED, BigDecimal.ZERO, null, 20, null);
		quality(tool, "status", ToolProdStatus.QUALITY_OK);
		return s.moveProdData(tpd, ToolProdStatus.PROD, T0.plusMinutes(30));
	}

	/** moveProdData come la chiama MachinePart, a T0 + minutes. */
	static ToolProdData move(DftMachineService s, ToolProdData tpd, ToolProdCondition condition, BigDecimal qty,
			String barcode, int minutes, String newBarcode) {
		// Only condition, quantity, package barcode, time and new barcode vary; every other
		// argument is fixed at null or false.
		return s.moveProdData(tpd, condition, null, qty, false, null, barcode, null, null, false, false,
				T0.plusMinutes(minutes), null, null, newBarcode);
	}

	/** Quello che fa l'ufficio qualità: aggiorna la riga di stato della macchina. */
	static void quality(MachineTool tool, String field, Object value) {
		// The field name is spliced into the JPQL text, so it must be a mapped attribute of
		// ToolProdData, while the value is bound as a parameter. Every ToolProdData row of the
		// machine is updated, in a transaction of its own.
		tx(em -> em.createQuery("update ToolProdData t set t." + field + " = :v where t.tool = :tool")
				.setParameter("v", value).setParameter("tool", tool).executeUpdate());
	}

	static <T> T tx(Function<EntityManager, T> work) {
		// A new EntityManager for each call, closed in finally; the transaction commits only when
		// work returns normally.
		EntityManager em = DB.getEntityManager(DBType.DB2, LogisticDataActivator.class.getClassLoader());
		try {
			em.getTransaction().begin();
			T r = work.apply(em);
			em.getTransaction().commit();
			return r;
		} finally {
			// After a successful commit the transaction is inactive, so rollback runs only when
			// work or commit threw.
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	/** Entità senza setter: campi scritti per riflessione (anche quelli delle superclassi). */
	static <T> T make(Class<T> type, Object... fields) {
		try {
			// Needs a no-argument constructor. fields alternates names and values, e.g. ("code",
			// "T20"); a value that does not fit the field's type makes Field.set throw
			// IllegalArgumentException, which is not caught here.
			T o = type.getDeclaredConstructor().newInstance();
			for (int i = 0; i < fields.length; i += 2)
				field(type, (String) fields[i]).set(o, fields[i + 1]);
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static CycleCPk key(int number, int prc) {
		// key(1001, 20) gives an OP key of order 1001, prg 1, prc 20.
		return make(CycleCPk.class, "type", "OP", "year", 2026, "number", number, "prg", 1, "prc", prc);
	}

	private static CycleCRow cycle(int prc, String barcode, String next, Item art, Task task, String spc) {
		return make(CycleCRow.class, "key", key(1001, prc), "barcode", barcode, "barcodeNext", next, "product", art,
				"task", task, "version", "A", "spc", spc, "prodTime", BigDecimal.TEN);
	}

	private static ItemBarcode barcode(String id, String bolNo, ItemBarcode.BarcodeStatus status, Item art) {
		return make(ItemBarcode.class, "id", id, "bolNo", bolNo, "barcodeStatus", status, "itemCode", art, "position", "",
				"remainingQty", BigDecimal.TEN);
	}

	/**
	 * Searches the class, then each superclass up to Object; the first declaration found wins, and
	 * a name declared nowhere rethrows the exception of the last class searched.
	 */
	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			if (c.getSuperclass() == Object.class)
				throw e;
			return field(c.getSuperclass(), name);
		}
	}
}
