/*
 * Reads the production sheets for the fixture's shift through the machine service and passes them
 * to each print class. It then opens the produced files to check their content: the text of a
 * one-page PDF for the production sheet, and workbooks for the sheet data, scraps, problems and
 * tool usage. Each print must produce exactly one file, which open checks before loading it with
 * Apache POI.
 */
package com.pelladex.machine.parts.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.machine.TestData;
import com.pelladex.machine.services.ProductionSheet;

import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * Le stampe dai fogli di produzione letti da DftMachineService sui dati di prova (un turno di 800 pezzi).
 */
class ReportsTest {

	@Test
	void reportsWriteTheSheetsOfTheOrder() throws Exception {
		TestData.load();
		// ScrapPrint, ProblemPrint e ToolPrint aprono il file con Program.launch
		Display.getDefault();
		List<ProductionSheet> sheets = TestData.service.getProductionSheets(TestData.job);
		// The fixture holds one shift, so one sheet.
		assertEquals(1, sheets.size());

		try (PDDocument pdf = Loader.loadPDF(new ProdSheetPrint().printSheets(sheets).get(0).toFile())) {
			assertEquals(1, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			for (String s : List.of("T7M", "OP 2026/707001/1/20", "ROSSI MARIO", "Rottura inserto Sist.Utensile Fresa D10 P1", "bava",
					"Totale scarti scaricati"))
				assertTrue(text.contains(s), s);
		}
		try (Workbook wb = open(new ProdSheetXlsx().printSheets(sheets))) {
			Sheet sh = wb.getSheet("Dati 0");
			// This sheet stores the quantity as text, not as a number.
			assertEquals("800", sh.getRow(4).getCell(6).getStringCellValue());
			assertEquals("Rottura inserto Sist.Utensile Fresa D10 P1", sh.getRow(8).getCell(5).getStringCellValue());
			// Scrap quantity 3 of the cutter replaced during the stop.
			assertEquals(3, sh.getRow(8).getCell(15).getNumericCellValue());
		}
		try (Workbook wb = open(new ScrapPrint().printScraps(TestData.service.getProductionScraps(TestData.job), sheets))) {
			Sheet sh = wb.getSheet("Dati");
			// The shift quantity is in the first row; the scrap row below holds balloon 5,
			// quantity 2 and the note.
			assertEquals(800, sh.getRow(0).getCell(7).getNumericCellValue());
			assertEquals(5, sh.getRow(1).getCell(0).getNumericCellValue());
			assertEquals(2, sh.getRow(1).getCell(2).getNumericCellValue());
			assertEquals("bava", sh.getRow(1).getCell(5).getStringCellValue());
		}
		try (Workbook wb = open(new ProblemPrint().printProblems(TestData.service.getProductionProblems(TestData.job)))) {
			assertEquals("Rottura inserto", wb.getSheet("Dati").getRow(1).getCell(2).getStringCellValue());
		}
		try (Workbook wb = open(new ToolPrint().printSheets(sheets, TestData.service))) {
			// 800 pezzi in 7,5 ore di lavoro: alle 8:00 (2 ore) la fresa ne ha fatti 213
			Sheet sh = wb.getSheet("Dati");
			assertEquals("T7UT1", sh.getRow(1).getCell(0).getStringCellValue());
			// The 8-hour shift minus the 30-minute stop leaves 7.5 hours; 800 / 7.5 * 2 = 213.3,
			// which appears as 213.
			assertEquals(213, sh.getRow(1).getCell(4).getNumericCellValue());
			sh = wb.getSheet("Dati di riepilogo");
			assertEquals("OP 2026/707001/1", sh.getRow(0).getCell(1).getStringCellValue());
			assertEquals(800, sh.getRow(0).getCell(3).getNumericCellValue());
			// il prezzo del consumabile (20) vale sul costo a listino (50), nella riga e nel totale
			assertEquals(20, sh.getRow(2).getCell(13).getNumericCellValue());
			assertEquals(20, sh.getRow(3).getCell(13).getNumericCellValue());
		}
	}

	/**
	 * Fails unless the print produced exactly one file, then loads it as a workbook that the
	 * caller closes through try-with-resources.
	 */
	private static Workbook open(List<Path> docs) throws Exception {
		assertEquals(1, docs.size());
		return WorkbookFactory.create(docs.get(0).toFile());
	}
}
