/*
 * Collects the end-of-shift entries for a machine job: produced pieces, an optional "not
 * declarable" flag, the ideal cycle time when setup ends, and a container barcode when production
 * ends. It also warns when the machine holds too little input material. The constructor flags
 * decide which fields createDialogArea builds. okPressed validates those fields, stores their
 * values for the getters and runs checkQty, which picks checkMaterial for phase type "S" and
 * checkWip for any other type. Each check compares the quantity needed with the remaining quantity
 * of the barcodes allocated to the machine. On a shortfall it shows a warning and calls sendMail,
 * which sends a plain-text report over SMTP configured by system properties.
 */
package com.pelladex.machine.dialogs;

import com.pelladex.logistic.data.model.ItemBarcode;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.trans.OrderMaterial;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.videosupport.NumericText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import javax.mail.Session;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EndShiftDialog extends TitleAreaDialog {

	private NumericText quantityTxt;
	private BigDecimal quantity;
	/**
	 * True only when the manual-tool checkbox was created and is checked at OK time.
	 */
	private boolean unknownQty;

	private NumericText timeTxt;
	private Button unknownQtyBtn;
	private Text barcodeTxt;
	private String barcode;
	private BigDecimal time;
	private final boolean setup;
	private final boolean endSetup;
	private final boolean endProd;
	/**
	 * When non-null, prefilled into the quantity field so the operator can confirm or edit it.
	 */
	private BigDecimal qtyProposal;
	private ToolProdJob currentJob;
	/**
	 * Two decimals with grouping, in the default locale's separators; for example 1234.5 is shown
	 * as 1,234.50 with English separators.
	 */
	private NumberFormat numFormat = new DecimalFormat("#,###.00");
	private IMachineService machineService;
	private ToolProdData toolData;
	/**
	 * True only for a setup whose tool data is flagged as simple setup; it hides the quantity
	 * entry, skips the cycle time and suppresses the scrap warning.
	 */
	private final boolean simpleSetup;

	public EndShiftDialog(Shell parentShell,
			boolean setup,
			boolean endSetup,
			boolean endProd,
			BigDecimal qtyProposal,
			ToolProdJob currentJob,
			IMachineService machineService,
			ToolProdData toolData) {
		super(parentShell);
		// The style is replaced with just the resize and maximize bits.
		this.setShellStyle(SWT.RESIZE | SWT.MAX);
		this.setup = setup;
		this.endSetup = endSetup;
		this.qtyProposal = qtyProposal;
		this.endProd = endProd;
		this.currentJob = currentJob;
		this.machineService = machineService;
		this.toolData = toolData;
		this.simpleSetup = this.setup && toolData.isSimpleSetup();

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite c = new Composite(container, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(2, false));
		if (currentJob != null) {
			Label l = new Label(c, SWT.NONE);
			l.setText("Ore lavorare");
			l = new Label(c, SWT.NONE);
			// Elapsed hours are minutes since job start divided by 60; for example, 150 minutes
			// gives 2.50.
			l.setText(numFormat.format(
					((float) (currentJob.getStartDate().until(LocalDateTime.now(), ChronoUnit.MINUTES)) / 60)));
			l = new Label(c, SWT.NONE);
			l.setText("Ore produttive");
			l = new Label(c, SWT.NONE);
			// Sums the minutes of every stop, counting an open stop (no due date) up to now;
			// productive hours are (elapsed − pause) / 60, so 150 elapsed and 30 paused gives
			// 2.00.
			long pause = currentJob.getStops().stream().map(s -> s.getStartDate()
					.until(s.getDueDate() == null ? LocalDateTime.now() : s.getDueDate(), ChronoUnit.MINUTES))
					.reduce(0L, (a, b) -> a + b);
			l.setText(numFormat.format(
					((float) (currentJob.getStartDate().until(LocalDateTime.now(), ChronoUnit.MINUTES) - pause) / 60)));
		}
		Label l = new Label(c, SWT.NONE);
		l.setText("Pezzi prodotti");
		// Label and field are hidden rather than left out, so quantityTxt always exists and
		// okPressed can read it in every mode.
		l.setVisible(!simpleSetup);
		quantityTxt = new NumericText(c, SWT.BORDER, 9, 2);
		GridData gd = new GridData();
		gd.widthHint = 200;
		quantityTxt.setLayoutData(gd);
		quantityTxt.setVisible(!simpleSetup);
		if (qtyProposal != null) {
			quantityTxt.setValue(qtyProposal);
		}
		if (this.toolData.getTool().isManual()) {
			if (!simpleSetup) {
				// The empty label fills the first grid column so the checkbox lines up under the
				// value column.
				l = new Label(c, SWT.NONE);
				unknownQtyBtn = new Button(c, SWT.CHECK);
				unknownQtyBtn.setText("Pezzi non dichiarabili");
				// Checking the box only disables editing; okPressed still reads the quantity
				// field.
				unknownQtyBtn.addListener(SWT.Selection, s -> quantityTxt.setEnabled(!unknownQtyBtn.getSelection()));
			}
		}
		if (endSetup && !simpleSetup) {
			l = new Label(c, SWT.NONE);
			l.setText("Tempo ciclo ideale (s)");
			// Created only under this condition, and okPressed reads timeTxt under the same
			// condition, so the two tests must stay in step.
			timeTxt = new NumericText(c, SWT.BORDER, 11, 2);
			gd = new GridData();
			gd.widthHint = 200;
			timeTxt.setLayoutData(gd);
		}
		if (endProd) {
			l = new Label(c, SWT.NONE);
			l.setText("Barcode cassone");
			barcodeTxt = new Text(c, SWT.BORDER);
			gd = new GridData();
			gd.widthHint = 200;
			barcodeTxt.setLayoutData(gd);
		}
		if (setup && !simpleSetup) {
			// Quantities declared during a setup count as scrap, which the title-area message
			// tells the operator.
			setMessage("Attenzione i pezzi dichiarati sono da considerarsi come scarti");
		}
		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (setup) {
			newShell.setText("Fine turno setup");
		} else {
			newShell.setText("Fine turno lavorativo");
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// Each validation failure sets an error message and returns before super.okPressed, so the
		// dialog stays open with earlier entries kept.
		quantity = this.quantityTxt.getValue();
		unknownQty = unknownQtyBtn != null && unknownQtyBtn.getSelection();
		if (this.endSetup && !simpleSetup) {
			time = this.timeTxt.getValue();
			// compareTo treats 0 and 0.00 as equal, which BigDecimal.equals would not.
			if (time.compareTo(BigDecimal.ZERO) == 0) {
				this.setErrorMessage("Occorre indicare il tempo ciclo ideale");
				return;
			}
		} else {
			time = null;
		}
		if (this.endProd) {
			this.barcode = this.barcodeTxt.getText();
			if (barcode == null || barcode.isEmpty()) {
				this.setErrorMessage("Occorre indicare il barcode del cassone");
				this.barcodeTxt.setFocus();
				return;
			}
		} else {
			// An empty string rather than null is returned by getBarcode when production is not
			// ending.
			this.barcode = "";
		}
		// Shortage checks only warn and send mail, once the entries are complete; they never keep
		// the dialog open.
		checkQty();
		super.okPressed();
	}

	private void checkQty() {
		// A zero quantity consumes nothing, so no stock check runs; nor does it without a job to
		// compare the packages with.
		if (quantity.compareTo(BigDecimal.ZERO) == 0 || currentJob == null) {
			return;
		}
		// Phase type "S" checks each raw material of the order; every other phase checks the
		// semi-finished product.
		if ("S".equals(currentJob.getCycle().getPhaseType())) {
			checkMaterial();
		} else {
			checkWip();
		}
	}

	private void checkWip() {
		// Quantity of the package currently in work, or zero when there is none.
		BigDecimal wrkQuantity = Optional
				.ofNullable(toolData.getCurrentPackage())
				.map(t -> t.getQuantity())
				.orElse(BigDecimal.ZERO);

		// Adds up the packages on the machine whose five cycle-key parts match the current job's
		// cycle, plus the package in work.
		BigDecimal toolQty = machineService.getMachinePackages(toolData.getTool())
				.stream()
				.filter(p -> {
					if (p.getCycleType().equals(currentJob.getCycle().getKey().getType()) &&
							p.getCycleYear() == currentJob.getCycle().getKey().getYear() &&
							p.getCycleNumber() == currentJob.getCycle().getKey().getNumber() &&
							p.getCyclePrg() == currentJob.getCycle().getKey().getPrg() &&
							p.getCyclePrc() == currentJob.getCycle().getKey().getPrc()) {
						return true;
					}
					return false;
				})
				.map(p -> p.getQuantity())
				.reduce(BigDecimal.ZERO, (a, b) -> a.add(b))
				.add(wrkQuantity);

		List<ItemBarcode> barcodes = machineService.getAllocatedBarcodes(toolData.getTool());
		// Available stock is the remaining quantity of allocated barcodes for the cycle's product
		// whose phase barcode matches the cycle barcode. The phase barcode is the current one for
		// a quality gate and the next one otherwise; a missing phase compares as an empty string.
		BigDecimal qty = barcodes
				.stream()
				.filter(i -> i.getItemCode().getCode().equals(toolData.getCycle().getProduct().getCode()))
				.filter(m -> {
					return Optional.ofNullable(machineService.getPhase(m.getBolNo()))
							.map(m1 -> toolData.isQualityGate() ? m1.getBarcode() : m1.getBarcodeNext()).orElse("")
							.equals(toolData.getCycle().getBarcode());
				})
				.map(i -> i.getRemainingQty())
				.reduce(BigDecimal.ZERO, (a, b) -> a.add(b));

		// Needed is what is being declared plus what the machine already produced; for example, 40
		// declared, 100 on the machine and 120 available gives 140 > 120, so a warning is shown.
		BigDecimal usedCmp = quantity.add(toolQty);
		if (usedCmp.compareTo(qty) > 0) {
			MessageDialog.openWarning(this.getParentShell(), "Attenzione",
					"semilavorato presente a bordo macchina insufficiente");
			// Null code and lot make the mail speak of semi-finished goods and omit the material
			// and barcode sections.
			sendMail(usedCmp, qty, null, null);
		}
	}

	private void sendMail(BigDecimal usedCmp, BigDecimal qty, String code, String lot) {
		StringBuilder sb = new StringBuilder();
		String obj;
		// The first line also becomes the mail subject through obj.
		sb.append(obj = MessageFormat.format("Rilevato {0} insufficiente per la produzione su macchina {1}",
				code == null ? "semilavorato" : "componente", toolData.getTool().getCode()));
		sb.append("\n");
		sb.append("Ordine");
		sb.append("\t");
		sb.append(toolData.getCycle().getKey().toString());
		sb.append("\n");
		sb.append("Macchina");
		sb.append("\t");
		sb.append(toolData.getTool().getCode());
		sb.append(" ");
		sb.append(toolData.getTool().getDescription());
		sb.append("\n");
		sb.append("Prodotto:");
		sb.append("\t");
		sb.append(toolData.getCycle().getProduct().getCode());
		sb.append(" ");
		sb.append(toolData.getCycle().getProduct().getDescription());
		sb.append("\n");
		sb.append("Qtà necess.:");
		sb.append("\t");
		sb.append(numFormat.format(usedCmp));
		sb.append("\n");
		sb.append("Qtà presente:");
		sb.append("\t");
		sb.append(numFormat.format(qty));
		sb.append("\n");
		if (code != null) {
			sb.append("Codice M.P.:");
			sb.append("\t");
			sb.append(code);
			sb.append("\n");
		}
		if (lot != null) {
			sb.append("Colata:");
			sb.append("\t");
			sb.append(lot);
			sb.append("\n");
		}

		// The list of available barcodes is added only for a raw material that has a lot.
		if (code != null && lot != null) {
			List<ItemBarcode> barcodes = this.machineService.getAvailableBc(code, lot);
			if (barcodes != null) {
				sb.append("Barcode\tposizione\tQuantità\n");
				barcodes.forEach(bc -> {
					sb.append(bc.getId());
					sb.append("\t");
					sb.append(bc.getPosition());
					sb.append("\t");
					sb.append(numFormat.format(bc.getRemainingQty()));
					sb.append("\n");
				});
			}
		}

		// Without smtp.server the report is built but nothing is sent; the other properties may
		// stay null.
		String smtpServer = System.getProperty("smtp.server", null);
		String smtpUser = System.getProperty("smtp.user", null);
		String smtpPassword = System.getProperty("smtp.password", null);
		String smtpAuth = System.getProperty("smtp.auth", null);
		String smtpFrom = System.getProperty("smtp.from", null);
		String smtpTo = System.getProperty("smtp.to.mp", null);
		if (smtpServer == null) {
			return;
		}
		// The context class loader is set to the one that loaded javax.mail so lookups through it
		// find the mail classes; finally restores the caller's loader even when sending fails.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			Email email = new SimpleEmail();
			// A value such as host:465 sets both host and port; without a colon the library's
			// default port applies.
			String[] srv = smtpServer.split(":");
			email.setHostName(srv[0]);
			if (srv.length > 1) {
				email.setSmtpPort(Integer.parseInt(srv[1]));
			}
			if (smtpAuth != null) {
				switch (smtpAuth) {
				case "SSL_TLS":
					email.setStartTLSEnabled(true);
					// SSL_TLS also enables SSL on connect
				case "SSL":
					email.setSSLOnConnect(true);
					if (srv.length > 1) {
						email.setSslSmtpPort(srv[1]);
					}
					break;
				case "STARTTLS":
					email.setStartTLSEnabled(true);
					break;
				case "NONE":
					break;
				default:
					// This RuntimeException is not an EmailException, so it escapes okPressed and
					// super.okPressed is not reached.
					throw new RuntimeException(
							MessageFormat.format("Il tipo di encoding per l''invio {0} non è supportato", smtpAuth));
				}
			}
			if (smtpUser != null && !smtpUser.isEmpty()) {
				email.setAuthentication(smtpUser, smtpPassword);
			}
			email.setFrom(smtpFrom);
			email.addTo(smtpTo);
			email.setSubject(obj);
			email.setMsg(sb.toString());
			email.send();
		} catch (EmailException e) {
			// Send failures are only printed; the dialog still closes normally.
			e.printStackTrace();
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	private void checkMaterial() {
		BigDecimal wrkQuantity = Optional
				.ofNullable(toolData.getCurrentPackage())
				.map(t -> t.getQuantity())
				.orElse(BigDecimal.ZERO);

		BigDecimal toolQty = machineService.getMachinePackages(toolData.getTool())
				.stream()
				.filter(p -> {
					if (p.getCycleType().equals(currentJob.getCycle().getKey().getType()) &&
							p.getCycleYear() == currentJob.getCycle().getKey().getYear() &&
							p.getCycleNumber() == currentJob.getCycle().getKey().getNumber() &&
							p.getCyclePrg() == currentJob.getCycle().getKey().getPrg() &&
							p.getCyclePrc() == currentJob.getCycle().getKey().getPrc()) {
						return true;
					}
					return false;
				})
				.map(p -> p.getQuantity())
				.reduce(BigDecimal.ZERO, (a, b) -> a.add(b))
				.add(wrkQuantity);

		List<OrderMaterial> materials = machineService.getOrderMaterials(toolData.getCycle());
		List<ItemBarcode> barcodes = machineService.getAllocatedBarcodes(toolData.getTool());
		// Each order material is checked and mailed separately.
		for (OrderMaterial om : materials) {
			BigDecimal qty = barcodes
					.stream()
					.filter(i -> i.getItemCode().getCode().equals(om.getComponent())
							&& i.getItemLot().equals(om.getLot()))
					.map(i -> i.getRemainingQty())
					.reduce(BigDecimal.ZERO, (a, b) -> a.add(b));

			// The per-piece quantity is multiplied by produced plus declared pieces; for example,
			// 0.5 × (100 + 40) = 70 needed against 60 available triggers the warning.
			BigDecimal usedCmp = om.getQuantity().multiply(toolQty.add(quantity));
			if (usedCmp.compareTo(qty) > 0) {
				MessageDialog.openWarning(this.getParentShell(), "Attenzione",
						"La materia prima presente a bordo macchina è insufficiente");
				sendMail(usedCmp, qty, om.getComponent(), om.getLot());
			}
		}
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		return false;
	}

	/**
	 * Set only by okPressed; it stays null if the dialog was cancelled before OK succeeded.
	 */
	public BigDecimal getQuantity() {
		return quantity;
	}

	public boolean isUnknownQty() {
		return unknownQty;
	}

	/**
	 * Null unless setup ends in a non-simple setup.
	 */
	public BigDecimal getTime() {
		return time;
	}

	public String getBarcode() {
		return barcode;
	}

}
