/*
 * Exports a tool-wear report for a list of production sheets as an Excel workbook in a temporary
 * file, then opens it with the desktop's associated program. buildToolHistory first turns each
 * job's stops into tool-change events. It estimates, from the job's pieces-per-second rate, how
 * many pieces each tool made since its previous change, and groups the events in a map sorted by
 * ToolKey. printSheets writes every event to the first sheet. On the second sheet it writes job
 * totals plus per-key statistics and costs, asking the machine service for multiplier and
 * consumable prices.
 */
package com.pelladex.machine.parts.print;

import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.ItemMultPrice;
import com.pelladex.logistic.data.model.ToolProdJobStop;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.machine.services.ProductionSheet;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.program.Program;
import org.openpdf.text.DocumentException;

public class ToolPrint extends APdfPrint {

	/**
	 * One tool-change event: the tool, its position (empty unless the event came from a
	 * replaced-tool record), when the stop began, the estimated pieces made since the previous
	 * event for the same key, and whether the tool was turned rather than replaced.
	 */
	private class ToolHistory {
		private LocalDateTime changeTime;
		private BigDecimal quantity;
		private boolean turned;
		private Item tool;
		private String position;
	}

	/**
	 * Groups events by position when one is set, otherwise by tool code. Equality, hashing and
	 * ordering all use that single string, so the TreeMap lists keys alphabetically. Two tools
	 * recorded at the same position share one entry, whose tool is the one from the first event
	 * stored.
	 */
	private class ToolKey implements Comparable<ToolKey> {
		private Item tool;
		private String position;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Objects.hash(getKey());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ToolKey other = (ToolKey) obj;
			return Objects.equals(getKey(), other.getKey());
		}

		private String getKey() {
			if (position == null || position.isEmpty())
				return tool.getCode();
			return position;
		}

		@Override
		public int compareTo(ToolKey o) {
			return getKey().compareTo(o.getKey());
		}
	}


	DateTimeFormatter dateFormatter = DateTimeFormatter
			.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT);



	public List<Path> printSheets(List<ProductionSheet> sheets, IMachineService machineService)
	throws IOException, DocumentException {

		// Keys iterate in ToolKey order, and each list keeps events in the order the sheets and
		// stops were visited.
		Map<ToolKey, List<ToolHistory>> toolHistory = buildToolHistory(sheets);

		List<Path> docs = new ArrayList<Path>();

		// Create a temp spreadsheet file
		Path path = Files.createTempFile("riepilogoutensili", ".xlsx");
		docs.add(path);

		try (Workbook wb = new XSSFWorkbook()) {
			CreationHelper createHelper = wb.getCreationHelper();
			CellStyle cellStyle = wb.createCellStyle();
			// Applied to the date column below; the Date cell is stored as a number and shows as a
			// date and time only with this style.
			cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("d/m/yy h:mm"));
			Sheet sheet = wb.createSheet("Dati");
			Row row;
			Cell c;
			int i = 0;

			row = sheet.createRow(i);
			row.createCell(0).setCellValue("Utensile.");
			row.createCell(1).setCellValue("Descrizione");
			row.createCell(2).setCellValue("Posizione");
			row.createCell(3).setCellValue("Data");
			row.createCell(4).setCellValue("Quantità");
			row.createCell(5).setCellValue("Tipologia");

			for (ToolKey tk : toolHistory.keySet()) {

				for (ToolHistory th : toolHistory.get(tk)) {
					// Row 0 holds the headers, so events start at row 1 and i always points at the
					// last row written.
					i++;
					row = sheet.createRow(i);
					row.createCell(0).setCellValue(th.tool.getCode());
					row.createCell(1).setCellValue(th.tool.getDescription());
					row.createCell(2).setCellValue(th.position);
					(c = row.createCell(3)).setCellValue(Date.from(th.changeTime.atZone(ZoneId.systemDefault()).toInstant()));
					c.setCellStyle(cellStyle);
					row.createCell(4).setCellValue(th.quantity.doubleValue());
					row.createCell(5).setCellValue(th.turned ? "Girato" : "Sostituito");
				}

			}

			sheet = wb.createSheet("Dati di riepilogo");
			i = 0;

			row = sheet.createRow(i);
			row.createCell(0).setCellValue("Lotto di produzione");
			row.createCell(2).setCellValue("Pezzi prodotti");
			row.createCell(4).setCellValue("Prod.oraria");
			// The lot label comes from the first sheet only; labels sit in even columns and their
			// values in the odd column to their right.
			if (sheets.size() > 0) {
				long pcs = 0;
				row.createCell(1).setCellValue(Optional.ofNullable(sheets.get(0).getJob())
						.map(j -> j.getCycle()).map(j -> j.getKey()).map(j -> j.toOrderString()).orElse(""));
				row.createCell(3).setCellValue(pcs = sheets.stream()
					.filter(s -> s.getJob().getQuantity() != null)
					.map(s -> s.getJob().getQuantity().longValue())
					.reduce(0L, (a,b) -> a+b)
				);
				// Hours include stop time; a job still running counts up to now, as its pieces do.
				// The check below avoids dividing by zero.
				double hours = sheets.stream()
					.filter(s -> s.getJob() != null)
					.map(s -> s.getJob().getStartDate().until(s.getJob().getDueDate() != null ? s.getJob().getDueDate() : LocalDateTime.now(), ChronoUnit.SECONDS))
					.reduce(0L, (a,b) -> a+b) / 60F / 60F;
				// Example: 1200 pieces over 7200 seconds gives 2 hours and 600 pieces per hour; no
				// cell is written when hours is zero.
				if (hours > 0) {
					row.createCell(5).setCellValue(pcs / hours);
				}
			}

			// The per-key header goes on row 1, directly under the job totals row.
			i++;
			row = sheet.createRow(i);
			row.createCell(0).setCellValue("Utensile.");
			row.createCell(1).setCellValue("Descrizione");
			row.createCell(2).setCellValue("Posizione");
			row.createCell(3).setCellValue("Valore medio");
			row.createCell(4).setCellValue("Valore minimo");
			row.createCell(5).setCellValue("Valore massimo");
			row.createCell(6).setCellValue("Nr eventi");
			row.createCell(7).setCellValue("Deviazione standard");
			row.createCell(8).setCellValue("Deviazione standard %");
			row.createCell(9).setCellValue("Confidenza %");
			row.createCell(10).setCellValue("Utensili sostituiti");
			row.createCell(11).setCellValue("Costo unitario");
			row.createCell(12).setCellValue("Costo anagrafica");
			row.createCell(13).setCellValue("Costo totale");

			double totPrice = 0.0;

			for (ToolKey tk : toolHistory.keySet()) {
				i++;
				row = sheet.createRow(i);
				row.createCell(0).setCellValue(tk.tool.getCode());
				row.createCell(1).setCellValue(tk.tool.getDescription());
				row.createCell(2).setCellValue(tk.position);
				// Every key holds at least one event, so min and max are always replaced; totNo
				// counts only events that replaced a tool, not turned it.
				double min = Double.MAX_VALUE;
				double max = 0.0;
				double count = 0.0;
				double tot = 0.0;
				long totNo = 0;
				for (ToolHistory th : toolHistory.get(tk)) {
					long qty = th.quantity.longValue();
					if (th.turned == false) {
						totNo++;
					}
					if (min > qty) {
						min = qty;
					}
					if (max < qty) {
						max = qty;
					}
					tot += qty;
					count += 1.0;
				}
				double avg = count > 0 ? tot / count : 0.0;
				double total = 0.0;
				for (ToolHistory th : toolHistory.get(tk)) {
					long qty = th.quantity.longValue();
					total += Math.pow(qty - avg, 2);
				}
				// The sample standard deviation (divided by count minus one) needs two events;
				// with one, devstd stays 0 and the percentage below reads 0.
				double devstd = 0.0;
				row.createCell(3).setCellValue(avg);
				row.createCell(4).setCellValue(min);
				row.createCell(5).setCellValue(max);
				row.createCell(6).setCellValue(count);
				if (count > 1) {
					row.createCell(7).setCellValue(devstd = Math.sqrt(total / (count-1)));
				}
				if (avg > 0) {
					row.createCell(8).setCellValue((devstd / avg) * 100.0);
				}
				// Confidence is the share of events whose quantity lies within 80 to 120 percent
				// of the mean. For quantities 100, 90 and 150 the mean is 113.3 and the ratios are
				// 0.88, 0.79 and 1.32, so one of three passes: 33.3 percent.
				long conf = 0;
				for (ToolHistory th : toolHistory.get(tk)) {
					long qty = th.quantity.longValue();
					if (Math.abs((qty / avg)) >= 0.8 && Math.abs((qty / avg)) <= 1.2) {
						conf++;
					}
				}
				if (count > 0) {
					row.createCell(9).setCellValue((conf / count) * 100.0);
				}
				row.createCell(10).setCellValue(totNo);
				double price = 0.0;
				// The registry cost is the purchase price divided by the buy multiplier, rounded
				// half-up to five decimals. That applies when a multiplier record exists, is not
				// flagged deleted and is non-zero; otherwise the plain purchase price is used.
				// Example: price 30 and multiplier 4 give 7.5.
				ItemMultPrice priceM = machineService.getObject(ItemMultPrice.class, tk.tool.getCode());
				if (priceM != null && priceM.getDeleted() != 1 && priceM.getBuyMult().compareTo(BigDecimal.ZERO) != 0) {
					row.createCell(12).setCellValue(price = tk.tool.getPriceBuy().divide(priceM.getBuyMult(), 5, RoundingMode.HALF_UP).doubleValue());
				} else {
					row.createCell(12).setCellValue(price = tk.tool.getPriceBuy().doubleValue());
				}
				//si prende costo consumabile
				double consPrice = 0.0;
				if (sheets.size() > 0) {
					// The list is reversed, so getLast returns the first sheet in input order that
					// has a due date, and that due date picks the consumable price. With no
					// finished sheet, column 11 stays empty and consPrice stays 0.
					List<ProductionSheet> sh = sheets.stream()
						.filter(s -> s.getJob().getDueDate() != null)
						.collect(toReversedList());
					if (sh.size() != 0) {
						consPrice = machineService.getToolConsumablePrice(tk.tool.getCode(), sh.getLast().getJob().getDueDate());
						row.createCell(11).setCellValue(consPrice);
					}
				}
				// A non-zero consumable price wins over the registry cost: three replacements at a
				// registry cost of 12.5 and no consumable price cost 37.5.
				double cost = totNo * (consPrice != 0 ? consPrice : price);
				row.createCell(13).setCellValue(cost);
				totPrice += cost;
			}

			// Grand total of column 13, on the row after the last key.
			i++;
			row = sheet.createRow(i);
			row.createCell(13).setCellValue(totPrice);
		
			// The workbook is written before launch so the external program reads the full
			// content; the stream closes before the workbook does.
			try (OutputStream os = Files.newOutputStream(path)) {
			    wb.write(os);
			}

			if (path != null) {
				// Opens the file with the application the desktop associates with .xlsx.
				Program.launch(path.toString());
			}
		}

		return docs;
	}

	/**
	 * Collects into a list and reverses it in place once all elements are gathered.
	 */
	private <T> Collector<T, ?, List<T>> toReversedList() {
		return Collectors.collectingAndThen(Collectors.toList(), list -> {
			Collections.reverse(list);
			return list;
		});
	}


	// Estimates the pieces produced between tool changes from each job's production rate
	private Map<ToolKey, List<ToolHistory>> buildToolHistory(List<ProductionSheet> sheets) {
		// totQty sums the quantities of earlier finished sheets. For each key, qtyByTool holds an
		// offset; adding it to the current job's estimated pieces gives the pieces since that
		// key's last event.
		BigDecimal totQty = BigDecimal.ZERO;
		Map<ToolKey, List<ToolHistory>> history = new TreeMap<ToolKey, List<ToolHistory>>();
		Map<ToolKey, BigDecimal> qtyByTool = new HashMap<ToolKey, BigDecimal>();
	
		for (ProductionSheet sheet : sheets) {
			// Sheets without a due date add no events and no quantity.
			if (sheet.getJob().getDueDate() == null) {
				continue;
			}
			// Net running time is the job span minus closed stops; ratio is pieces per second over
			// it, or 0 when the quantity is null.
			long time = sheet.getJob().getStartDate().until(sheet.getJob().getDueDate(), ChronoUnit.SECONDS);
			long stops = sheet.getJob().getStops()
					.stream()
					.filter(s -> s.getDueDate() != null)
					.map(s -> s.getStartDate().until(s.getDueDate(), ChronoUnit.SECONDS))
					.reduce(0L, (a,b) -> a+b);
			time = time - stops;
			double ratio = 0;
			if (sheet.getJob().getQuantity() != null) {
				ratio = sheet.getJob().getQuantity().longValue() / (double) time;
			}
			// oldStops accumulates the durations of stops already visited, so runSeconds is
			// running time from job start to this stop when the list is in start order. Open stops
			// add nothing.
			long oldStops = 0;
			for (ToolProdJobStop stop: sheet.getJob().getStops()) {
				// A copy is needed because the lambdas below can only capture an effectively final
				// variable.
				BigDecimal totQtyf = totQty;
				long runSeconds = sheet.getJob().getStartDate().until(stop.getStartDate(), ChronoUnit.SECONDS) - oldStops;
				oldStops += stop.getDueDate() != null ? stop.getStartDate().until(stop.getDueDate(), ChronoUnit.SECONDS) : 0;
				BigDecimal qty = new BigDecimal((long) (ratio * runSeconds));
				if (stop.getTools() != null) {
					stop.getTools().forEach(t -> {
						ToolKey tk = new ToolKey();
						tk.tool = t;
						tk.position = "";
						BigDecimal qtyTool = qty;
						// A key's first event counts from the start of the first sheet by adding
						// totQty; later events add the stored offset, which is minus the pieces at
						// the previous event. Example: ratio 0.1 and a stop after 3000 s give 300;
						// the next event in the same job at 5000 s gives 500 - 300 = 200.
						if (qtyByTool.containsKey(tk)) {
							qtyTool = qtyTool.add(qtyByTool.get(tk));
						} else {
							qtyTool = qtyTool.add(totQtyf);
						}
						ToolHistory th = new ToolHistory();
						th.tool = t;
						th.position = "";
						th.turned = false;
						th.changeTime = stop.getStartDate();
						th.quantity = qtyTool;
						history.computeIfAbsent(tk, a -> new ArrayList<ToolHistory>()).add(th);
						// Storing the negated count makes the next event for this key measure from
						// here; a key hit twice at one stop gets 0 the second time.
						qtyByTool.put(tk, qty.negate());
					});
				}
				if (stop.getTurnedTools() != null) {
					stop.getTurnedTools().forEach(t -> {
						ToolKey tk = new ToolKey();
						tk.tool = t;
						tk.position = "";
						BigDecimal qtyTool = qty;
						if (qtyByTool.containsKey(tk)) {
							qtyTool = qtyTool.add(qtyByTool.get(tk));
						} else {
							qtyTool = qtyTool.add(totQtyf);
						}
						ToolHistory th = new ToolHistory();
						th.tool = t;
						th.position = "";
						th.turned = true;
						th.changeTime = stop.getStartDate();
						th.quantity = qtyTool;
						history.computeIfAbsent(tk, a -> new ArrayList<ToolHistory>()).add(th);
						qtyByTool.put(tk, qty.negate());
					});
				}
				if (stop.getReplacedTools() != null) {
					stop.getReplacedTools().forEach(t -> {
						BigDecimal qtyTool = qty;
						ToolKey tk = new ToolKey();
						tk.tool = t.getTool();
						// Replaced-tool records carry their own position and turned flag. They may
						// therefore key by position instead of code, landing in a different entry
						// than the same tool's plain or turned records.
						tk.position = t.getPosition();
						if (qtyByTool.containsKey(tk)) {
							qtyTool = qtyTool.add(qtyByTool.get(tk));
						} else {
							qtyTool = qtyTool.add(totQtyf);
						}
						ToolHistory th = new ToolHistory();
						th.tool = t.getTool();
						th.position = t.getPosition();
						th.turned = t.isTurned();
						th.changeTime = stop.getStartDate();
						th.quantity = qtyTool;
						history.computeIfAbsent(tk, a -> new ArrayList<ToolHistory>()).add(th);
						qtyByTool.put(tk, qty.negate());
					});
				}
			}
			// Adding the job quantity to every offset carries pieces made after the last event
			// into the next job. With 1000 pieces and a last event at 300, the offset becomes 700,
			// so an event at 200 pieces in the next job yields 900.
			if (sheet.getJob().getQuantity() != null) {
				totQty = totQty.add(sheet.getJob().getQuantity());
				for (final ToolKey tk: qtyByTool.keySet()) {
					qtyByTool.computeIfPresent(tk, (a,b) -> b.add(sheet.getJob().getQuantity()));
				}
			}
		}
	
		return history;
	}
	
}
