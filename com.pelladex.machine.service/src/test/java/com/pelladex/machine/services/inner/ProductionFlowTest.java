/*
 * Drives machines through setup, quality approval, production, stops, shift ends, order and lot
 * closes with DftMachineService, each test on its own machine so their status rows never meet.
 * Every time is T0 plus a number of minutes, which makes durations exact, and package times are
 * compared in milliseconds. Quantities are compared with compareTo because stored values carry a
 * scale, as the 100.000 in orderClose shows, and equals would tell 100 from 100.000 apart.
 */
package com.pelladex.machine.services.inner;

import static com.pelladex.machine.services.inner.MachineFixture.T0;
import static com.pelladex.machine.services.inner.MachineFixture.logged;
import static com.pelladex.machine.services.inner.MachineFixture.move;
import static com.pelladex.machine.services.inner.MachineFixture.quality;
import static com.pelladex.machine.services.inner.MachineFixture.toProd;
import static com.pelladex.machine.services.inner.MachineFixture.tx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.StandingCause;
import com.pelladex.logistic.data.model.ToolProdCondition;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdPackaging;
import com.pelladex.logistic.data.model.ToolProdScrap;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.machine.services.ProductionSheet;
import com.pelladex.videosupport.VideoRuntimeException;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProductionFlowTest {

	private static final long MINUTE = 60_000L;

	/**
	 * JUnit creates a test instance per method by default, so each test gets its own logged-in
	 * service.
	 */
	private final DftMachineService s = logged();

	private MachineTool tool(String code) {
		return s.getObject(MachineTool.class, code);
	}

	private static List<String> closedPackages(MachineTool tool) {
		// Barcodes of this machine's packages that have a close date; lowercase input comes back
		// uppercase, e.g. cr1 as CR1.
		return tx(em -> em.createQuery("select p.barcodeId from ToolProdPackaging p where p.toolCode = :t and p.closeDate is not null",
				String.class).setParameter("t", tool.getCode()).getResultList());
	}

	@Test
	void setupEndOfSetupAndProduction() {
		MachineTool tool = tool("M02");
		ToolProdData setup = s.moveProdData(s.getProdData("C20", tool, false), ToolProdStatus.SET_UP, T0);
		assertEquals(T0, setup.getCurrentJob().getStartDate());
		// la qualità non ha ancora confermato la fine del setup
		assertThrows(VideoRuntimeException.class, () -> move(s, setup, ToolProdCondition.STOPPED, BigDecimal.ZERO, null, 20, null));
		quality(tool, "setupCompletable", true);
		ToolProdData tpd = move(s, setup, ToolProdCondition.STOPPED, BigDecimal.ZERO, null, 20, null);
		// Ending setup at T0+20 leaves the row waiting for quality and without a current job.
		assertEquals(ToolProdStatus.QUALITY_WAIT, tpd.getStatus());
		assertNull(tpd.getCurrentJob());
		assertThrows(VideoRuntimeException.class, () -> s.moveProdData(tpd, ToolProdStatus.PROD, T0.plusMinutes(25)));
		quality(tool, "status", ToolProdStatus.QUALITY_OK);
		ToolProdData prod = s.moveProdData(tpd, ToolProdStatus.PROD, T0.plusMinutes(30));
		assertEquals(ToolProdCondition.WORKING, prod.getCondition());
		assertEquals(ToolProdStatus.PROD, prod.getCurrentJob().getStatus());
		// cambio ciclo in produzione
		assertThrows(VideoRuntimeException.class, () -> s.getProdData("D20", tool, false));
	}

	@Test
	void stopResumeAndShiftEnd() {
		MachineTool tool = tool("M03");
		ToolProdData tpd = toProd(s, tool);
		StandingCause cause = s.getStandingCauses(false).get(0);
		// WORKING_KO with a cause at T0+60 opens a stop on the current job.
		tpd = s.moveProdData(tpd, ToolProdCondition.WORKING_KO, cause, null, null, null, null, null, null, false, false,
				T0.plusMinutes(60), null, null, null);
		assertEquals(cause, tpd.getCurrentJob().getCurrentStop().getCause());
		// Back to WORKING at T0+90 closes the stop with due date T0+90.
		tpd = move(s, tpd, ToolProdCondition.WORKING, null, null, 90, null);
		assertNull(tpd.getCurrentJob().getCurrentStop());
		assertEquals(T0.plusMinutes(90), tpd.getCurrentJob().getStops().get(0).getDueDate());
		// The shift ends at T0+240 with 100 pieces: the job closes and the package gets 100 pieces
		// and 240 - 30 = 210 minutes, counted from the start of production rather than of setup.
		tpd = move(s, tpd, ToolProdCondition.WAITING_OK, new BigDecimal(100), null, 240, null);
		assertNull(tpd.getCurrentJob());
		assertEquals(0, new BigDecimal(100).compareTo(tpd.getWrkQuantity()));
		assertEquals(0, new BigDecimal(100).compareTo(tpd.getCurrentPackage().getQuantity()));
		assertEquals(210 * MINUTE, tpd.getCurrentPackage().getTime());
	}

	@Test
	void orderClose() {
		MachineTool tool = tool("M04");
		// Trace: first shift to T0+240 with 100 pieces, new job at T0+300, 2 scrap pieces at
		// T0+330, order close at T0+420 with 150 pieces and box cr1. The jobs hold 100 and 148,
		// the package 100 + 148 = 248 pieces and 210 + (420 - 300) = 330 minutes, and the row
		// returns to STOP without cycle or scraps.
		ToolProdData tpd = move(s, toProd(s, tool), ToolProdCondition.WAITING_OK, new BigDecimal(100), null, 240, null);
		tpd = move(s, tpd, ToolProdCondition.WORKING, null, null, 300, null);
		// Kept to look up the scraps of the second shift after the order close.
		ToolProdJob job = tpd.getCurrentJob();
		tpd = s.addNewScrap(tpd, null);
		s.addScrapQty(tpd.getScraps().get(0), 2, "bava", 0, T0.plusMinutes(330), false, null, false);
		tpd = move(s, tpd, ToolProdCondition.STOPPED, new BigDecimal(150), "cr1", 420, null);
		assertEquals(ToolProdStatus.STOP, tpd.getStatus());
		assertNull(tpd.getCycle());
		assertTrue(tpd.getScraps().isEmpty());
		// pezzi del lavoro al netto degli scarti del turno: 150 - 2
		assertEquals(List.of(new BigDecimal("100.000"), new BigDecimal("148.000")), tx(em -> em.createQuery(
				"select j.quantity from ToolProdJob j where j.tool = :t and j.status = :s order by j.startDate", BigDecimal.class)
				.setParameter("t", tool).setParameter("s", ToolProdStatus.PROD).getResultList()));
		ToolProdPackaging pack = s.getMachinePackages(tool).get(0);
		assertEquals(List.of("CR1"), closedPackages(tool));
		assertEquals(0, new BigDecimal(248).compareTo(pack.getQuantity()));
		assertEquals((210 + 120) * MINUTE, pack.getTime());
		// scarti chiusi, documento generato da XJGENSCAC
		ToolProdScrap scrap = s.getProductionScraps(job).get(0);
		assertNotNull(scrap.getCloseDate());
		// The scrap document row is found by the scrap's first barcode with surrounding spaces
		// trimmed.
		assertEquals(0, new BigDecimal(2).compareTo(tx(em -> (BigDecimal) em
				.createNativeQuery("select quantity from sagapgm.scrap_doc where barcode = ?1")
				.setParameter(1, scrap.getBc(0).trim()).getSingleResult())));
	}

	@Test
	void lotChange() {
		MachineTool tool = tool("M05");
		// Closing at T0+60 with 50 pieces, box cr5 and new barcode D20 closes the order and opens
		// a setup job on D20. The fixture stores D20 with an empty spc, while QDAS1 is the spc of
		// C20.
		ToolProdData tpd = move(s, toProd(s, tool), ToolProdCondition.STOPPED, new BigDecimal(50), "cr5", 60, "D20");
		assertEquals("D20", tpd.getCycle().getBarcode());
		assertEquals(ToolProdStatus.SET_UP, tpd.getStatus());
		assertEquals(tpd.getCycle(), tpd.getCurrentJob().getCycle());
		assertEquals("QDAS1", tpd.getCycle().getSpc());
		assertEquals(List.of("CR5"), closedPackages(tool)); // ordine chiuso
	}

	@Test
	void scrapTypeAndQuantities() {
		// On scrap index 1: adding 3 gives 3 with a barcode assigned, -1 brings it to 2, and both
		// -3, which would go below zero, and 0 are refused.
		ToolProdData tpd = s.addNewScrap(toProd(s, tool("M06")), null);
		ToolProdScrap scrap = s.addScrapQty(tpd.getScraps().get(0), 3, "bava", 1, T0.plusMinutes(40), false, null, false);
		assertEquals(0, new BigDecimal(3).compareTo(scrap.getQuantity(1)));
		assertFalse(scrap.getBc(1).isBlank());
		ToolProdScrap less = s.addScrapQty(scrap, -1, null, 1, T0.plusMinutes(41), false, null, false);
		assertEquals(0, new BigDecimal(2).compareTo(less.getQuantity(1)));
		assertThrows(VideoRuntimeException.class, () -> s.addScrapQty(less, -3, null, 1, T0.plusMinutes(42), false, null, false));
		assertThrows(VideoRuntimeException.class, () -> s.addScrapQty(less, 0, null, 1, T0.plusMinutes(42), false, null, false));
	}

	@Test
	void packageClose() {
		MachineTool tool = tool("M07");
		// Closing the package at T0+60 with 40 pieces records 60 - 30 = 30 minutes since
		// production started, and a new package starts at zero.
		ToolProdData tpd = s.closeCurrentPackaging(toProd(s, tool), new BigDecimal(40), "cr7", T0.plusMinutes(60));
		ToolProdPackaging closed = s.getMachinePackages(tool).get(0);
		assertEquals(List.of("CR7"), closedPackages(tool));
		assertEquals(0, new BigDecimal(40).compareTo(closed.getQuantity()));
		assertEquals(30 * MINUTE, closed.getTime());
		assertEquals(0, BigDecimal.ZERO.compareTo(tpd.getCurrentPackage().getQuantity())); // cassone nuovo
	}

	@Test
	void productionSheets() {
		ToolProdData tpd = move(s, toProd(s, tool("M08")), ToolProdCondition.WAITING_OK, new BigDecimal(100), null, 240, null);
		tpd = move(s, tpd, ToolProdCondition.WORKING, null, null, 300, null);
		List<ProductionSheet> sheets = s.getProductionSheets(tpd.getCurrentJob());
		assertEquals(3, sheets.size()); // setup, primo e secondo turno
		// Both the third sheet and the current one report 100, the quantity declared at T0+240.
		assertEquals(0, new BigDecimal(100).compareTo(sheets.get(2).getQty()));
		ProductionSheet current = s.getProductionSheet(tpd);
		assertEquals(T0.plusMinutes(300), current.getJob().getStartDate());
		assertEquals(0, new BigDecimal(100).compareTo(current.getQty()));
	}
}
