/*
 * Integration test. It starts the "erp" persistence unit with EclipseLink against a local
 * PostgreSQL database, lets schema generation rebuild the tables, writes rows with native SQL and
 * reads them back through the cyclecByBarcode named query. Everything runs in one transaction that
 * is rolled back at the end.
 */
package com.pelladex.logistic.data.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.eclipse.persistence.jpa.PersistenceProvider;
import org.junit.jupiter.api.Test;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

/**
 * L'unità "erp" si carica sul database test, crea le tabelle dal mapping e trova una fase scritta come la scrivono i dati
 * di esempio (SQL sulle tabelle generate).
 */
class ErpUnitTest {

	@Test
	void cycleByBarcodeReadsRowWrittenInSql() {
		// drop-and-create rebuilds every table of the unit on each run, so the target database
		// loses its data.
		EntityManagerFactory emf = new PersistenceProvider().createEntityManagerFactory("erp",
				Map.of("jakarta.persistence.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/test",
						"jakarta.persistence.jdbc.user", "postgres", "jakarta.persistence.jdbc.driver",
						"org.postgresql.Driver", "jakarta.persistence.schema-generation.database.action", "drop-and-create"));
		EntityManager em = emf.createEntityManager();
		try {
			em.getTransaction().begin();
			em.createNativeQuery("insert into ITEM (CODE, DESCRIPTION, VERSION) values ('ZZTEST', 'Flangia', 'B')")
					.executeUpdate();
			em.createNativeQuery("insert into TASK (CODE, DESCRIPTION) values ('ZZT', 'Tornitura')").executeUpdate();
			em.createNativeQuery("insert into CYCLECROW (TYPE, YEAR, NUMBER, PRG, PRC, PRODUCT_CODE, TASK_CODE, "
					+ "BARCODE, BARCODENEXT, PHASEAUS, PRODTIME) values ('OP', 2026, 999001, 1, 20, 'ZZTEST', 'ZZT', "
					+ "'ZZBC20', 'ZZBC30', false, 12.5)").executeUpdate();

			// This runs inside the same open transaction, so it sees the uncommitted inserts.
			// getSingleResult needs exactly one row with that barcode.
			CycleCRow cycle = em.createNamedQuery("cyclecByBarcode", CycleCRow.class).setParameter("barcode", "ZZBC20")
					.getSingleResult();

			assertEquals("OP 2026/999001/1/20", cycle.getKey().toString());
			assertEquals("Tornitura", cycle.getTask().getDescription());
			assertEquals("ZZBC30", cycle.getBarcodeNext());
			// 12.5 is written and "12.500" is expected back, which asserts a scale of 3 for the
			// mapped value.
			assertEquals("12.500", cycle.getProdTime().toPlainString());
		} finally {
			// Rolling back in finally undoes the inserts even when an assertion fails.
			em.getTransaction().rollback();
			em.close();
			emf.close();
		}
	}
}
