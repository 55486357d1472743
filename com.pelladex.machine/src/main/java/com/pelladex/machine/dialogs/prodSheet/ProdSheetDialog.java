/*
 * Shows one production sheet at a time for a tool production job in a resizable dialog. The top
 * holds labels for lot, shift span, product, employee and quantities, and below them are four
 * tables: ordinary stops, scraps, packages, and stops whose cause type is "Q". Each constructor
 * asks the machine service for a starting sheet and keeps it in an ordered list, and a position
 * index selects the sheet shown. createDialogArea builds every widget before calling loadData,
 * which copies the selected sheet into the labels and table inputs. The "<" button can prepend a
 * sheet fetched from the service, while ">" only moves forward through sheets already in the list.
 */
package com.pelladex.machine.dialogs.prodSheet;

import com.pelladex.logistic.data.model.Item;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdJobStopTool;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.machine.services.ProductionSheet;
import com.pelladex.videosupport.ATableBuilder;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ProdSheetDialog extends TitleAreaDialog {

	/**
	 * Sheets in display order, indexed by position; every navigation path keeps position below the
	 * list size once the list holds anything. The list is empty when the service returned null,
	 * and then loadData leaves the dialog blank.
	 */
	private List<ProductionSheet> sheets = new ArrayList<>();

	private final IMachineService machineService;

	private Label lot;
	private Label itemCode;
	private Label itemDescription;
	private Label span;
	private Label employee;
	private Label employeeId;
	private Label qty;
	private Label qtyPrg;
	/**
	 * Index of the sheet that loadData shows; it starts at 0 and only the navigation handlers
	 * change it.
	 */
	private int position;
	/**
	 * Taken from the job at construction and passed to every ScrapData row to choose how a scrap's
	 * description is built.
	 */
	private boolean simpleSetup;

	DateTimeFormatter dateFormatter =
			DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT);

	/**
	 * Whole-number format with grouping, rounding half-even; for example 12345.6 becomes "12,346"
	 * under an English locale.
	 */
	private NumberFormat dftFormatter = new DecimalFormat("#,###");

	private TableViewer stopsData;

	private TableViewer stops2Data;

	private TableViewer scrapsData;

	private TableViewer packagesData;

	/**
	 * Starts from the sheet the service builds for the given tool data; a null sheet leaves the
	 * list empty.
	 */
	public ProdSheetDialog(Shell parentShell, IMachineService machineService, ToolProdData toolData) {
		super(parentShell);
		this.machineService = machineService;
		ProductionSheet ps = machineService.getProductionSheet(toolData);
		this.simpleSetup = toolData.isSimpleSetup();
		if (ps != null) {
			sheets.add(ps);
		}
		this.position = 0;
	}

	/**
	 * Starts from the sheet the service returns for the job at the given start moment; a null
	 * result leaves the list empty.
	 */
	public ProdSheetDialog(Shell parentShell, IMachineService machineService, ToolProdJob toolJob, LocalDateTime start) {
		super(parentShell);
		this.machineService = machineService;
		this.simpleSetup = toolJob.isSimpleSetup();
		ProductionSheet ps = machineService.getProductionSheet(toolJob, start);
		if (ps != null) {
			sheets.add(ps);
		}
		this.position = 0;
	}

	/**
	 * Same as the form with an explicit start, but uses the job's own start date as the moment.
	 */
	public ProdSheetDialog(Shell parentShell, IMachineService machineService, ToolProdJob toolJob) {
		super(parentShell);
		this.machineService = machineService;
		this.simpleSetup = toolJob.isSimpleSetup();
		ProductionSheet ps = machineService.getProductionSheet(toolJob, toolJob.getStartDate());
		if (ps != null) {
			sheets.add(ps);
		}
		this.position = 0;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);

		Composite c = new Composite(container, SWT.NONE);
		GridData gd;
		c.setLayoutData(gd = new GridData(SWT.FILL, SWT.FILL, true, false));
		gd.widthHint = 900;
		// Four columns hold two caption/value pairs per row, and the tables below span all four
		// columns.
		c.setLayout(new GridLayout(4, false));

		Label l = new Label(c, SWT.NONE);
		l.setText("Lotto di produzione");
		lot = new Label(c, SWT.BORDER);
		lot.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		l = new Label(c, SWT.NONE);
		l.setText("Turno di produz.");
		span = new Label(c, SWT.BORDER);
		span.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// This replaces the fill layout set just above, so the span label keeps a fixed 250-pixel
		// width hint instead of growing.
		gd = new GridData();
		gd.widthHint = 250;
		span.setLayoutData(gd);

		l = new Label(c, SWT.NONE);
		l.setText("Prodotto");
		itemCode = new Label(c, SWT.BORDER);
		itemCode.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		l = new Label(c, SWT.NONE);
		l.setText("Descriz.");
		itemDescription = new Label(c, SWT.BORDER);
		itemDescription.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		l = new Label(c, SWT.NONE);
		l.setText("Dipendente");
		employee = new Label(c, SWT.BORDER);
		employee.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		l = new Label(c, SWT.NONE);
		l.setText("Matricola");
		employeeId = new Label(c, SWT.BORDER);
		employeeId.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		l = new Label(c, SWT.NONE);
		l.setText("Qtà prodotta nel turno");
		qty = new Label(c, SWT.RIGHT | SWT.BORDER);
		qty.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		l = new Label(c, SWT.NONE);
		l.setText("Qtà progress.");
		qtyPrg = new Label(c, SWT.RIGHT | SWT.BORDER);
		qtyPrg.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		// The call order fixes the vertical order of the tables, so the table of "Q" stops ends up
		// last, below packages.
		buildStopsTable(c);
		buildScrapsTable(c);
		buildPackagesTable(c);
		buildStops2Table(c);

		Button prv = new Button(c, SWT.PUSH);
		prv.setText("<");
		prv.setToolTipText("Vai al turno precedente");
		gd = new GridData();
		gd.widthHint = 100;

		prv.addListener(SWT.Selection, le -> {
			gotoPrv();
		});
		prv.setLayoutData(gd);

		Button next = new Button(c, SWT.PUSH);
		next.setText(">");
		gd = new GridData();
		gd.widthHint = 100;

		next.setLayoutData(gd);
		next.setToolTipText("Vai al turno successivo");
		next.addListener(SWT.Selection, le -> {
			gotoNext();
		});

		// This must follow the table builders, because loadData sets input on all four viewers.
		loadData();
		return container;
	}

	private void buildStopsTable(Composite parent) {

		Composite tableArea = new Composite(parent, SWT.NONE);

		GridData gd;
		tableArea.setLayoutData(gd = new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
		gd.heightHint = 200;

		tableArea.setLayout(new TableColumnLayout());

		stopsData = new TableViewer(tableArea, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		stopsData.getTable().setHeaderVisible(true);
		stopsData.getTable().setLinesVisible(true);
		stopsData.setContentProvider(ArrayContentProvider.getInstance());

		// A column setup failure is caught and shown as the dialog's title-area error message, so
		// the dialog still opens.
		try {
			ATableBuilder.get(stopsData, null, null, StopData.class, null).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
		}
	}

	private void buildStops2Table(Composite parent) {

		Composite tableArea = new Composite(parent, SWT.NONE);

		GridData gd;
		tableArea.setLayoutData(gd = new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
		gd.heightHint = 100;

		tableArea.setLayout(new TableColumnLayout());

		stops2Data = new TableViewer(tableArea, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		stops2Data.getTable().setHeaderVisible(true);
		stops2Data.getTable().setLinesVisible(true);
		stops2Data.setContentProvider(ArrayContentProvider.getInstance());

		try {
			// Uses the same StopData columns as the first stops table; only the filter in loadData
			// decides which rows go where.
			ATableBuilder.get(stops2Data, null, null, StopData.class, null).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
		}
	}

	private void buildScrapsTable(Composite parent) {

		Composite tableArea = new Composite(parent, SWT.NONE);

		GridData gd;
		tableArea.setLayoutData(gd = new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
		gd.heightHint = 150;

		tableArea.setLayout(new TableColumnLayout());

		scrapsData = new TableViewer(tableArea, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		scrapsData.getTable().setHeaderVisible(true);
		scrapsData.getTable().setLinesVisible(true);
		scrapsData.setContentProvider(ArrayContentProvider.getInstance());

		try {
			ATableBuilder.get(scrapsData, null, null, ScrapData.class, null).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
		}
	}

	private void buildPackagesTable(Composite parent) {

		Composite tableArea = new Composite(parent, SWT.NONE);

		GridData gd;
		tableArea.setLayoutData(gd = new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
		gd.heightHint = 150;

		tableArea.setLayout(new TableColumnLayout());

		packagesData = new TableViewer(tableArea, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		packagesData.getTable().setHeaderVisible(true);
		packagesData.getTable().setLinesVisible(true);
		packagesData.setContentProvider(ArrayContentProvider.getInstance());

		try {
			ATableBuilder.get(packagesData, null, null, PackageData.class, null).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
		}
	}

	private void loadData() {

		// With no sheet, every label stays empty and no table gets input.
		if (sheets.isEmpty()) {
			return;
		}

		ProductionSheet ps = sheets.get(position);

		itemCode.setText(ps.getJob().getCycle().getProduct().getCode());
		itemDescription.setText(ps.getJob().getCycle().getProduct().getDescription());
		lot.setText(ps.getJob().getCycle().getKey().toString());
		// Joins the shift start and end with a space; a missing due date leaves the start followed
		// by a trailing space.
		span.setText(ps.getJob().getStartDate().format(dateFormatter) + " "
				+ (ps.getJob().getDueDate() != null ? ps.getJob().getDueDate().format(dateFormatter) : ""));
		employee.setText(ps.getJob().getMovUser().getUserName());
		employeeId.setText(Long.toString(ps.getJob().getMovUser().getCode()));
		// The shift quantity appears only while the job status is PROD and a quantity exists;
		// otherwise the label is cleared.
		qty.setText(
				(ps.getJob().getStatus() == ToolProdStatus.PROD && ps.getJob().getQuantity() != null)
						? dftFormatter.format(ps.getJob().getQuantity())
						: "");
		qtyPrg.setText(dftFormatter.format(ps.getQty()));

		// Each stop becomes one or more rows. A stop with no tools in any of its three lists gives
		// a single row with an empty extra note and zero scrap; otherwise it gives one row per
		// listed tool and no plain row. For example, a stop with two changed tools and one
		// replaced tool yields three rows, and only the replaced-tool row carries a scrap
		// quantity.
		List<StopData> stops = ps.getJob().getStops().stream().flatMap(stop -> {
			if ((stop.getTools() == null || stop.getTools().size() == 0)
					&& (stop.getTurnedTools() == null || stop.getTurnedTools().size() == 0)
					&& (stop.getReplacedTools() == null || stop.getReplacedTools().size() == 0)) {
				return Stream.of(new StopData(stop, "", BigDecimal.ZERO));
			}
			List<StopData> datas = new ArrayList<>();
			if (stop.getTools() != null) {
				for (Item i : stop.getTools()) {
					datas.add(new StopData(stop, "Sost.Utensile " + i.getDescription(), BigDecimal.ZERO));
				}
			}

			if (stop.getTurnedTools() != null) {
				for (Item i : stop.getTurnedTools()) {
					datas.add(new StopData(stop, "Girato Utensile " + i.getDescription(), BigDecimal.ZERO));
				}
			}

			if (stop.getReplacedTools() != null) {
				for (ToolProdJobStopTool i : stop.getReplacedTools()) {
					// The label depends on the turned flag, the position is appended when present,
					// and the row carries that tool's scrap quantity.
					datas.add(new StopData(stop, (i.isTurned() ? "Girato Utensile " : "Sost.Utensile ")
							+ i.getTool().getDescription()
							+ (i.getPosition() != null ? " " + i.getPosition() : ""), i.getScrapQty()));
				}
			}

			return datas.stream();
		}).collect(Collectors.toList());

		// Rows are split by isType2, so each row lands in exactly one of the two stop tables.
		stopsData.setInput(stops.stream().filter(p -> !p.isType2()).collect(Collectors.toList()));
		stops2Data.setInput(stops.stream().filter(p -> p.isType2()).collect(Collectors.toList()));

		scrapsData.setInput(ps.getScraps().stream().map(x -> new ScrapData(x, this.simpleSetup)).collect(Collectors.toList()));
		packagesData.setInput(ps.getPackages().stream().map(PackageData::new).collect(Collectors.toList()));
	}

	private void gotoPrv() {

		// At the first sheet, asks the service for a sheet using the first sheet's job and that
		// job's start date, and prepends any non-null result. Position stays 0, so the prepended
		// sheet becomes the one shown. With an empty list nothing is fetched and loadData returns
		// early.
		if (this.position > 0) {
			this.position--;
		} else {
			if (!this.sheets.isEmpty()) {
				ProductionSheet ps = machineService.getProductionSheet(this.sheets.get(0).getJob(),
						this.sheets.get(0).getJob().getStartDate());
				if (ps != null) {
					this.sheets.add(0, ps);
				}
			}
		}

		loadData();
	}

	private void gotoNext() {

		// Moves forward only inside the loaded list; at the last sheet this just reloads the same
		// sheet.
		if (this.position < this.sheets.size() - 1) {
			this.position++;
		}
		loadData();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Scheda di produzione");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
