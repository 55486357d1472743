/*
 * Renders production sheets into one landscape A4 PDF in a temp file and returns its path in a
 * one-element list. printSheets opens a Document, registers a page-end handler that draws a
 * numbered footer, then gives each ProductionSheet a new page with tables appended in a fixed
 * order: header, stops, scraps, packages and, when present, closed scraps. Each build method
 * creates its own PdfPTable, adds a header row using the base-class cell helpers, then one row per
 * data item, and adds the table to the shared Document. The date and number formatters are
 * instance fields shared by all the builders.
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

import org.openpdf.text.Document;
import org.openpdf.text.DocumentException;
import org.openpdf.text.ExceptionConverter;
import org.openpdf.text.PageSize;
import org.openpdf.text.Phrase;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPTable;
import org.openpdf.text.pdf.PdfPageEventHelper;
import org.openpdf.text.pdf.PdfWriter;

public class ProdSheetPrint extends APdfPrint {

	DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT);

	/**
	 * Formats with grouping and no fraction digits, using the default locale's separator; for
	 * example 12345.6 prints as "12,346" under HALF_EVEN rounding.
	 */
	private NumberFormat dftFormatter = new DecimalFormat("#,###");

	public List<Path> printSheets(List<ProductionSheet> sheets) throws IOException, DocumentException {
		List<Path> docs = new ArrayList<>();
		Path path = Files.createTempFile("fogliolavoro", ".pdf");
		docs.add(path);
		try (OutputStream os = Files.newOutputStream(path);) {
			// Landscape A4 with 10-point margins on every side; the footer below is drawn at an
			// absolute position inside the bottom margin.
			Document document = new Document(PageSize.A4.rotate(), 10f, 10f, 10f, 10f);
			PdfWriter writer = PdfWriter.getInstance(document, os);
			// page footer with the running page number
			writer.setPageEvent(new PdfPageEventHelper() {
				// Counts calls to onEndPage; the pre-increment in the footer text makes the first
				// page read 1. The count runs across all sheets and does not restart for each
				// sheet.
				private int pageNo = 0;

				public void onEndPage(PdfWriter w, Document doc) {
					// Draws under the page content, so the footer cannot cover table text.
					PdfContentByte canvas = writer.getDirectContentUnder();
					PdfPTable table = new PdfPTable(1);
					try {
						table.setWidths(new int[] { 24 });
						// A table written with writeSelectedRows is not laid out by the Document,
						// so it needs an absolute total width before it can be drawn.
						table.setTotalWidth(770);
						table.getDefaultCell().setFixedHeight(20);
						table.getDefaultCell().setBorder(Rectangle.BOTTOM);
						table.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);

						table.addCell(new Phrase(String.format("Foglio di produzione Pag. %d", ++pageNo) + " - Stampa ad uso interno", FONT_TEXT_SMALL));
						// Writes every row (0 to -1) with its top-left corner at x 24, y 15 in PDF
						// points, which are measured from the bottom-left corner of the page.
						table.writeSelectedRows(0, -1, 24, 15, canvas);

					} catch (DocumentException de) {
						// onEndPage cannot throw checked exceptions, so the DocumentException is
						// wrapped in the unchecked ExceptionConverter.
						throw new ExceptionConverter(de);
					}

				}
			});
			document.open();
			for (ProductionSheet sheet : sheets) {
				// Each sheet starts on a fresh page. OpenPDF ignores newPage on a page that is
				// still empty, so the first sheet does not leave a blank page.
				document.newPage();
				buildHeader(document, sheet);
				buildStops(document, sheet);
				buildScraps(document, sheet);
				buildPackages(document, sheet);
				buildClosedScraps(document, sheet);
			}
			// The document must be closed while the output stream is still open, so that the PDF
			// is fully written before the try block closes the stream.
			document.close();
		}
		return docs;
	}

	private void buildStops(Document document, ProductionSheet sheet) throws DocumentException {
		PdfPTable table = new PdfPTable(6);
		// The widths are relative weights: of a total of 900, the note column gets 450, half the
		// table width.
		table.setWidths(new int[] { 50, 50, 180, 450, 50, 120 });
		table.setSpacingBefore(20);
		table.setWidthPercentage(100);
		// The first row is the column header; PdfPTable repeats it at the top of each page when
		// the table breaks across pages.
		table.setHeaderRows(1);
		PdfPCell cell = buildCenterCell("Inizio", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Fine", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Causa", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Note", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Minuti", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Pezzi scart.", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);

		// Expands each stop into one row per tool entry, and the rows share the stop's dates, note
		// and time. For example, a stop with two entries in getTools and one in getReplacedTools
		// yields three rows, and only the replaced-tool row can carry a non-zero scrap quantity. A
		// stop whose three lists are all null or empty still yields one row with an empty cause
		// and zero scraps.
		List<StopData> stops = sheet.getJob().getStops().stream().flatMap(s -> {
			if ((s.getTools() != null && s.getTools().size() != 0) || (s.getTurnedTools() != null && s.getTurnedTools().size() != 0) || (s.getReplacedTools() != null && s.getReplacedTools().size() != 0)) {
				List<StopData> datas = new ArrayList<>();
				// The separate null checks are still needed: one list can be null while another
				// has entries.
				if (s.getTools() != null) {
					for (Item i : s.getTools()) {
						datas.add(new StopData(s, "Sost.Utensile " + i.getDescription(), BigDecimal.ZERO));
					}
				}
				if (s.getTurnedTools() != null) {
					for (Item i : s.getTurnedTools()) {
						datas.add(new StopData(s, "Girato Utensile " + i.getDescription(), BigDecimal.ZERO));
					}
				}
				if (s.getReplacedTools() != null) {
					for (ToolProdJobStopTool i : s.getReplacedTools()) {
						// The label depends on isTurned, and the position is appended after a
						// space only when it is set. The scrap quantity comes from the
						// replaced-tool entry.
						datas.add(new StopData(s, (i.isTurned() ? "Girato Utensile " : "Sist.Utensile ") + i.getTool().getDescription() + (i.getPosition() != null ? " " + i.getPosition() : ""), i.getScrapQty()));
					}
				}
				return datas.stream();
			} else {
				return Stream.of(new StopData(s, "", BigDecimal.ZERO));
			}
		}).collect(Collectors.toList());
		for (StopData sd : stops) {
			cell = buildTextCell(sd.getStartDate(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getDueDate(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getCause(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getNote(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getTime(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(dftFormatter.format(sd.getScrapQty()), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
		}
		document.add(table);
	}

	private void buildScraps(Document document, ProductionSheet sheet) throws DocumentException {
		PdfPTable table = new PdfPTable(7);
		table.setWidths(new int[] { 50, 120, 300, 50, 50, 50, 50 });
		table.setSpacingBefore(20);
		table.setWidthPercentage(100);
		table.setHeaderRows(1);
		PdfPCell cell = buildCenterCell("Pall.", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Caratteristica", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Note", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Ora", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Min.", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Magg.", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Altri", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);

		// Each ScrapData receives the job's simple-setup flag; when the sheet has no job, Optional
		// supplies false.
		List<ScrapData> scraps = sheet.getScraps().stream().map(c -> new ScrapData(c, Optional.ofNullable(sheet.getJob()).map(j -> j.isSimpleSetup()).orElse(false))).collect(Collectors.toList());
		for (ScrapData sd : scraps) {
			cell = buildTextCell(sd.getBalluned(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getDescription(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getNote(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getTime(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getQty1(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getQty2(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(sd.getQty3(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
		}
		document.add(table);
	}

	private void buildPackages(Document document, ProductionSheet sheet) throws DocumentException {
		PdfPTable table = new PdfPTable(3);
		table.setWidths(new int[] { 120, 300, 300 });
		table.setSpacingBefore(20);
		table.setWidthPercentage(100);
		table.setHeaderRows(1);
		PdfPCell cell = buildCenterCell("Quantità cassone", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Data/Ora scarico", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Data/Ora chiusura", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);

		// Each package is turned into one PackageData row through its constructor, in the order
		// returned by getPackages.
		List<PackageData> packs = sheet.getPackages().stream().map(PackageData::new).collect(Collectors.toList());
		for (PackageData pd : packs) {
			cell = buildTextCell(pd.getQty(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(pd.getTime(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
			cell = buildTextCell(pd.getDueTime(), FONT_TEXT, Rectangle.BOX);
			table.addCell(cell);
		}
		document.add(table);
	}

	private void buildClosedScraps(Document document, ProductionSheet sheet) throws DocumentException {
		// With no closed scraps, nothing is added, not even the header row, so the section is
		// missing from that sheet's page.
		if (sheet.getClosedScraps() == null || sheet.getClosedScraps().isEmpty()) {
			return;
		}
		PdfPTable table = new PdfPTable(2);
		table.setWidths(new int[] { 220, 120 });
		table.setSpacingBefore(20);
		table.setWidthPercentage(100);
		table.setHeaderRows(1);
		PdfPCell cell = buildCenterCell("Data/Ora pulizia scarti", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		cell = buildCenterCell("Totale scarti scaricati", FONT_BOLD, Rectangle.BOX);
		table.addCell(cell);
		// Adds the three quantities of every entry into one total; for example, entries (1, 2, 0)
		// and (3, 0, 1) give 7.
		BigDecimal qty = sheet.getClosedScraps().stream().map(sd -> sd.getQuantity1().add(sd.getQuantity2()).add(sd.getQuantity3())).reduce(BigDecimal.ZERO, (sum, next) -> sum.add(next));
		// The reduction keeps the first element, so the date shown is the close date of the first
		// entry in list order.
		LocalDateTime date = sheet.getClosedScraps().stream().map(e -> e.getCloseDate()).reduce((first, other) -> first).orElse(null);
		cell = buildTextCell(date.format(dateFormatter), FONT_TEXT, Rectangle.BOX);
		table.addCell(cell);
		cell = buildTextCell(dftFormatter.format(qty), FONT_TEXT, Rectangle.BOX);
		table.addCell(cell);
		document.add(table);
	}

	private void buildHeader(Document document, ProductionSheet sheet) throws DocumentException {
		// Four equal columns hold label/value pairs, two pairs per row, over five rows. With zero
		// header rows, nothing repeats on a page break.
		PdfPTable table = new PdfPTable(4);
		table.setWidths(new int[] { 100, 100, 100, 100 });
		table.setSpacingBefore(20);
		table.setWidthPercentage(100);
		table.setHeaderRows(0);
		PdfPCell cell = buildTextCell("Macchina", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell(sheet.getJob().getTool().getCode(), FONT_HEADER_BIG, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell("Descrizione", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell(sheet.getJob().getTool().getDescription(), FONT_HEADER_BIG, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);

		cell = buildTextCell("Lotto di produzione", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell(sheet.getJob().getCycle().getKey().toString(), FONT_HEADER_BIG, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell("Turno di produzione", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		// The shift cell shows the job start and, when a due date is set, the due date after a
		// space. With no due date, the cell shows the start date and a trailing space.
		cell = buildTextCell(sheet.getJob().getStartDate().format(dateFormatter) + " " + (sheet.getJob().getDueDate() != null ? sheet.getJob().getDueDate().format(dateFormatter) : ""), FONT_HEADER_BIG,
				Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);

		cell = buildTextCell("Prodotto", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell(sheet.getJob().getCycle().getProduct().getCode(), FONT_HEADER_BIG, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell("Descrizione", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell(sheet.getJob().getCycle().getProduct().getDescription(), FONT_HEADER_BIG, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);

		cell = buildTextCell("Dipendente", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell(sheet.getJob().getMovUser().getUserName(), FONT_HEADER_BIG, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell("Matricola", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell(Long.toString(sheet.getJob().getMovUser().getCode()), FONT_HEADER_BIG, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);

		cell = buildTextCell("Quantità prodotta nel turno", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		// The produced quantity is shown only when the job status is PROD and the quantity is not
		// null; in any other case the cell is blank.
		cell = buildTextCell((sheet.getJob().getStatus() == ToolProdStatus.PROD && sheet.getJob().getQuantity() != null) ? dftFormatter.format(sheet.getJob().getQuantity()) : "", FONT_HEADER_BIG, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		cell = buildTextCell("Quantità progressiva", FONT_HEADER, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);
		// Unlike the shift quantity, the running quantity comes from the sheet itself and is
		// always formatted.
		cell = buildTextCell(dftFormatter.format(sheet.getQty()), FONT_HEADER_BIG, Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell);

		document.add(table);
	}

}
