/*
 * Exports a list of ToolProdJobStop records to a one-sheet Excel workbook in a temp file, opens it
 * with the desktop's associated program, and returns the path in a one-element list. Row 0 holds
 * five column titles, and each stop fills the next row in list order: start and due date as Excel
 * dates, the note, and the descriptions of the start and end problems.
 */
package com.pelladex.machine.parts.print;

import com.pelladex.logistic.data.model.ToolProdJobStop;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.program.Program;
import org.openpdf.text.DocumentException;

public class ProblemPrint extends APdfPrint {
	
	/**
	 * Not read by printProblems; the dates are written as Excel date values, not as formatted
	 * text.
	 */
	DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT);

	public List<Path> printProblems(List<ToolProdJobStop> stops) throws IOException, DocumentException {
		List<Path> docs = new ArrayList<>();
		Path path = Files.createTempFile("riepilogoproblemi", ".xlsx");
		docs.add(path);
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("Dati");
			Row row = sheet.createRow(0);
			Cell cell = row.createCell(0);
			cell.setCellValue("Data inizio");
			cell = row.createCell(1);
			cell.setCellValue("data fine");
			cell = row.createCell(2);
			cell.setCellValue("Note");
			cell = row.createCell(3);
			cell.setCellValue("Problema segnalato ad avvio");
			cell = row.createCell(4);
			cell.setCellValue("Problema confermato a fine");
			// Row counter; it is incremented before each createRow, so the first stop lands on row
			// 1 under the titles.
			int i = 0;
			// One style is created outside the loop and shared by every date cell, so the workbook
			// does not get a new style per row.
			CellStyle cs = wb.createCellStyle();
			cs.setDataFormat((short) 22);
			for (ToolProdJobStop s : stops) {
				i++;
				row = sheet.createRow(i);
				cell = row.createCell(0);
				// getExcelDate converts the date to Excel's serial day number; only the style
				// applied next makes it display as a date.
				cell.setCellValue(DateUtil.getExcelDate(s.getStartDate()));
				cell.setCellStyle(cs);
				cell = row.createCell(1);
				cell.setCellValue(DateUtil.getExcelDate(s.getDueDate()));
				cell.setCellStyle(cs);
				cell = row.createCell(2);
				// Null notes and missing problems become empty strings, so all five cells are
				// written on every row.
				cell.setCellValue(s.getNote() != null ? s.getNote() : "");
				cell = row.createCell(3);
				cell.setCellValue(s.getStartProblem() != null ? s.getStartProblem().getDescription() : "");
				cell = row.createCell(4);
				cell.setCellValue(s.getEndProblem() != null ? s.getEndProblem().getDescription() : "");
			}
			// The workbook is written out before launch, so the external program opens a complete
			// file.
			try (OutputStream os = Files.newOutputStream(path); ) {
				wb.write(os);
			}
			if (path != null) {
				Program.launch(path.toString());
			}
		}
		return docs;
	}

}
