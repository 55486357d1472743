/*
 * Exercises DftMachineService.logon and getProdData on the data MachineFixture persists. Logon is
 * checked for a first access with an empty stored password, for wrong, unknown and non-numeric
 * codes, for an employee of type I, and for the type S that makes the session admin. Scanning is
 * checked for a box code prefixed "(P)", a plain cycle code, a raw-material box, closed and
 * unknown boxes, and a machine whose status row points at another machine's cycle for an item
 * whose type has the en9100 flag.
 */
package com.pelladex.machine.services.inner;

import static com.pelladex.machine.services.inner.MachineFixture.key;
import static com.pelladex.machine.services.inner.MachineFixture.make;
import static com.pelladex.machine.services.inner.MachineFixture.quality;
import static com.pelladex.machine.services.inner.MachineFixture.service;
import static com.pelladex.machine.services.inner.MachineFixture.tx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.ItemBarcode;
import com.pelladex.logistic.data.model.ItemType;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.Task;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.machine.services.WarningException;
import com.pelladex.videosupport.VideoRuntimeException;

import java.util.List;

import org.junit.jupiter.api.Test;

class LogonAndScanTest {

	@Test
	void logon() {
		DftMachineService s = service();
		// Employee 101 is stored with an empty password; with the last argument false the logon
		// returns false.
		assertFalse(s.logon("101", "nuova", false)); // primo accesso: nessuna password
		assertTrue(s.logon("101", "nuova", true)); // LogonDialog la imposta
		// A new service instance accepts the password, so setting it on the previous call stored
		// it beyond that instance.
		assertTrue(service().logon("101", "nuova", false));
		assertFalse(s.isLoggedAdmin());
		assertThrows(VideoRuntimeException.class, () -> s.logon("101", "errata", false));
		assertThrows(VideoRuntimeException.class, () -> s.logon("999", "pw", false));
		assertThrows(VideoRuntimeException.class, () -> s.logon("abc", "pw", false));
		assertThrows(VideoRuntimeException.class, () -> s.logon("103", "pw", false)); // impiegato
		assertTrue(s.logon("104", "pw", false));
		assertTrue(s.isLoggedAdmin());
	}

	@Test
	void barcodeScan() {
		DftMachineService s = service();
		MachineTool tool = s.getObject(MachineTool.class, "M01");
		// UDM della fase C10: la macchina lavora la fase successiva C20
		ToolProdData tpd = s.getProdData("(P)UDM000000001", tool, false);
		assertEquals("C20", tpd.getCycle().getBarcode());
		assertEquals("UDM000000001", tpd.getBarcode().getId());
		assertEquals(ToolProdStatus.STOP, tpd.getStatus());
		assertEquals("D20", s.getProdData("D20", tool, false).getCycle().getBarcode());
		// UDM di materia prima: viene ubicata alla macchina e l'operatore avvisato
		assertThrows(WarningException.class, () -> s.getProdData("(P)UDM000000002", tool, false));
		assertEquals("P1", s.getObject(ItemBarcode.class, "UDM000000002").getPosition());
		assertThrows(VideoRuntimeException.class, () -> s.getProdData("(P)UDM000000003", tool, false)); // chiusa
		assertThrows(VideoRuntimeException.class, () -> s.getProdData("(P)UDM000000009", tool, false)); // inesistente
		// particolare EN9100: la macchina ha un ciclo di un'altra macchina, senza barcode letto
		CycleCRow en9100 = tx(em -> {
			ItemType type = make(ItemType.class, "code", "EN", "en9100", true);
			Item art = make(Item.class, "code", "ART9", "version", "A", "itemTypeCode", "EN");
			CycleCRow c = make(CycleCRow.class, "key", key(1009, 10), "barcode", "E10", "product", art,
					"task", em.find(Task.class, "T20"), "tool", em.find(MachineTool.class, "M02"), "version", "A", "spc", "");
			List.of(type, art, c).forEach(em::persist);
			return c;
		});
		// The status row of M01 now points at the E10 cycle of M02, so a call with no scanned code
		// is refused with a message naming M02.
		quality(tool, "cycle", en9100);
		assertEquals("Macchina presente a ciclo M02 difforme per particolare EN9100",
				assertThrows(VideoRuntimeException.class, () -> s.getProdData(null, tool, false)).getMessage());
	}
}
