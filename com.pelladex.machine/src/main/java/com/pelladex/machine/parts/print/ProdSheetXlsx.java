/*
 * Writes production sheets into one .xlsx workbook in a temporary file, with one worksheet per
 * sheet. Each worksheet gets the header block first at row 0. The stop, scrap, package and
 * closed-scrap sections are then appended in that order, each method taking the next free row
 * index and returning the one after its last row. Most sections open with two empty spacer rows
 * and a caption row. Wide text columns are built by creating every blank cell of a span and
 * merging it. Header and closed-scrap dates and quantities become text through the two shared
 * formatters.
 */
package com.pelladex.machine.parts.print;

import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.ToolProdJobStopTool;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.machine.dialogs.prodSheet.PackageData;
import com.pelladex.machine.dialogs.prodSheet.ScrapData;
import com.pelladex.machine.dialogs.prodSheet.StopData;
import com.pelladex.machine.services.ProductionSheet;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openpdf.text.DocumentException;

public class ProdSheetXlsx {

	/**
	 * Localized short date and time, so the text follows the JVM default locale; used for the
	 * shift period in the header and for the scrap-cleaning date.
	 */
	DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT);
	/**
	 * Whole numbers with grouping and no decimals; DecimalFormat rounds half-even, so 1234.5
	 * prints as "1,234" under an English locale, and the separator follows the default locale.
	 */
	private NumberFormat dftFormatter = new DecimalFormat("#,###");
	
	/**
	 * The returned list holds exactly one path, a temp file with a random name part. The workbook
	 * is written once, after every worksheet is built, while still open in the try block.
	 * Worksheet names come from a counter starting at 0, so the second sheet is "Dati 1".
	 */
	public List<Path> printSheets(List<ProductionSheet> sheets) throws IOException, DocumentException {
		List<Path> docs= new ArrayList<>();
		Path path = Files.createTempFile("fogliolavoro",".xlsx");
		docs.add(path);
		int sheetIndex=0;
		try (Workbook wb = new XSSFWorkbook()) {
		for (ProductionSheet sheet : sheets) {
				Sheet sh= wb.createSheet("Dati "+sheetIndex++);
				// The header has to come first: it always starts at row 0, returns 5, and its
				// merged regions use those fixed row numbers.
				int rowIndex= buildHeader(sh, sheet);
				rowIndex= buildStops(sh, sheet, rowIndex);
				rowIndex= buildScraps(sh, sheet, rowIndex);
				rowIndex= buildPackages(sh, sheet, rowIndex);
				buildClosedScraps(sh, sheet, rowIndex);
				// Autosizing runs after all sections exist, so widths cover every row; only
				// columns 0 to 13 are sized.
				for(int i=0;i<14;i++) {
					sh.autoSizeColumn(i);
				}
			}
		try(OutputStream os= Files.newOutputStream(path);){
			wb.write(os);
		}
		}
		return docs;
	}

	/**
	 * Appends the stop section and returns the next free row. Called with row 5, rows 5 and 6 stay
	 * empty, the caption goes on row 7 and the first stop on row 8.
	 */
	private int buildStops(Sheet sh, ProductionSheet sheet, int rowno) throws DocumentException {
		int actrow=0;
		Row row = sh.createRow(rowno++);
		row= sh.createRow(rowno++);
		// actrow is read after the increment, so it holds the index of the caption row created
		// next, which the merges below target.
		actrow=rowno;
		row= sh.createRow(rowno++);
		row.createCell(0).setCellValue("Inizio");
		row.createCell(1).setCellValue("Fine");
		row.createCell(2).setCellValue("Causa");
		// The blank cells inside each span are created so the whole merged region exists; Causa
		// spans columns 2–4 and Note spans 5–13.
		row.createCell(3);
		row.createCell(4);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 2,4));
		row.createCell(5).setCellValue("Note");
		row.createCell(6);
		row.createCell(7);
		row.createCell(8);
		row.createCell(9);
		row.createCell(10);
		row.createCell(11);
		row.createCell(12);
		row.createCell(13);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 5,13));
		row.createCell(14).setCellValue("Minuti");
		row.createCell(15).setCellValue("Pezzi scartati");
		// one line per tool operation of a stop, or a single line when the stop touched no tools
		List<StopData> stopData= sheet.getJob().getStops().stream()
				.flatMap(s->{
					// A stop counts as having no tools only when all three lists are null or
					// empty; it then yields one row with an empty label and zero scrap.
					if((s.getTools()==null || s.getTools().size()==0) &&
							(s.getTurnedTools()==null || s.getTurnedTools().size()==0) &&
							(s.getReplacedTools()==null || s.getReplacedTools().size()==0)) {
						return Stream.of(new StopData(s,"",BigDecimal.ZERO));
					}
					else {
						// Otherwise rows come from getTools, then getTurnedTools, then
						// getReplacedTools, in that order, and only the last kind carries a scrap
						// quantity; a stop with two tools and one replaced tool gives three rows.
						List<StopData> datas= new ArrayList<>();
						if(s.getTools()!=null)
							for(Item i:s.getTools()) datas.add(new StopData(s,"Sost.Utensile "+i.getDescription(),BigDecimal.ZERO));
						if(s.getTurnedTools()!=null)
							for(Item i:s.getTurnedTools()) datas.add(new StopData(s,"Girato Utensile "+i.getDescription(),BigDecimal.ZERO));
						if(s.getReplacedTools()!=null)
							for(ToolProdJobStopTool i:s.getReplacedTools()) datas.add(new StopData(s,(i.isTurned()?"Girato Utensile ":"Sist.Utensile ")+i.getTool().getDescription()+(i.getPosition()!=null? " "+i.getPosition():""),i.getScrapQty()));
						return datas.stream();
					}	
				})
				.collect(Collectors.toList());
			for (StopData sd:stopData)
			{
				actrow=rowno;
				row = sh.createRow(rowno++);
				row.createCell(0).setCellValue(sd.getStartDate());
				row.createCell(1).setCellValue(sd.getDueDate());
				row.createCell(2).setCellValue(sd.getCause());
				row.createCell(3);
				row.createCell(4);
				sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 2,4));
				row.createCell(5).setCellValue(sd.getNote());
				row.createCell(6);
				row.createCell(7);
				row.createCell(8);
				row.createCell(9);
				row.createCell(10);
				row.createCell(11);
				row.createCell(12);
				row.createCell(13);
				sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 5,13));
				row.createCell(14).setCellValue(sd.getTime());
				// intValue drops the fractional part, so a scrap quantity of 2.7 shows as 2.
				row.createCell(15).setCellValue(sd.getScrapQty().intValue());
		}
		return rowno;
	}

	
	/**
	 * Same layout as the stops: two blank rows, a caption, then one row per scrap. Characteristic
	 * is merged over columns 1–3 and Note over 4–8, while the time and the three quantities fill
	 * columns 9–12.
	 */
	private int buildScraps(Sheet sh, ProductionSheet sheet, int rowno) throws DocumentException {
		int actrow=0;
		Row row = sh.createRow(rowno++);
		row= sh.createRow(rowno++);
		actrow=rowno;
		row= sh.createRow(rowno++);
		row.createCell(0).setCellValue("Pall.");
		row.createCell(1).setCellValue("Caratteristica");
		row.createCell(2);
		row.createCell(3);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 1,3));
		row.createCell(4).setCellValue("Note");
		row.createCell(5);
		row.createCell(6);
		row.createCell(7);
		row.createCell(8);
		row.createCell(9);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 4,8));
		row.createCell(9).setCellValue("Ora");
		row.createCell(10).setCellValue("Min.");
		row.createCell(11).setCellValue("Magg.");
		row.createCell(12).setCellValue("Altri");
		// The simple-setup flag passed to each ScrapData is false when the job is absent.
		List<ScrapData> scrapData= sheet.getScraps().stream()
			.map(p->new ScrapData(p, Optional.ofNullable(sheet.getJob()).map(j->j.isSimpleSetup()).orElse(false)))
			.collect(Collectors.toList());
		
		for (ScrapData sd:scrapData)
		{
			actrow=rowno;
			row = sh.createRow(rowno++);
			row.createCell(0).setCellValue(sd.getBalluned());
			row.createCell(1).setCellValue(sd.getDescription());
			row.createCell(2);
			row.createCell(3);
			sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 1,3));
			row.createCell(4).setCellValue(sd.getNote());
			row.createCell(5);
			row.createCell(6);
			row.createCell(7);
			row.createCell(8);
			row.createCell(9);
			sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 4,8));
			row.createCell(9).setCellValue(sd.getTime());
			row.createCell(10).setCellValue(sd.getQty1());
			row.createCell(11).setCellValue(sd.getQty2());
			row.createCell(12).setCellValue(sd.getQty3());
		}
		return rowno;
	}
	
	/**
	 * Appends the packages, one row each, with quantity merged over columns 0–2 and unload time
	 * over 3–8.
	 */
	private int buildPackages(Sheet sh, ProductionSheet sheet, int rowno) throws DocumentException {
		int actrow=0;
		Row row = sh.createRow(rowno++);
		row= sh.createRow(rowno++);
		actrow=rowno;
		row= sh.createRow(rowno++);
		row.createCell(0).setCellValue("Quantità cassone");
		row.createCell(1);
		row.createCell(2);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 0,2));
		row.createCell(3).setCellValue("Data/Ora scarico");
		row.createCell(4);
		row.createCell(5);
		row.createCell(6);
		row.createCell(7);
		row.createCell(8);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 3,8));
		List<PackageData> packageData= sheet.getPackages().stream().map(p->new PackageData(p)).collect(Collectors.toList());
		
		for (PackageData pd:packageData)
		{
			actrow=rowno;
			row = sh.createRow(rowno++);
			row.createCell(0).setCellValue(pd.getQty());
			row.createCell(1);
			row.createCell(2);
			sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 0,2));
			row.createCell(3).setCellValue(pd.getTime());
			row.createCell(4);
			row.createCell(5);
			row.createCell(6);
			row.createCell(7);
			row.createCell(8);
			sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 3,8));
		}
		return rowno;
	}
	
	/**
	 * Writes one summary row. When the list is null or empty it writes nothing, not even the
	 * spacer rows, and returns the row index unchanged.
	 */
	private int buildClosedScraps(Sheet sh, ProductionSheet sheet, int rowno) {
		if(sheet.getClosedScraps()==null|| sheet.getClosedScraps().isEmpty()) return rowno;
		
		int actrow=0;
		Row row = sh.createRow(rowno++);
		row = sh.createRow(rowno++);
		actrow=rowno;
		row = sh.createRow(rowno++);
		row.createCell(0).setCellValue("Data/Ora pulizia scarti");
		row.createCell(1);
		row.createCell(2);
		row.createCell(3);
		row.createCell(4);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 0,4));
		row.createCell(5).setCellValue("Totale scarti scaricati");
		row.createCell(6);
		row.createCell(7);
		row.createCell(8);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 5,8));
		
		// Adds all three quantities of every closed scrap: scraps (1,2,0) and (3,0,1) give 7,
		// printed through the grouping formatter.
		BigDecimal qty= sheet.getClosedScraps().stream().map(s->s.getQuantity1().add(s.getQuantity2()).add(s.getQuantity3())).
				reduce(BigDecimal.ZERO, (a,b)->a.add(b));
		// close date of the first closed scrap
		LocalDateTime date= sheet.getClosedScraps().stream().map(s->s.getCloseDate()).reduce((a,b)->a).orElse(null);
		actrow=rowno;
		row = sh.createRow(rowno++);
		row.createCell(0).setCellValue(date.format(dateFormatter));
		row.createCell(1);
		row.createCell(2);
		row.createCell(3);
		row.createCell(4);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 0,4));
		row.createCell(5).setCellValue(dftFormatter.format(qty));
		row.createCell(6);
		row.createCell(7);
		row.createCell(8);
		sh.addMergedRegion(new CellRangeAddress(actrow, actrow, 5,8));
		return rowno;
	}
	
	/**
	 * Writes five fixed rows, 0–4, and returns 5. Each row holds two label/value pairs, and each
	 * of the four cells is merged over two columns (0–1, 2–3, 4–5, 6–7). The merge coordinates are
	 * literal row numbers, so this layout holds only while the header starts at row 0.
	 */
	private int buildHeader(Sheet sh, ProductionSheet sheet) throws DocumentException {
		int rowno=0;
		Row row = sh.createRow(rowno++);
		row.createCell(0).setCellValue("Macchina");
		row.createCell(1);
		sh.addMergedRegion(new CellRangeAddress(0,
				0, 0, 1));
		row.createCell(2).setCellValue(sheet.getJob().getTool().getCode());
		row.createCell(3);
		sh.addMergedRegion(new CellRangeAddress(0,
				0, 2, 3));
		row.createCell(4).setCellValue("Descrizione");
		row.createCell(5);
		sh.addMergedRegion(new CellRangeAddress(0,
				0, 4, 5));
		row.createCell(6).setCellValue(sheet.getJob().getTool().getDescription());
		row.createCell(7);
		sh.addMergedRegion(new CellRangeAddress(0,
				0, 6, 7));	
		row=sh.createRow(rowno++);
		row.createCell(0).setCellValue("Lotto di produzione");
		row.createCell(1);
		sh.addMergedRegion(new CellRangeAddress(1,
				1, 0, 1));
		row.createCell(2).setCellValue(sheet.getJob().getCycle().getKey().toString());
		row.createCell(3);
		sh.addMergedRegion(new CellRangeAddress(1,1
				, 2, 3));
		row.createCell(4).setCellValue("Turno di produzione");
		row.createCell(5);
		sh.addMergedRegion(new CellRangeAddress(1,
				1, 4, 5));
		// The shift text is the start date, a space, then the due date when present; without a due
		// date it ends in a trailing space.
		row.createCell(6).setCellValue(sheet.getJob().getStartDate().format(dateFormatter)+" "+(sheet.getJob().getDueDate()!=null?sheet.getJob().getDueDate().format(dateFormatter):""));
		row.createCell(7);
		sh.addMergedRegion(new CellRangeAddress(1,1
				, 6, 7));	
		row=sh.createRow(rowno++);
		row.createCell(0).setCellValue("Prodotto");
		row.createCell(1);
		sh.addMergedRegion(new CellRangeAddress(2,2
				, 0, 1));
		row.createCell(2).setCellValue(sheet.getJob().getCycle().getProduct().getCode());
		row.createCell(3);
		sh.addMergedRegion(new CellRangeAddress(2,2
				, 2, 3));
		row.createCell(4).setCellValue("Descrizione");
		row.createCell(5);
		sh.addMergedRegion(new CellRangeAddress(2,2
				, 4, 5));
		row.createCell(6).setCellValue(sheet.getJob().getCycle().getProduct().getDescription());
		row.createCell(7);
		sh.addMergedRegion(new CellRangeAddress(2,2
				, 6, 7));	
		row=sh.createRow(rowno++);
		row.createCell(0).setCellValue("Dipendente");
		row.createCell(1);
		sh.addMergedRegion(new CellRangeAddress(3,3
				, 0, 1));
		row.createCell(2).setCellValue(sheet.getJob().getMovUser().getUserName());
		row.createCell(3);
		sh.addMergedRegion(new CellRangeAddress(3,3
				, 2, 3));
		row.createCell(4).setCellValue("Matricola");
		row.createCell(5);
		sh.addMergedRegion(new CellRangeAddress(3,3
				, 4, 5));
		row.createCell(6).setCellValue(Long.toString(sheet.getJob().getMovUser().getCode()));
		row.createCell(7);
		sh.addMergedRegion(new CellRangeAddress(3,3
				, 6, 7));	
		row=sh.createRow(rowno++);
		row.createCell(0).setCellValue("Quantità prodotta nel turno");
		row.createCell(1);
		sh.addMergedRegion(new CellRangeAddress(4,4
				, 0, 1));
		// The shift quantity is filled only when the job status is PROD and a quantity exists;
		// otherwise the cell gets an empty string.
		row.createCell(2).setCellValue(sheet.getJob().getStatus()==ToolProdStatus.PROD && sheet.getJob().getQuantity()!=null?dftFormatter.format(sheet.getJob().getQuantity()):"");
		row.createCell(3);
		sh.addMergedRegion(new CellRangeAddress(4,4
				, 2, 3));
		row.createCell(4).setCellValue("Quantità progressiva");
		row.createCell(5);
		sh.addMergedRegion(new CellRangeAddress(4,4
				, 4, 5));
		// The progressive quantity comes from the sheet, not the job.
		row.createCell(6).setCellValue(dftFormatter.format(sheet.getQty()));
		row.createCell(7);
		sh.addMergedRegion(new CellRangeAddress(4,4
				, 6, 7));	
		return rowno;
	}

}
