/*
 * Opens PropertiesUI without blocking on a real SWT shell, edits its text fields found by content
 * or text limit, presses buttons by firing their selection listeners, and reads the values back
 * through new MachinePreferences objects as a restart would. A second part checks that a setter on
 * a fresh object followed by store persists without any getter in between.
 */
package com.pelladex.machine.services.inner;

import static com.pelladex.machine.services.inner.MachineFixture.service;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelladex.machine.connector.ConnectorType;
import com.pelladex.machine.services.preferences.MachinePreferences;
import com.pelladex.machine.services.video.dialog.PropertiesUI;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Parametri macchina (MachineParmsHandler): PropertiesUI sulle preferenze del servizio, riletta da un nuovo oggetto
 * come al riavvio.
 */
class MachineParametersTest {

	@Test
	void editsAreStoredAndReadBackAtTheNextStart() throws Exception {
		// The preferences are reset to a single machine M01 with a known connector string, so the
		// dialog shows one row whose text can be found by value.
		MachinePreferences prefs = service().getPreferences();
		prefs.getToolCodes().clear();
		prefs.addToolCode("M01");
		prefs.setConnectorType("M01", ConnectorType.MTCONNECT);
		prefs.setConnectorString("M01", "http://old");
		prefs.setConnectorUser("M01", "");
		prefs.setConnectorPassword("M01", "");
		prefs.setConnectorSearchString("M01", "");
		prefs.store();

		Shell shell = new Shell(Display.getDefault());
		try {
			PropertiesUI d = new PropertiesUI(shell, prefs);
			// With blocking off, open returns at once and the test can change widgets on the same
			// thread.
			d.setBlockOnOpen(false);
			d.open();
			List<Text> texts = find(d.getShell(), Text.class);
			// get throws if no text holds the old value, which fails the test.
			texts.stream().filter(t -> t.getText().equals("http://old")).findFirst().get().setText("http://localhost:5000/current");
			// una macchina aggiunta dopo aver scritto nella riga di M01
			texts.stream().filter(t -> t.getTextLimit() == 3).findFirst().get().setText("M02");
			// M02 is added after M01's edit; the OK press must keep both, as the read-back checks.
			press(d.getShell(), "+");
			press(d.getShell(), IDialogConstants.OK_LABEL);
		} finally {
			// Disposing the parent shell also disposes the dialog's shell.
			shell.dispose();
		}
		MachinePreferences read = new MachinePreferences();
		assertEquals(List.of("M01", "M02"), read.getToolCodes());
		assertEquals("http://localhost:5000/current", read.getConnectorString("M01"));

		// setter su un oggetto nuovo, poi store senza getter in mezzo
		MachinePreferences fresh = new MachinePreferences();
		fresh.setConnectorString("M02", "opc.tcp://localhost:4840/machine");
		fresh.store();
		assertEquals("opc.tcp://localhost:4840/machine", new MachinePreferences().getConnectorString("M02"));
	}

	private static void press(Composite c, String label) {
		find(c, Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().get().notifyListeners(SWT.Selection, null);
	}

	/**
	 * Depth-first over nested composites in child order, so findFirst picks the first match in
	 * tree order.
	 */
	private static <T extends Control> List<T> find(Composite c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite comp)
				found.addAll(find(comp, type));
		}
		return found;
	}
}
