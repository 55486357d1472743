/*
 * Builds the parameter-sheet header once, in the constructor, from the cycle, the machine, a
 * version string and optional lists, and keeps every value as a final string. Later changes to
 * those objects are not reflected. text() turns null strings into empty text. The lists may be
 * null or empty, while cycle, machine and the objects reached through them must be present, since
 * their getters are called directly.
 */
package com.pelladex.logistic.data.model.trans;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.pelladex.logistic.data.model.BillOfMaterialRow;
import com.pelladex.logistic.data.model.CycleCRow;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.MachineToolTool;
import com.pelladex.logistic.data.model.MachineToolToolLog;

/**
 * Testata della scheda parametri macchina. Programma, esponente, data e utente vengono dall'emissione più
 * recente (primo elemento del log); il materiale dai componenti dell'ordine o, se non ce ne sono, dalla
 * distinta base. Tutti i valori sono testi, mai null.
 */
public class ParameterSheetHeader {

	private final String item;
	private final String version;
	private final String tool;
	private final String program;
	private final String programv;
	private final String description;
	private final String material;
	private final String prg;
	private final String operation;
	private final String time;
	private final String date;
	private final String user;

	public ParameterSheetHeader(CycleCRow cycle, MachineTool machine, String version, List<MachineToolTool> tools,
			List<OrderMaterial> materials, List<MachineToolToolLog> log, List<BillOfMaterialRow> bill) {
		this.item = text(cycle.getProduct().getCode());
		this.version = text(version);
		this.tool = text(machine.getCode());
		// A null or empty log leaves program, version, date and user empty.
		MachineToolToolLog last = log == null || log.isEmpty() ? null : log.get(0);
		this.program = last == null ? "" : text(last.getProgram());
		this.programv = last == null ? "" : text(last.getProgramVersion());
		// Formats as day/month/four-digit year; the time of day is dropped.
		this.date = last == null || last.getLogDate() == null ? ""
				: last.getLogDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		this.user = last == null ? "" : text(last.getUserName());
		this.description = text(cycle.getProduct().getDescription());
		// The order components are chosen whenever that list has at least one row, even if every
		// component is null. In that case material ends up empty and the bill is not consulted.
		Stream<String> components = materials != null && !materials.isEmpty()
				? materials.stream().map(OrderMaterial::getComponent)
				: bill == null ? Stream.empty() : bill.stream().map(BillOfMaterialRow::getComponent);
		// Nulls are dropped and values trimmed before duplicates are removed, keeping first
		// appearance. Example: " A1", "A1 ", "B2" give "A1, B2".
		this.material = components.filter(Objects::nonNull).map(String::trim).distinct()
				.collect(Collectors.joining(", "));
		// Decimal text of the cycle key's prc.
		this.prg = Integer.toString(cycle.getKey().getPrc());
		this.operation = text(cycle.getTask().getDescription());
		// 12.500 gives "12.5", and 100.00 gives "100" rather than "1E+2", because toPlainString
		// avoids the exponent that stripTrailingZeros leaves.
		this.time = cycle.getProdTime() == null ? "" : cycle.getProdTime().stripTrailingZeros().toPlainString();
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	public String getItem() {
		return item;
	}

	public String getVersion() {
		return version;
	}

	public String getTool() {
		return tool;
	}

	public String getProgram() {
		return program;
	}

	public String getProgramv() {
		return programv;
	}

	public String getDescription() {
		return description;
	}

	public String getMaterial() {
		return material;
	}

	public String getPrg() {
		return prg;
	}

	public String getOperation() {
		return operation;
	}

	public String getTime() {
		return time;
	}

	public String getDate() {
		return date;
	}

	public String getUser() {
		return user;
	}
}
