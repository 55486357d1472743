/*
 * Shows the instruments allocated at a machine tool's default position, either as a read-only
 * filterable table or, in check mode, as a checklist for a start-of-shift self audit. The
 * constructor keeps only the tool's instrument/control-quote links whose quote is a
 * production-frequency quote pertinent to the cycle's tool, and from those derives
 * pertinentInstruments, which drives both the gray row background and the checklist content. In
 * check mode okPressed compares the ticked rows and the approval/QDAS checkboxes against those
 * lists, can mail a problem report, and records an LPA safety result through the machine service
 * before closing with OK or cancel.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.AControlQuote;
import com.pelladex.logistic.data.model.ControlQuoteFrequenceType;
import com.pelladex.logistic.data.model.Instrument;
import com.pelladex.logistic.data.model.InstrumentControlQuote;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdDataSafetyType;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.videosupport.ATableBuilder;
import com.pelladex.videosupport.ColorProvider;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class InstrumentDialog extends TitleAreaDialog {

	/**
	 * Viewer for read-only mode; it stays null when check is true.
	 */
	private TableViewer data;
	/**
	 * Checklist viewer, created only in check mode; okPressed reads ticked state from it.
	 */
	private CheckboxTableViewer cdata;
	/**
	 * All instruments allocated at the tool's default position, as the service returns them.
	 */
	private final List<Instrument> instruments;
	/**
	 * Instruments linked to at least one kept control quote; empty whenever the tool data has no
	 * cycle.
	 */
	private final List<Instrument> pertinentInstruments;
	private final boolean check;
	private final IMachineService machineService;
	private final ToolProdData toolData;
	private final MachineTool tool;
	/**
	 * Reassigned in the constructor to the filtered links; okPressed uses it to tell whether an
	 * unticked instrument carries a quote.
	 */
	private List<InstrumentControlQuote> instrumentCq;
	/**
	 * Left null when the setup is simple; okPressed treats a null checkbox as confirmed.
	 */
	private Button approve;
	/**
	 * Left null when the cycle has no SPC program; okPressed then counts QDAS as present.
	 */
	private Button qdas;

	public InstrumentDialog(Shell parentShell, MachineTool tool, boolean check, IMachineService machineService,
			ToolProdData toolData) {
		super(parentShell);
		setShellStyle(SWT.MAX | SWT.RESIZE);
		// Stays null without a cycle, which makes the filter at the next step a no-op so every
		// link of the tool is kept.
		List<? extends AControlQuote> quotes = null;
		if (toolData.getCycle() != null) {
			quotes = machineService.getControlQuotes(toolData.getCycle(), toolData.isQualityGate()).stream()
					.filter(q -> q.isPertinent(toolData.getTool()))
					.filter(q -> q.getFrequenceType() != null
							&& q.getFrequenceType().getType() == ControlQuoteFrequenceType.PROD)
					.collect(Collectors.toList());

		}
		// Effectively final copy so the lambda below can capture it.
		final List<? extends AControlQuote> fquotes = quotes;
		instrumentCq = machineService.getInstrumentCQTool(tool);
		// Example: quotes Q1 (PROD, pertinent) and Q2 (other frequency type) give a kept list of
		// Q1 only, so a link from instrument A to Q2 is dropped and A is pertinent only if it is
		// also linked to Q1.
		if (fquotes != null) {
			instrumentCq = instrumentCq.stream()
					.filter(c -> fquotes.stream().anyMatch(q -> q.equals(c.getControlQuote())))
					.collect(Collectors.toList());
		}

		instruments = machineService.getAllocatedInstruments(tool.getDftPosition());
		pertinentInstruments = instruments.stream().filter(i -> {
			// The cycle check means no instrument is pertinent without a cycle, even though
			// instrumentCq is then unfiltered.
			if (toolData.getCycle() != null && instrumentCq.stream().anyMatch(c -> c.getInstrument().equals(i))) {
				return true;
			}
			return false;
		}).collect(Collectors.toList());
		this.check = check;
		this.machineService = machineService;
		this.toolData = toolData;
		this.tool = tool;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(1, false));
		// The bottom checkboxes are built first so they sit above the checklist table.
		if (check) {
			buildBottom(c);
			buildTableCheck(c);
		} else {
			buildTable(c);
		}
		return container;
	}

	private void buildBottom(Composite c) {
		boolean simple = toolData.isSimpleSetup();
		Composite bot = new Composite(c, SWT.NONE);
		GridLayout gl = null;
		// Two columns for a simple setup (label, QDAS or filler), three otherwise (label,
		// approval, QDAS or filler).
		bot.setLayout(gl = new GridLayout(simple ? 2 : 3, false));
		gl.marginBottom = 10;
		Label l = new Label(bot, SWT.NONE);
		l.setText("Spuntare se le risposte sono OK");
		// the font is freed with the dialog area
		final LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources(), bot);
		// A font three points taller than the label's, shared by both checkboxes.
		FontDescriptor boldDescriptor = FontDescriptor.createFrom(l.getFont()).increaseHeight(3);
		Font big = resources.create(boldDescriptor);
		if (!simple) {
			approve = new Button(bot, SWT.CHECK);
			approve.setFont(big);
			approve.setText("E' presente il benestare?");
		}
		if (toolData.getCycle() != null && toolData.getCycle().getSpc() != null && !toolData.getCycle().getSpc().isEmpty()) {
			qdas = new Button(bot, SWT.CHECK);
			qdas.setFont(big);
			qdas.setText("E' presente il programma QDAS " + toolData.getCycle().getSpc() + "?");
			GridData gd = new GridData();
			gd.horizontalIndent = 20;
			qdas.setLayoutData(gd);
		} else {
			// Filler label so the last grid cell is occupied when there is no QDAS checkbox.
			new Label(bot, SWT.NONE);
		}
	}

	private void buildTable(Composite parent) {
		Text filterText = new Text(parent, SWT.BORDER | SWT.SEARCH);
		filterText.setMessage("Indicare il testo da cercare");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Refreshes on each key release; the current text reaches ATableBuilder through the
		// supplier given below.
		filterText.addListener(SWT.KeyUp, event -> data.refresh());

		Composite tableArea = new Composite(parent, SWT.NONE);
		GridData gd;
		tableArea.setLayoutData(gd = new GridData(SWT.FILL, SWT.FILL, true, true));
		tableArea.setLayout(new TableColumnLayout());
		// Fixed preferred height so the table area does not collapse or grow with the row count.
		gd.heightHint = 500;

		data = new TableViewer(tableArea,
				SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		data.getTable().setHeaderVisible(true);
		data.getTable().setLinesVisible(true);
		data.setContentProvider(ArrayContentProvider.getInstance());
		// Instruments that are not pertinent to the current cycle are shown with a gray background
		ColorProvider cp = new ColorProvider() {

			@Override
			public int getForeground(Object object, Method m) {
				return 0;
			}

			@Override
			public int getBackground(Object object, Method m) {
				// Rows outside pertinentInstruments get a gray background; pertinent rows return
				// 0.
				if (object instanceof Instrument i && !pertinentInstruments.contains(i)) {
					return SWT.COLOR_GRAY;
				}
				return 0;
			}
		};

		// If table setup throws, the message goes to the title area and no input is set, leaving
		// the table empty.
		try {
			ATableBuilder.get(data, () -> filterText.getText(), null, Instrument.class, cp).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}
		data.setInput(check ? pertinentInstruments : instruments);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(check ? "Self audit inizio turno" : "Visualizza strumenti in macchina");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		// Returning false makes the shell ignore its close control and Escape, so the dialog ends
		// only through its buttons.
		return false;
	}

	@Override
	protected void okPressed() {
		boolean allInstrumentsChecked = true;
		boolean quoteInstrumentsChecked = true;
		if (check && machineService.isLoggedOn()) {
			for (Instrument i : pertinentInstruments) {
				if (cdata.getChecked(i) == false) {
					allInstrumentsChecked = false;
					// Once one unticked quoted instrument is found the flag stays false, so the
					// search is skipped.
					if (quoteInstrumentsChecked) {
						quoteInstrumentsChecked = !instrumentCq.stream().anyMatch(c -> c.getInstrument().equals(i));
					}
				}
			}
			// Missing checkboxes map to true, so only a shown and unticked box counts as a
			// failure.
			boolean qdasOk = Optional.ofNullable(qdas).map(b -> b.getSelection()).orElse(true), approvalOk = Optional
					.ofNullable(approve).map(b -> b.getSelection()).orElse(true);
			if (!quoteInstrumentsChecked || !approvalOk || !qdasOk || allInstrumentsChecked == false) {
				// Declining the confirmation returns without closing, letting the user correct the
				// checklist.
				if (MessageDialog.openConfirm(getParentShell(), "Procedere con segnalazione problematica?",
						"Procedere a segnalare la problematica alla qualità?") == false) {
					return;
				}
				// Recipient comes from a system property and is passed on as null when the
				// property is unset.
				String smtpTo = System.getProperty("smtp.to.support", null);
				StringBuilder sb = new StringBuilder();
				sb.append("In fase di avvio turno sulla macchina ");
				sb.append(tool.getCode());
				sb.append("\n");
				sb.append("L'utente ");
				sb.append(machineService.getUserName());
				sb.append("\n");
				sb.append("ha rilevato le seguenti problematiche:\n");
				if (!quoteInstrumentsChecked || !allInstrumentsChecked) {
					sb.append("Strumenti difformi o mancanti: ");
					Object[] elements = cdata.getCheckedElements();
					// Collects the print ids of pertinent instruments not ticked, joined with
					// commas; ids A and C give "A,C", the empty seed only avoiding a leading
					// comma.
					sb.append(pertinentInstruments.stream().filter(i -> {
						for (Object e : elements) {
							if (e.equals(i)) {
								return false;
							}
						}
						return true;
					}).map(i -> i.getPrintId()).reduce("", (acc, n) -> acc.equals("") ? n : acc + "," + n));
					sb.append("\n");
				}
				if (!approvalOk) {
					sb.append("Manca il benestare\n");
				}
				if (!qdasOk) {
					sb.append("Manca il programma QDAS\n");
				}
				machineService.sendMail(smtpTo, "Rilevata problematica in fase di avvio macchina", sb.toString());
				// Any of these failures stores a negative record and cancels; otherwise execution
				// falls through to the positive record and OK.
				if (quoteInstrumentsChecked == false || approvalOk == false || qdasOk == false) {
					machineService.storeSafetyData(false, sb.toString(), ToolProdDataSafetyType.LPA);
					super.cancelPressed();
					return;
				}
			}
		}
		if (check) {
			// Also reached when no user is logged on, because the audit block above is then
			// skipped.
			machineService.storeSafetyData(true, null, ToolProdDataSafetyType.LPA);
		}
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created; with close disabled, okPressed is the single way out.
		createButton(parent, IDialogConstants.OK_ID, "Procedi", false);
	}

	/**
	 * Called only in check mode, so its input is always pertinentInstruments.
	 */
	private void buildTableCheck(Composite parent) {
		Text filterText = new Text(parent, SWT.BORDER | SWT.SEARCH);
		filterText.setMessage("Indicare il testo da cercare");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		filterText.addListener(SWT.KeyUp, event -> cdata.refresh());

		Composite tableArea = new Composite(parent, SWT.NONE);
		GridData gd;
		tableArea.setLayoutData(gd = new GridData(SWT.FILL, SWT.FILL, true, true));
		tableArea.setLayout(new TableColumnLayout());
		gd.heightHint = 500;

		cdata = new CheckboxTableViewer(new Table(tableArea,
				SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.CHECK | SWT.MULTI));
		cdata.getTable().setHeaderVisible(true);
		cdata.getTable().setLinesVisible(true);
		cdata.setContentProvider(ArrayContentProvider.getInstance());

		try {
			ATableBuilder.get(cdata, () -> filterText.getText(), null, Instrument.class, false, false, false,
					new boolean[] { false, false, true, true, true, true, true, false, false, true, true, true, true,
							true }, null).init();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}
		cdata.setInput(check ? pertinentInstruments : instruments);
	}

}
