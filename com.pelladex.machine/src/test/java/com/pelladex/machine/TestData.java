/*
 * Builds the shared database fixture for the machine UI tests once per JVM. It recreates a schema,
 * lets JPA create the tables of the "erp" unit there and starts an embedded Equinox framework for
 * instance preferences. It then wires a DftMachineService to a DftDBManager, inserts master data
 * with native SQL and persists one shift, one stop, one scrap and one packaging. The static fields
 * expose what tests need. The find and answering helpers locate widgets by type and auto-answer
 * message boxes that would otherwise block a test.
 */
package com.pelladex.machine;

import com.pelladex.common.db.inner.DftDBManager;
import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.Employee;
import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.StandingCause;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdJobStop;
import com.pelladex.logistic.data.model.ToolProdJobStopTool;
import com.pelladex.logistic.data.model.ToolProdPackaging;
import com.pelladex.logistic.data.model.ToolProdScrap;
import com.pelladex.logistic.data.model.ToolProdScrapDetail;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.machine.services.inner.DftMachineService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Persistence;
import jakarta.persistence.Query;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.osgi.framework.launch.Framework;

/**
 * Dati di prova nel database test, schema machineui ricreato a ogni esecuzione (tabelle dal mapping dell'unità "erp"):
 * macchina T7M, fase OP 2026/707001/1/20 (tipo "S", materiale T7MP 0,5 a pezzo), un turno chiuso di 800 pezzi il
 * 2/3/2026 6-14 con un fermo 8:00-8:30 (fresa T7UT1 in P1 sostituita), uno scarto chiuso (pallino 5, 2 pezzi,
 * nota "bava") e un cassone chiuso da 400.
 */
public final class TestData {

	/**
	 * Assigned last in load, so a non-null value means the whole fixture was committed; load uses
	 * it as its once-only guard.
	 */
	public static DftMachineService service;
	public static ToolProdJob job;
	public static MachineTool tool;
	public static CycleCRow cycle;

	/**
	 * Synchronized and guarded, so only the first call builds the data. If any step throws,
	 * service stays null and the next call starts over by dropping the schema.
	 */
	public static synchronized void load() throws Exception {
		if (service != null)
			return;
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "");
				Statement s = c.createStatement()) {
			// The cascade drop removes tables and rows left by earlier runs, so every run starts
			// empty.
			s.execute("drop schema if exists machineui cascade");
			s.execute("create schema machineui");
		}
		// Schema generation below reads the URL back from this property, so both target the same
		// schema.
		System.setProperty("com.pelladex.db.db2.url", "jdbc:postgresql://localhost:5432/test?currentSchema=machineui");
		// le tabelle dal mapping, come le crea la controfigura dell'ERP (stubs/data)
		Persistence.generateSchema("erp", Map.of("jakarta.persistence.jdbc.url", System.getProperty("com.pelladex.db.db2.url"),
				"jakarta.persistence.jdbc.user", "postgres", "jakarta.persistence.schema-generation.database.action", "create"));
		// MachinePreferences (InstanceScope) prende le aree dai servizi Location di un framework: Equinox incorporato,
		// preferenze d'istanza solo in memoria
		Framework fw = new EquinoxFactory().newFramework(
				Map.of("osgi.instance.area", "@none", "osgi.configuration.area", Files.createTempDirectory("machineui").toString()));
		fw.start();
		// Started directly on the embedded framework's bundle context, before the service below is
		// built.
		new org.eclipse.core.internal.preferences.Activator().start(fw.getBundleContext());
		DftMachineService svc = new DftMachineService();
		// No injector runs here, so the private dbService field is set by reflection before getEm
		// is called.
		Field db = DftMachineService.class.getDeclaredField("dbService");
		db.setAccessible(true);
		db.set(svc, new DftDBManager());
		EntityManager em = svc.getEm();
		// A single transaction covers the native inserts and the persisted entities, so entities
		// can reference rows inserted just before and are committed together.
		em.getTransaction().begin();
		sql(em, "insert into item (code, description, pricebuy) values (?1, ?2, ?3), (?4, ?5, ?6)", "T7PROD", "Flangia",
				BigDecimal.ZERO, "T7UT1", "Fresa D10", new BigDecimal(50));
		// A consumable price of 20 for the cutter whose list buy price is 50; ReportsTest expects
		// 20 in the tool costs.
		sql(em, "insert into consumableprice (id, itemcode, validfrom, price) values (?1, ?2, ?3, ?4)", 707001, "T7UT1", 1260101,
				new BigDecimal(20));
		sql(em, "insert into task (code, description) values (?1, ?2)", "T7T", "Fresatura");
		sql(em, "insert into machinetool (code, description, dftposition, dftpositionstock, manual, multiodlmachine, mainttime) values (?1, ?2, ?3, '', false, false, 0)",
				"T7M", "Centro di lavoro", "T7POS");
		// The barcode T7BC20 is used to read the cycle back below; the type, year, number, prg and
		// prc match the scrap and packaging keys.
		sql(em, "insert into cyclecrow (type, year, number, prg, prc, product_code, task_code, tool_code, phaseaus, barcode, prodtime, phasetype)"
				+ " values (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, false, ?9, ?10, ?11)", "OP", 2026, 707001, 1, 20, "T7PROD", "T7T", "T7M",
				"T7BC20", new BigDecimal(30), "S");
		sql(em, "insert into employee (code, username, password, type) values (?1, ?2, ?3, ?4), (?5, ?6, ?7, ?8)", 70701, "ROSSI MARIO",
				"", "N", 70702, "BIANCHI ANNA", "pw", "N");
		sql(em, "insert into standingcause (code, type, description, manual) values (?1, ?2, ?3, false)", "T7", "9", "Cambio utensile");
		// Cutter T7UT1 in position P1 of machine T7M for this product and task, with profile set;
		// the tool-list and replaced-tool tests read it back.
		sql(em, "insert into machinetooltool (machinetool, item, task, position, tool_code, profile) values (?1, ?2, ?3, ?4, ?5, true)",
				"T7M", "T7PROD", "T7T", "P1", "T7UT1");
		// Material T7MP at 0.5 per piece for the order; the end-of-shift test expects an
		// insufficient-material warning from it.
		sql(em, "insert into ordermaterial (id, type, year, num, prg, rowtype, ordered, quantity, component, lot) values (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10)",
				707001, "OP", 126, 707001, 2, 4, new BigDecimal(400), new BigDecimal("0.5"), "T7MP", "L1");

		// Read back through the same entity manager, so the relations set below point to managed
		// rows.
		tool = em.find(MachineTool.class, "T7M");
		cycle = em.createNamedQuery("cyclecByBarcode", CycleCRow.class).setParameter("barcode", "T7BC20").getSingleResult();
		Employee user = em.find(Employee.class, 70701L);
		LocalDateTime day = LocalDateTime.of(2026, 3, 2, 0, 0);
		job = new ToolProdJob();
		job.setTool(tool);
		job.setCycle(cycle);
		job.setMovUser(user);
		// The shift runs from 6 to 14; with the 30-minute stop this gives the 7.5 working hours
		// the tool report uses.
		job.setStartDate(day.withHour(6));
		job.setDueDate(day.withHour(14));
		job.setStatus(ToolProdStatus.PROD);
		job.setQuantity(new BigDecimal(800));
		em.persist(job);
		ToolProdJobStop stop = new ToolProdJobStop();
		stop.setJob(job);
		stop.setCause(em.find(StandingCause.class, "T7"));
		stop.setStartDate(day.withHour(8));
		stop.setDueDate(day.withHour(8).withMinute(30));
		stop.setNote("Rottura inserto");
		ToolProdJobStopTool replaced = new ToolProdJobStopTool();
		replaced.setStop(stop);
		replaced.setTool(em.find(Item.class, "T7UT1"));
		replaced.setPosition("P1");
		replaced.setScrapQty(new BigDecimal(3));
		// The replaced cutter is attached through the stop's collection; the production sheet
		// later shows its scrap quantity of 3.
		stop.getReplacedTools().add(replaced);
		em.persist(stop);
		ToolProdScrap scrap = new ToolProdScrap();
		scrap.setToolCode("T7M");
		scrap.setCycleType("OP");
		scrap.setCycleYear(2026);
		scrap.setCycleNumber(707001);
		scrap.setCyclePrg(1);
		scrap.setCyclePrc(20);
		scrap.setBallunedDrawing(new BigDecimal(5));
		scrap.setCloseDate(day.withHour(13));
		ToolProdScrapDetail detail = new ToolProdScrapDetail();
		detail.setScrap(scrap);
		detail.setDetectionDate(day.withHour(10));
		detail.setMovUser(user);
		detail.setQuantity(new BigDecimal(2), 0);
		detail.setNote("bava");
		scrap.addDetail(detail);
		em.persist(scrap);
		em.persist(detail);
		ToolProdPackaging pack = new ToolProdPackaging();
		pack.setToolCode("T7M");
		pack.setCycleType("OP");
		pack.setCycleYear(2026);
		pack.setCycleNumber(707001);
		pack.setCyclePrg(1);
		pack.setCyclePrc(20);
		pack.setQuantity(new BigDecimal(400));
		pack.setBuildDate(day.withHour(6));
		pack.setCloseDate(day.withHour(12));
		em.persist(pack);
		em.getTransaction().commit();
		em.close();
		// Published only after commit and close, so a failure anywhere above leaves load
		// retryable.
		service = svc;
	}

	/** I widget di un tipo sotto un controllo, in ordine d'albero. */
	public static <T extends Widget> List<T> find(Control c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Composite comp)
			for (Control child : comp.getChildren())
				found.addAll(find(child, type));
		return found;
	}

	/**
	 * Esegue action rispondendo con il pulsante button a ogni finestra di messaggio title che si apre (chiusa se non ha
	 * quel pulsante); restituisce i testi delle finestre.
	 */
	public static List<String> answering(String title, String button, Runnable action) {
		Display display = Display.getDefault();
		List<String> texts = new ArrayList<>();
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells())
					if (s.isVisible() && s.getText().equals(title)) {
						find(s, Label.class).forEach(l -> texts.add(l.getText()));
						find(s, Button.class).stream().filter(b -> b.getText().equals(button)).findFirst()
								.ifPresentOrElse(b -> b.notifyListeners(SWT.Selection, null), s::close);
					}
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, answer);
		try {
			action.run();
		} finally {
			display.timerExec(-1, answer);
		}
		return texts;
	}

	/**
	 * Binds values to the positional parameters ?1, ?2 and so on in order, then runs the statement
	 * as an update.
	 */
	private static void sql(EntityManager em, String sql, Object... values) {
		Query q = em.createNativeQuery(sql);
		for (int i = 0; i < values.length; i++)
			q.setParameter(i + 1, values[i]);
		q.executeUpdate();
	}
}
