/*
 * Drives the machine dialogs on a real SWT display without a workbench. Each test opens a dialog
 * with setBlockOnOpen(false) so that open returns, types into fields located with TestData.find
 * and presses buttons by label through press and ok. Message boxes raised during a press are
 * answered by TestData.answering. Most tests use the shared database fixture; the end-of-shift
 * test also sends mail to an in-process GreenMail SMTP server. The parent shell is new for each
 * test and disposed after it.
 */
package com.pelladex.machine.dialogs;

import static com.pelladex.machine.TestData.answering;
import static com.pelladex.machine.TestData.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdJobStopTool;
import com.pelladex.machine.TestData;
import com.pelladex.videosupport.NumericText;

import jakarta.mail.internet.MimeMessage;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Dialoghi senza OSGi sotto Xvfb: aperti senza bloccare, valori scritti nei campi, OK premuto sul pulsante.
 */
class DialogsTest {

	/**
	 * GreenMail on a free port; the mail test copies that port into the smtp system properties.
	 */
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	private final Display display = Display.getDefault();
	private final Shell shell = new Shell(display);

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	@Test
	void drawingDialogRendersThePdfIntoTheCanvas() {
		new DrawingDialog(shell, Path.of("../stubs/files/sample-drawing.pdf")).open();
		// The drawing's shell is located by its title among all shells of the display.
		Shell drawing = Stream.of(display.getShells()).filter(s -> s.getText().equals("Disegno sample-drawing.pdf")).findFirst().get();
		// prima pagina A4 orizzontale (842 x 595 punti) a 300 dpi
		SWTImageCanvas canvas = find(drawing, SWTImageCanvas.class).get(0);
		// 842 points at 300 dpi is 842 / 72 * 300 = 3508.3, kept as 3508; 595 points gives 2479.2,
		// kept as 2479.
		assertEquals(3508, canvas.getImageData().width);
		assertEquals(2479, canvas.getImageData().height);
		drawing.dispose();
	}

	@Test
	void endShiftAtOrderCloseNeedsTheBarcodeAndWarnsOfMissingMaterial() throws Exception {
		TestData.load();
		// The mail settings are set before the dialog is built and before any warning can send
		// mail.
		System.setProperty("smtp.server", "localhost:" + mail.getSmtp().getPort());
		System.setProperty("smtp.from", "macchina@localhost");
		System.setProperty("smtp.to.mp", "magazzino@localhost");
		ToolProdData toolData = new ToolProdData();
		toolData.setTool(TestData.tool);
		toolData.setCycle(TestData.cycle);
		ToolProdJob job = new ToolProdJob();
		job.setCycle(TestData.cycle);
		job.setStartDate(LocalDateTime.now().minusHours(2));
		EndShiftDialog d = new EndShiftDialog(shell, false, false, true, new BigDecimal(150), job, TestData.service, toolData);
		d.setBlockOnOpen(false);
		d.open();
		// Every press that may raise an "Attenzione" box runs inside answering, which presses OK
		// on each box and collects its texts.
		List<String> warnings = answering("Attenzione", IDialogConstants.OK_LABEL, () -> {
			List<Text> texts = find(d.getShell(), Text.class);
			// The quantity field is the Text inside a NumericText; the barcode is the first other
			// editable Text.
			texts.stream().filter(t -> t.getParent() instanceof NumericText).findFirst().get().setText("120");
			Text barcode = texts.stream().filter(t -> !(t.getParent() instanceof NumericText) && (t.getStyle() & SWT.READ_ONLY) == 0)
					.findFirst().get();

			// The first OK, without a barcode, must be refused: the shell stays open with an error
			// message.
			ok(d);
			assertFalse(d.getShell().isDisposed());
			assertEquals("Occorre indicare il barcode del cassone", d.getErrorMessage());
			// niente avvisi né posta finché i dati non sono completi
			assertEquals(0, mail.getReceivedMessages().length);
			barcode.setText("CASS01");
			ok(d);
		});
		assertEquals(IDialogConstants.OK_ID, d.getReturnCode());
		assertEquals(new BigDecimal(120), d.getQuantity());
		assertEquals("CASS01", d.getBarcode());
		// 0,5 a pezzo di T7MP per 400 pezzi nei cassoni + 120: nessun barcode a bordo macchina
		assertTrue(warnings.contains("La materia prima presente a bordo macchina è insufficiente"), warnings.toString());
		MimeMessage[] sent = mail.getReceivedMessages();
		// Exactly one message reaches the server, and it names the machine and the material.
		assertEquals(1, sent.length);
		assertEquals("Rilevato componente insufficiente per la produzione su macchina T7M", sent[0].getSubject());
		assertTrue(GreenMailUtil.getBody(sent[0]).contains("T7MP"));
	}

	@Test
	void endShiftWithoutAJobTakesTheQuantity() throws Exception {
		TestData.load();
		EndShiftDialog d = new EndShiftDialog(shell, false, false, false, new BigDecimal(10), null, TestData.service, toolData(TestData.cycle));
		d.setBlockOnOpen(false);
		d.open();
		ok(d);
		assertEquals(IDialogConstants.OK_ID, d.getReturnCode());
		// compareTo rather than equals, so a different scale such as 10.00 still matches.
		assertEquals(0, new BigDecimal(10).compareTo(d.getQuantity()));
	}

	@Test
	void logonFirstAccessWithABlankPasswordLogsNobodyOn() throws Exception {
		TestData.load();
		LogonDialog d = new LogonDialog(shell, TestData.service);
		d.setBlockOnOpen(false);
		d.open();
		// Only the editable fields count: the first is the employee code, the second the password.
		List<Text> texts = find(d.getShell(), Text.class).stream().filter(t -> (t.getStyle() & SWT.READ_ONLY) == 0).toList();
		texts.get(0).setText("70701");
		texts.get(1).setText("   ");
		// The "Primo accesso" question is answered yes, yet with a blank password nobody may be
		// logged on and the dialog stays open.
		answering("Primo accesso", IDialogConstants.YES_LABEL, () -> press(d, "OK avvio"));
		assertFalse(d.getShell().isDisposed());
		assertFalse(TestData.service.isLoggedOn());
		d.close();
	}

	@Test
	void lotChangeWithoutACycleInProgressTakesTheScannedLot() throws Exception {
		TestData.load();
		// toolData(null) gives the machine without a cycle in progress.
		ChangeLotDialog d = new ChangeLotDialog(shell, TestData.service, toolData(null), false);
		d.setBlockOnOpen(false);
		d.open();
		find(d.getShell(), Text.class).stream().filter(t -> (t.getStyle() & SWT.READ_ONLY) == 0).findFirst().get().setText("T7BC20");
		ok(d);
		assertEquals(IDialogConstants.OK_ID, d.getReturnCode());
		assertEquals("T7BC20", d.getBarcode());
	}

	@Test
	void instrumentCheckOpensWithoutACycle() throws Exception {
		TestData.load();
		InstrumentDialog d = new InstrumentDialog(shell, TestData.tool, true, TestData.service, toolData(null));
		d.setBlockOnOpen(false);
		d.open();
		// Even without a cycle, the dialog must offer the approval question button.
		assertTrue(find(d.getShell(), Button.class).stream().anyMatch(b -> b.getText().equals("E' presente il benestare?")));
		d.close();
	}

	@Test
	void selectToolTableEditsFeedTheReplacedTools() throws Exception {
		TestData.load();
		ToolProdData toolData = new ToolProdData();
		toolData.setTool(TestData.tool);
		toolData.setCycle(TestData.cycle);
		SelectToolDialog d = new SelectToolDialog(shell, TestData.service.getToolsList(toolData));
		d.setBlockOnOpen(false);
		d.open();
		Table table = find(d.getShell(), Table.class).get(0);
		// JFace lega ogni colonna al suo ViewerColumn con la chiave ViewerColumn.COLUMN_VIEWER_KEY
		TableViewer viewer = (TableViewer) ((TableViewerColumn) table.getColumn(0).getData("org.eclipse.jface.columnViewer")).getViewer();
		// The fixture's only tool row, T7UT1 in P1.
		Object row = viewer.getElementAt(0);
		// colonna 0 "Sostit.": la casella si spunta all'attivazione
		viewer.editElement(row, 0);
		// colonna 2 "Pezzi scartati": testo confermato con Invio
		viewer.editElement(row, 2);
		// While the cell is being edited, the editor's Text is a child of the table, so it is the
		// first Text found there.
		Text editor = find(table, Text.class).get(0);
		editor.setText("4");
		// DefaultSelection is the Enter key, which confirms the typed value into the row.
		editor.notifyListeners(SWT.DefaultSelection, null);
		ok(d);

		List<ToolProdJobStopTool> tools = d.getReplacedTools();
		assertEquals(1, tools.size());
		assertEquals("T7UT1", tools.get(0).getTool().getCode());
		assertEquals("P1", tools.get(0).getPosition());
		assertFalse(tools.get(0).isTurned());
		assertEquals(new BigDecimal(4), tools.get(0).getScrapQty());
		// The fixture row has profile set, so one profile tool is expected.
		assertEquals(1, d.getReplacedToolsProfile().size());
	}

	@Test
	void endPackagingReadsTheTypedQuantity() {
		EndPackagingDialog d = new EndPackagingDialog(shell, new BigDecimal(12), false, true);
		d.setBlockOnOpen(false);
		d.open();
		// Typed with a decimal comma. BigDecimal.equals also compares scale, so exactly 35.5 with
		// one decimal is expected.
		find(find(d.getShell(), NumericText.class).get(0), Text.class).get(0).setText("35,5");
		ok(d);
		assertEquals(new BigDecimal("35.5"), d.getQuantity());
	}

	/** Dati della macchina di prova T7M, con il ciclo indicato o senza. */
	private static ToolProdData toolData(CycleCRow cycle) {
		ToolProdData toolData = new ToolProdData();
		toolData.setTool(TestData.tool);
		toolData.setCycle(cycle);
		return toolData;
	}

	private static void ok(TitleAreaDialog d) {
		press(d, IDialogConstants.OK_LABEL);
	}

	/**
	 * Sends a Selection event with no event data to the first button with exactly this label; get
	 * fails the test when no button matches.
	 */
	private static void press(TitleAreaDialog d, String label) {
		find(d.getShell(), Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().get()
				.notifyListeners(SWT.Selection, null);
	}
}
