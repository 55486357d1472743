/*
 * Covers service calls outside the production moves: safety records by date range, the next order
 * from the scheduler tables, the material check, consumable prices, job deletion with its event,
 * and mail. Each test gets its own service logged in as employee 102, the fixture's type N
 * employee with a password. Mail goes to a GreenMail SMTP server on a free port, reached through
 * system properties that the test clears afterwards.
 */
package com.pelladex.machine.services.inner;

import static com.pelladex.machine.services.inner.MachineFixture.T0;
import static com.pelladex.machine.services.inner.MachineFixture.key;
import static com.pelladex.machine.services.inner.MachineFixture.logged;
import static com.pelladex.machine.services.inner.MachineFixture.make;
import static com.pelladex.machine.services.inner.MachineFixture.tx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdDataSafety;
import com.pelladex.logistic.data.model.ToolProdDataSafetyType;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdJobStop;
import com.pelladex.machine.services.EventsConstants;
import com.pelladex.machine.services.IMachineService.ScheduledProdOrder;
import com.pelladex.machine.services.MachineServiceActivator;
import com.pelladex.videosupport.VideoRuntimeException;

import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class ServiceCallsTest {

	/**
	 * Static, so one SMTP server serves the whole class; the dynamic port avoids clashes with a
	 * server already running.
	 */
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	private final DftMachineService s = logged();

	@Test
	void safetyRecordsByDateRange() {
		// macchine gestite dalla postazione, come le salva PropertiesUI
		InstanceScope.INSTANCE.getNode(MachineServiceActivator.PLUGIN_ID).put("TOOL_CODE", "M09");
		// The record goes to machine M09 from the TOOL_CODE preference just written, with the
		// logged user as author, as the username check below expects.
		s.storeSafetyData(false, "manca protezione", ToolProdDataSafetyType.CHECKLIST);
		MachineTool tool = s.getObject(MachineTool.class, "M09");
		List<ToolProdDataSafety> l = s.getSafetyData(tool, LocalDate.now(), LocalDate.now());
		assertEquals(1, l.size());
		assertFalse(l.get(0).isOk());
		assertEquals("manca protezione", l.get(0).getNote());
		assertEquals(ToolProdDataSafetyType.CHECKLIST, l.get(0).getType());
		assertEquals("Bianchi", l.get(0).getMovUser().getUserName());
		// A range ending yesterday excludes today's record, so both range ends are applied.
		assertTrue(s.getSafetyData(tool, LocalDate.now().minusDays(2), LocalDate.now().minusDays(1)).isEmpty());
	}

	@Test
	void nextOrderFromScheduler() {
		ToolProdData tpd = new ToolProdData();
		// An unsaved row with only the machine set, so there is no current cycle yet.
		tpd.setTool(s.getObject(MachineTool.class, "M01"));
		// l'ordine ritirato 1003 è saltato; la fase precedente dell'ordine 1001 è completata
		assertEquals(new ScheduledProdOrder("OP", 2026, 1001, 1, "ART100", true), s.findNextOrder(tpd));
		// l'ordine in corso è saltato; la fase precedente del 1002 è ancora da fare
		tpd.setCycle(make(CycleCRow.class, "key", key(1001, 20)));
		assertEquals(new ScheduledProdOrder("OP", 2026, 1002, 1, "ART200", false), s.findNextOrder(tpd));
	}

	@Test
	void materialCheckThroughXjchkmp() {
		ToolProdData tpd = new ToolProdData();
		tpd.setTool(s.getObject(MachineTool.class, "M08"));
		// Order 1002, phase 20, with no ordermaterial rows yet, so the check passes.
		tpd.setCycle(make(CycleCRow.class, "key", key(1002, 20)));
		assertTrue(s.chkMaterial(tpd));
		// riga di fase e, dopo, un materiale che non è alla macchina
		Object[][] rows = { { 1, 1, "ART100" }, { 2, 4, "MATX" } };
		// Each row goes in through native SQL in its own transaction, with the id bound once and
		// used for both id and prg.
		for (Object[] r : rows)
			tx(em -> em.createNativeQuery("insert into ordermaterial (id, type, year, num, prg, rowtype, ordered, quantity, "
					+ "component, lot) values (?1, 'OP', ?2, 1002, ?1, ?3, 1, 0, ?4, 'L1')").setParameter(1, r[0])
					.setParameter(2, 126).setParameter(3, r[1]).setParameter(4, r[2]).executeUpdate());
		assertFalse(s.chkMaterial(tpd));
	}

	@Test
	void toolConsumablePrice() {
		// Two rows for UT1 give 2.0 or 1.5 depending on the time asked for; an item with no rows
		// gives 0.0.
		assertEquals(2.0, s.getToolConsumablePrice("UT1", LocalDateTime.of(2026, 12, 15, 8, 0)));
		assertEquals(1.5, s.getToolConsumablePrice("UT1", LocalDateTime.of(2026, 6, 1, 8, 0)));
		assertEquals(0.0, s.getToolConsumablePrice("UT9", LocalDateTime.of(2026, 6, 1, 8, 0)));
	}

	@Test
	void delToolProdJobPostsEvent() {
		// A job on C20 for M10 with one open stop, written directly in one transaction; the stop
		// is persisted after the job it refers to.
		ToolProdJob job = tx(em -> {
			ToolProdJob j = new ToolProdJob();
			j.setTool(em.find(MachineTool.class, "M10"));
			j.setCycle(em.createNamedQuery("cyclecByBarcode", CycleCRow.class).setParameter("barcode", "C20").getSingleResult());
			j.setStartDate(T0);
			ToolProdJobStop stop = new ToolProdJobStop();
			stop.setJob(j);
			stop.setStartDate(T0);
			em.persist(j);
			em.persist(stop);
			return j;
		});
		List<Object> sent = new ArrayList<>();
		// The proxy records the method name and the first two arguments of each call, three
		// entries per call, so the assertion expects exactly one send.
		IEventBroker broker = (IEventBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEventBroker.class }, (p, m, a) -> sent.addAll(List.of(m.getName(), a[0], a[1])));
		s.delToolProdJob(job, broker);
		// delToolProdJob must post the deletion topic with the job itself as data.
		assertEquals(List.of("send", EventsConstants.TOPIC_PRODJOB_DELETED, job), sent);
		// un gestore iscritto a tutti gli eventi dei lavori (carattere jolly finale del broker) lo riceve
		assertTrue(EventsConstants.TOPIC_PRODJOB_DELETED.startsWith(EventsConstants.TOPIC_PRODJOB_ALLTOPICS.replace("*", "")));
		// il fermo va via prima del lavoro (chiave esterna)
		assertEquals(0, tx(em -> em.createQuery("select count(j) from ToolProdJob j where j.tool.code = 'M10'", Long.class)
				.getSingleResult()).intValue());
	}

	@Test
	void sendMail() throws Exception {
		// sendMail takes host and port from smtp.server and the sender from smtp.from; all three
		// properties are cleared in finally.
		System.setProperty("smtp.server", "localhost:" + mail.getSmtp().getPort());
		System.setProperty("smtp.from", "m01@pelladex.local");
		try {
			s.sendMail("mp@pelladex.local", "Richiesta materiale", "Macchina M01: ART100");
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("Richiesta materiale", received[0].getSubject());
			assertEquals("Macchina M01: ART100", GreenMailUtil.getBody(received[0]));
			System.setProperty("smtp.auth", "NTLM");
			// With smtp.auth set to NTLM the same call fails with a VideoRuntimeException.
			assertThrows(VideoRuntimeException.class, () -> s.sendMail("mp@pelladex.local", "x", "y"));
		} finally {
			System.clearProperty("smtp.server");
			System.clearProperty("smtp.from");
			System.clearProperty("smtp.auth");
		}
	}
}
