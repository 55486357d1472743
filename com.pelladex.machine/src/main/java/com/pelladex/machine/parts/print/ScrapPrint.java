/*
 * Builds a scrap summary workbook from scraps grouped by balloon drawing number, with their three
 * quantities summed. Each group is printed as one row per distinct detail note. The header row
 * also carries the highest progressive quantity among the production sheets, or zero when there
 * are none. The file is written to a temp path and then opened with the associated desktop
 * program.
 */
package com.pelladex.machine.parts.print;

import com.pelladex.logistic.data.model.ToolProdScrap;
import com.pelladex.logistic.data.model.ToolProdScrapDetail;
import com.pelladex.machine.services.ProductionSheet;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.program.Program;
import org.openpdf.text.DocumentException;

public class ScrapPrint extends APdfPrint {

	DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT);

	public List<Path> printScraps(List<ToolProdScrap> scraps, List<ProductionSheet> sheets)
			throws IOException, DocumentException {
		// TreeMap orders groups by ascending balloon number and compares keys with compareTo, so
		// 1.0 and 1.00 share a group.
		Map<BigDecimal, ScrapHistory> histories = new TreeMap<>();
		scraps.forEach(s -> {
			ScrapHistory history = histories.computeIfAbsent(s.getBallunedDrawing(), k -> new ScrapHistory());
			// The element text is set once per group, from its first scrap: the control quote
			// type's description, or the fixed out-of-cycle text when there is none.
			if (history.element == null)
				history.element = Optional.ofNullable(s.getControlQuote()).map(m -> m.getType())
						.map(m -> m.getDescription()).orElse("Scarto fuori ciclo di controllo");
			history.qty1 = history.qty1.add(s.getQuantity1());
			history.qty2 = history.qty2.add(s.getQuantity2());
			history.qty3 = history.qty3.add(s.getQuantity3());
			history.details.addAll(s.getDetails());
		});
		// highest progressive quantity among the sheets
		BigDecimal prodQty = sheets.stream().map(ps -> ps.getQty()).reduce(BigDecimal.ZERO,
				(a, b) -> a.compareTo(b) > 0 ? a : b);
		List<Path> docs = new ArrayList<>();
		Path path = Files.createTempFile("riepilogoscarti", ".xlsx");
		docs.add(path);
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("Dati");
			Row row = sheet.createRow(0);
			row.createCell(0).setCellValue("Pallinatura");
			row.createCell(1).setCellValue("Elemento");
			row.createCell(2).setCellValue("Minorato");
			row.createCell(3).setCellValue("Maggiorato");
			row.createCell(4).setCellValue("Altro");
			row.createCell(5).setCellValue("Note");
			row.createCell(6).setCellValue("Totale pezzi prodotti");
			row.createCell(7).setCellValue(prodQty.doubleValue());
			int i = 0;
			// Data rows start at row 1 because i is incremented before each row is created.
			for (BigDecimal balloon : histories.keySet()) {
				for (ScrapHistory line : histories.get(balloon).getDetail()) {
					i++;
					row = sheet.createRow(i);
					row.createCell(0).setCellValue(balloon.doubleValue());
					row.createCell(1).setCellValue(line.element);
					row.createCell(2).setCellValue(line.qty1.doubleValue());
					row.createCell(3).setCellValue(line.qty2.doubleValue());
					row.createCell(4).setCellValue(line.qty3.doubleValue());
					row.createCell(5).setCellValue(line.note);
				}

			}
			try (OutputStream os = Files.newOutputStream(path);) {
				wb.write(os);
			}
			if (path != null) {
				// Program.launch asks the operating system to open the file with the program
				// registered for .xlsx.
				Program.launch(path.toString());
			}
		}
		return docs;
	}

	/**
	 * Accumulator for one balloon group, reused by getDetail as the output row for each note.
	 */
	private class ScrapHistory {
		private String element = null;
		private BigDecimal qty1 = BigDecimal.ZERO;
		private BigDecimal qty2 = BigDecimal.ZERO;
		private BigDecimal qty3 = BigDecimal.ZERO;
		private String note = "";
		private List<ToolProdScrapDetail> details = new ArrayList<>();
		
		// groups the details by note; without details the summary itself is the only line
		private Collection<ScrapHistory> getDetail(){
			if(details==null || details.isEmpty())
				return Arrays.asList(this);
			else {
				// LinkedHashMap keeps notes in order of first appearance, and a null note joins
				// the empty-note group. Details "A"(1,0,0), null(0,2,0), "A"(0,0,1) give rows "A"
				// 1/0/1 and "" 0/2/0; the group's own summed quantities are then not printed.
				Map<String, ScrapHistory> byNote= new LinkedHashMap<>();
				for(ToolProdScrapDetail d:details) {
					String n=Optional.ofNullable(d.getNote()).orElse("");
					ScrapHistory group=byNote.computeIfAbsent(n, (k)->new ScrapHistory());
					group.note= n;
					group.element= this.element;
					group.qty1= group.qty1.add(d.getQuantity1());
					group.qty2= group.qty2.add(d.getQuantity2());
					group.qty3= group.qty3.add(d.getQuantity3());
				}
				return byNote.values();
			}
			
		}
	}
}
