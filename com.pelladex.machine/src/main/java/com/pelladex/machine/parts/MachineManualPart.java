/*
 * Runs the hand-operated screen for one machine as an Eclipse e4 part: it loads the machine by a
 * code held in the part's transient data, shows its production data, and lets a logged-on operator
 * scan a UDM barcode, change condition and status through chains of dialogs, record scraps, unload
 * packages and open documents. Every change goes through machineService, which returns a new
 * ToolProdData that replaces toolData, and reloadUI then repaints all widgets from that field. A
 * one-minute timer reloads the data, a five-minute timer warns about mixed materials, and logon
 * events unlock the controls and try the automatic transitions. Watcher threads open new PDFs that
 * match the current product and phase, and an optional machine connector supplies a counter.
 */
package com.pelladex.machine.parts;

import com.pelladex.logistic.data.model.AControlQuote;
import com.pelladex.logistic.data.model.ControlQuoteFrequenceType;
import com.pelladex.logistic.data.model.CycleCNote;
import com.pelladex.logistic.data.model.ItemBarcode;
import com.pelladex.logistic.data.model.MachineProblemEnd;
import com.pelladex.logistic.data.model.MachineProblemStart;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.StandingCause;
import com.pelladex.logistic.data.model.ToolProdCondition;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdJob;
import com.pelladex.logistic.data.model.ToolProdJobStop;
import com.pelladex.logistic.data.model.ToolProdJobStopTool;
import com.pelladex.logistic.data.model.ToolProdScrap;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.machine.connector.ConnectorType;
import com.pelladex.machine.connector.IMachineConnectorService;
import com.pelladex.machine.connector.connectors.ConnectorEvent;
import com.pelladex.machine.connector.connectors.IConnectorListener;
import com.pelladex.machine.connector.connectors.IMachineConnector;
import com.pelladex.machine.dialogs.AddScrapData;
import com.pelladex.machine.dialogs.AddScrapDialog;
import com.pelladex.machine.dialogs.ChangeLotDialog;
import com.pelladex.machine.dialogs.EndPackagingDialog;
import com.pelladex.machine.dialogs.EndShiftDialog;
import com.pelladex.machine.dialogs.InstrumentDialog;
import com.pelladex.machine.dialogs.MachineProblemDialog;
import com.pelladex.machine.dialogs.NoteDialog;
import com.pelladex.machine.dialogs.RequestDateDialog;
import com.pelladex.machine.dialogs.SafetyDialog;
import com.pelladex.machine.dialogs.SelectToolDialog;
import com.pelladex.machine.dialogs.StopNoteDialog;
import com.pelladex.machine.dialogs.prodSheet.ProdSheetDialog;
import com.pelladex.machine.services.ILogonListener;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.machine.services.LogonEvent;
import com.pelladex.machine.services.WarningException;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Holds one ToolProdData snapshot in toolData; each action hands it to machineService, stores the
 * returned object back in toolData and calls reloadUI, so widgets are repainted only from that
 * field. As a connector listener it answers the connector's queries with preference values keyed
 * by the tool code.
 */
public class MachineManualPart extends AMachinePart implements IConnectorListener {

	/**
	 * Reentrancy guards. autoMove and autoMoveSetup stay raised while the automatic transitions
	 * run, and moveTo reads them to skip the end-of-shift dialog and the confirmations.
	 * inOperation is set by moveTo(ToolProdStatus) and checked by both moveTo methods, which
	 * return at once while it is set.
	 */
	private boolean autoMove = false;
	private boolean autoMoveSetup = false;
	private boolean inOperation = false;

	public static final String ID = "com.pelladex.machine.partdescriptor.machinemanualinterface"; //$NON-NLS-1$

	private Label order;
	private Label product;
	private Label productDescription;
	private Label phase;
	private Label version;
	private Label qdas;
	private Label phaseDescription;
	private Label totQuantity;
	private Label packQuantity;
	private Label currentUser;
	/**
	 * Last quantity reported by the machine connector in firedConnectorEvt; it is handed to the
	 * end-of-shift dialog and stays null when no connector is registered.
	 */
	private BigDecimal counter;
	private Text barcode;
	private Composite wait;
	private Text waitText;
	private Button stop;
	private Button changeLot;
	private Button clean;
	private Button add;
	Button endPackaging;
	private CLabel status;
	/**
	 * When non-null, each button carries a StandingCause as its data; reloadUI compares that data
	 * with the tool data's standing cause to color and disable the active one.
	 */
	private List<Button> standingCauses;
	private Timer timer;
	private Timer multiOdlTimer;
	// volatile: read by the directory watcher threads
	private volatile String sproduct;
	private volatile String sphase;
	private ILogonListener logonListener;
	/**
	 * One watcher thread per configured directory, started in startDirListeners and stopped in
	 * cleanup.
	 */
	private List<DirListener> dirListeners = new ArrayList<>();
	private ResourceManager resourceManager;

	@Inject
	private Shell shell;
	@Inject
	private MPart part;
	@Inject
	IMachineService machineService;
	@Inject
	IStylingEngine engine;
	@Inject
	IMachineConnectorService machineConnectorService;
	IMachineConnector mConnector;
	/**
	 * Resolved once in loadInitialData; when it is null, setData leaves the screen empty and both
	 * timer tasks skip their work.
	 */
	private MachineTool tool = null;
	private ToolProdData toolData = null;
	/**
	 * The barcode field: it takes focus for the part, supplies the Display used by the timer
	 * callbacks and the Shell returned by getShell.
	 */
	private Control dftControl;
	private Label opType;
	private Group scrapGroup;

	/**
	 * Every widget created for the scrap rows, kept so reloadScraps can dispose them all before
	 * rebuilding while the fixed header widgets of scrapGroup stay.
	 */
	private List<Control> scrapControls = new ArrayList<>();
	private ScrolledComposite scrollComposite;
	/**
	 * Copied from toolData on each reloadUI; scrap row building and scrap posting read this cached
	 * value.
	 */
	private boolean simpleSetup;

	private Color orange;
	/**
	 * Mirrors the logon state set by activateButtons; reloadUI combines it with the production
	 * state so buttons are enabled only for a logged-on user.
	 */
	private boolean logged;

	/**
	 * Order matters. loadInitialData runs first because loadDocs and the connector lookup read the
	 * tool code. setData loads the first snapshot only after all widgets exist, and
	 * activateButtons(false) then locks the controls until a logon event. Timers, the logon
	 * listener, the watchers and the connector start last, once there are widgets for them to
	 * update.
	 */
	@PostConstruct
	public void createComposite(Composite father) {
		this.resourceManager = new LocalResourceManager(JFaceResources.getResources(), father);
		this.orange = this.resourceManager.create(ColorDescriptor.createFrom(new RGB(255, 102, 0)));
		this.scrollComposite = new ScrolledComposite(father, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		Composite parent = new Composite(this.scrollComposite, SWT.NONE);
		parent.setLayout(new GridLayout(1, false));
		loadInitialData();
		buildOpTypePart(parent);
		buildBarcodePart(parent);
		buildContentPart(parent);
		buildFunctionPart(parent);
		buildScrapsPart(parent);
		setData();
		activateButtons(false);
		handleEvents();
		startDirListeners();
		startConnectorListener();
		this.scrollComposite.setContent(parent);
		this.scrollComposite.setExpandVertical(true);
		this.scrollComposite.setExpandHorizontal(true);
		// The scrolled content gets a minimum size equal to its preferred size, so shrinking the
		// part shows scrollbars instead of squeezing the groups; reloadScraps updates the same
		// minimum when the scrap rows change.
		this.scrollComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				MachineManualPart.this.scrollComposite.setMinSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		});
	}

	private void buildOpTypePart(Composite parent) {
		// Banner whose text reloadUI picks from isQualityGate, left empty without data; the
		// bigText style class is applied through the CSS styling engine.
		this.opType = new Label(parent, SWT.CENTER | SWT.BORDER);
		GridData gd;
		this.opType.setLayoutData(gd = new GridData(SWT.FILL, SWT.FILL, true, false));
		gd.heightHint = 40;
		this.engine.setClassname(this.opType, "bigText");
	}

	private void startConnectorListener() {
		try {
			// The connector type is configured per tool code; a missing entry or NONE registers no
			// listener, so counter stays null. A failure is shown to the user and part creation
			// continues.
			ConnectorType connectorType = this.machineService.getPreferences().getConnectorType(this.tool.getCode());
			if (connectorType == null || connectorType == ConnectorType.NONE)
				return;
			this.mConnector = this.machineConnectorService.getMachineConnector(connectorType);
			if (this.mConnector != null) {
				this.mConnector.addConnectorListener(this);
			}
		} catch (Exception e) {
			showErrMsg(e, this.shell);
		}
	}

	private void startDirListeners() {
		// Each thread watches its directory for new files and opens those that match the current
		// product and phase.
		for (String dir : this.machineService.getPreferences().getDirectories()) {
			DirListener dl = new DirListener(dir);
			this.dirListeners.add(dl);
			dl.start();
		}
	}

	private void buildContentPart(Composite parent) {
		// Values get 200 px and descriptions span three of the five columns of c1, so each row of
		// c1 adds up to five cells.
		GridDataFactory valueFactory = GridDataFactory.fillDefaults().hint(200, SWT.DEFAULT).span(1, 1);
		GridDataFactory wideValueFactory = GridDataFactory.fillDefaults().hint(400, SWT.DEFAULT).span(3, 1);
		Group group = new Group(parent, SWT.BORDER);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setText("Dati produzione");
		group.setLayout(new GridLayout(3, false));

		Composite c1 = new Composite(group, SWT.NONE);
		c1.setLayout(new GridLayout(5, false));
		Label l = new Label(c1, SWT.NONE);
		l.setText("Prodotto");
		this.product = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(this.product);
		this.productDescription = new Label(c1, SWT.BORDER);
		wideValueFactory.applyTo(this.productDescription);
		l = new Label(c1, SWT.NONE);
		l.setText("Versione disegno");
		this.version = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(this.version);

		// These three empty labels fill the rest of the version row so the phase row starts at
		// column one; the single empty labels further down pad the order row and the package row
		// in the same way.
		l = new Label(c1, SWT.NONE);
		l = new Label(c1, SWT.NONE);
		l = new Label(c1, SWT.NONE);

		l = new Label(c1, SWT.NONE);
		l.setText("Fase");
		this.phase = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(this.phase);
		this.phaseDescription = new Label(c1, SWT.BORDER);
		wideValueFactory.applyTo(this.phaseDescription);
		l = new Label(c1, SWT.NONE);
		l.setText("Ordine");
		this.order = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(this.order);

		l = new Label(c1, SWT.NONE);
		l.setText("Qtà ubicata");
		this.totQuantity = new Label(c1, SWT.RIGHT | SWT.BORDER);
		valueFactory.applyTo(this.totQuantity);
		l = new Label(c1, SWT.NONE);

		l = new Label(c1, SWT.NONE);
		l.setText("Qtà in cassone");
		this.packQuantity = new Label(c1, SWT.RIGHT | SWT.BORDER);
		valueFactory.applyTo(this.packQuantity);

		l = new Label(c1, SWT.NONE);
		l.setText("Pgm QDAS");
		this.qdas = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(this.qdas);

		l = new Label(c1, SWT.NONE);

		// The content group has three columns: the data grid, this read-only message area and the
		// material table; reloadUI, loadQuotes and reloadMaterials all write status text into
		// waitText.
		this.wait = new Composite(group, SWT.BORDER);
		this.wait.setLayout(new FillLayout());
		this.waitText = new Text(this.wait, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.LEFT);

		// Columns are created in display order; their widths total 760 px against a width hint of
		// 300, so the table scrolls horizontally.
		this.material = new Table(group, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		this.material.setHeaderVisible(true);
		TableColumn column = new TableColumn(this.material, SWT.NONE);
		column.setWidth(300);
		column.setText("Articolo");
		column = new TableColumn(this.material, SWT.NONE);
		column.setWidth(150);
		column.setText("Lotto");
		column = new TableColumn(this.material, SWT.RIGHT);
		column.setWidth(120);
		column.setText("Quantità");
		column = new TableColumn(this.material, SWT.NONE);
		column.setWidth(150);
		column.setText("Barcode");
		column = new TableColumn(this.material, SWT.NONE);
		column.setWidth(40);
		column.setText("Dep.");

		GridData gd;
		this.material.setLayoutData(gd = new GridData(SWT.FILL, SWT.FILL, true, false));
		gd.widthHint = 300;
		gd.heightHint = 130;
	}

	private void buildFunctionPart(Composite parent) {
		GridDataFactory btnFactory = GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 100);

		Group group = new Group(parent, SWT.BORDER);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setText("Funzioni");
		// Three equal columns: the status label, stop button and lot-change button fill the first
		// row, and the empty label starts the next. The 100 px height hint from btnFactory is also
		// applied to wait, which belongs to the content group.
		group.setLayout(new GridLayout(3, true));
		this.status = new CLabel(group, SWT.CENTER);

		this.stop = new Button(group, SWT.PUSH);
		this.stop.setText("Fine operazione");

		this.changeLot = new Button(group, SWT.PUSH);
		this.changeLot.setText("Cambio lotto");

		new Label(group, SWT.NONE);

		btnFactory.applyTo(this.status);
		btnFactory.applyTo(this.wait);
		btnFactory.applyTo(this.stop);
		btnFactory.applyTo(this.changeLot);
		hookButtonLogic();

	}

	private void buildScrapsPart(Composite parent) {
		GridDataFactory lFactory = GridDataFactory.fillDefaults().grab(true, false).hint(100, SWT.DEFAULT);
		GridDataFactory lFactoryBig = GridDataFactory.fillDefaults().grab(true, false).hint(250, SWT.DEFAULT);
		GridDataFactory lDblBig = GridDataFactory.fillDefaults().grab(true, false).span(2, 1).hint(350, SWT.DEFAULT);
		this.scrapGroup = new Group(parent, SWT.BORDER);
		this.scrapGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.scrapGroup.setText("Scarti");
		// Seven columns match one scrap row from reloadScraps. The header labels span 1+1+2+2+1
		// cells, and the clean button spans six cells beside the add button, so both header rows
		// also sum to seven.
		this.scrapGroup.setLayout(new GridLayout(7, false));
		this.clean = new Button(this.scrapGroup, SWT.PUSH);
		this.clean.setText("Pulizia scarti");
		this.clean.setToolTipText("Procedura di generazione fogli gialli per tutti gli scarti presenti a bordo macchina");
		this.clean.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false, 6, 1));
		this.clean.addListener(SWT.Selection, l -> {
			if (MessageDialog.openQuestion(this.clean.getShell(), "Attenzione", "Procedere alla pulizia scarti?"))
				cleanScrap();
		});
		this.add = new Button(this.scrapGroup, SWT.PUSH);
		this.add.setText("Nuovo tipo di scarto");
		this.add.setToolTipText("Aggiunge una nuova tipologia di scarto");
		this.add.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false));

		// A new scrap type needs an active cycle. The dialog gets its candidates from
		// getScrapData, which leaves out quotes already in use, and on OK the tool data it returns
		// replaces the field before the rows are rebuilt.
		this.add.addListener(SWT.Selection, l -> {
			if (this.toolData.getCycle() == null) {
				MessageDialog.openError(this.add.getShell(), "Attenzione", "Per caricare un nuovo scarto occorre avere un ciclo attivo");
				return;
			}
			AddScrapDialog scrapDialog = new AddScrapDialog(this.add.getShell(), this.toolData, this.machineService, getScrapData());
			if (scrapDialog.open() == Window.OK) {
				this.toolData = scrapDialog.getToolData();
				reloadScraps();
			}
		});
		Label l = new Label(this.scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("Pallinatura");
		lFactory.applyTo(l);
		l = new Label(this.scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("Elemento");
		lFactory.applyTo(l);
		l = new Label(this.scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("MINORATO");
		lDblBig.applyTo(l);
		l = new Label(this.scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("MAGGIORATO");
		lDblBig.applyTo(l);
		l = new Label(this.scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("ALTRI");
		lFactoryBig.applyTo(l);
	}

	/**
	 * Has the service clean up all scraps, then re-creates a scrap row for every candidate that
	 * getScrapData now offers; each addNewScrap call receives the tool data returned by the
	 * previous one. reloadScraps comes after the finally block, so the rows are redrawn even when
	 * the service throws.
	 */
	private void cleanScrap() {
		try {
			setBusy();
			this.toolData = this.machineService.scrapCleanup(this.toolData);
			getScrapData().forEach(o -> this.toolData = this.machineService.addNewScrap(this.toolData, o.getSource()));
		} catch (Exception e) {
			showErrMsg(e, this.shell);
		} finally {
			setIdle();
		}
		reloadScraps();
	}

	/**
	 * Advances the state without operator input once a user is logged on and a cycle exists:
	 * WAITING_OK becomes WORKING, otherwise a STOP status becomes SET_UP. The last check reads the
	 * data returned by those moves, so a STOPPED condition with QUALITY_OK status goes on to PROD
	 * in the same call. Nothing moves while the condition is WORKING or WORKING_KO.
	 */
	private synchronized void autoMove() {
		if (this.autoMove)
			return;
		try {
			// The flag is raised before the early returns, so the finally block clears it on every
			// path; while it is set, moveTo skips the end-of-shift dialog and the confirmations.
			this.autoMove = true;
			if (!this.machineService.isLoggedOn())
				return;
			if (this.toolData == null || this.toolData.getCycle() == null)
				return;
			if (this.toolData.getCondition() == ToolProdCondition.WORKING || this.toolData.getCondition() == ToolProdCondition.WORKING_KO)
				return;
			if (this.toolData.getCondition() == ToolProdCondition.WAITING_OK) {
				moveTo(ToolProdCondition.WORKING, null, false, this.stop.getShell());
				reloadUI(true);
			} else if (this.toolData.getStatus() == ToolProdStatus.STOP) {
				moveTo(ToolProdStatus.SET_UP, this.stop.getShell());
				reloadUI(true);
			}
			if (this.toolData.getCondition() == ToolProdCondition.STOPPED && this.toolData.getStatus() == ToolProdStatus.QUALITY_OK)
				moveTo(ToolProdStatus.PROD, this.stop.getShell());
		} finally {
			this.autoMove = false;
		}
	}

	/**
	 * Returns true only when it actually ended the set-up, which needs status SET_UP and a data
	 * object that reports the set-up as completable. It then stops the job and chains autoMove,
	 * which is why the logon listener calls autoMove itself only when this returns false.
	 */
	private synchronized boolean autoMoveSetup() {
		if (this.autoMoveSetup)
			return false;
		try {
			this.autoMoveSetup = true;
			if (!this.machineService.isLoggedOn())
				return false;
			if (this.toolData == null || this.toolData.getCycle() == null)
				return false;
			if (this.toolData.getStatus() != ToolProdStatus.SET_UP || !this.toolData.isSetupCompletable())
				return false;
			moveTo(ToolProdCondition.STOPPED, null, false, this.stop.getShell());
			autoMove();
		} finally {
			this.autoMoveSetup = false;
		}
		return true;
	}

	private void hookButtonLogic() {
		this.stop.addListener(SWT.Selection, l -> {
			moveTo(ToolProdCondition.STOPPED, null, false, this.stop.getShell());
		});
		this.changeLot.addListener(SWT.Selection, l -> {
			moveTo(ToolProdCondition.STOPPED, null, true, this.stop.getShell());
		});
	}

	/**
	 * Repaints every field from toolData. It clears the labels, fills in cycle data, notes and
	 * drawing version, then sets button texts, colors and enabled state from status and condition.
	 * rebuild=true also recreates the scrap rows; the one-minute refresh and activateButtons pass
	 * false, which keeps the existing rows and their spinner values.
	 */
	private void reloadUI(boolean rebuild) {
		this.opType.setText("");
		if (this.toolData != null)
			this.opType.setText(this.toolData.isQualityGate() ? "QUALITY GATE" : "FASE CONTROLLO");
		this.simpleSetup = this.toolData != null && this.toolData.isSimpleSetup();
		// Runs on every repaint, so a set-up that has become completable ends as soon as the data
		// is refreshed while a user is logged on; its own flag stops the nested reloadUI inside
		// moveTo from entering it again.
		autoMoveSetup();
		this.material.removeAll();
		this.order.setText("");
		this.product.setText("");
		// The watcher fields are cleared here and set again only when a cycle exists, so while
		// there is no cycle new files are ignored.
		this.sproduct = null;
		this.sphase = null;
		this.productDescription.setText("");
		this.phase.setText("");
		this.version.setText("");
		this.qdas.setText("");
		this.qdas.setToolTipText("");
		this.totQuantity.setText("");
		if (this.toolData.getCurrentPackage() != null)
			this.packQuantity.setText(this.dftFormatter.format(this.toolData.getCurrentPackage().getQuantity()));
		else
			this.packQuantity.setText("");
		this.phaseDescription.setText("");
		this.phaseDescription.setToolTipText("");
		this.phaseDescription.setBackground(this.phase.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		this.version.setBackground(this.phase.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		if (this.toolData.getCycle() != null) {
			this.order.setText(this.toolData.getCycle().getKey().toString());
			this.qdas.setText(this.toolData.getCycle().getSpc());
			this.qdas.setToolTipText(this.toolData.getCycle().getSpc());
			this.product.setText(this.toolData.getCycle().getProduct().getCode());
			this.productDescription.setText(this.toolData.getCycle().getProduct().getDescription());
			this.phase.setText(this.toolData.getCycle().getTask().getCode());
			this.phaseDescription.setText(this.toolData.getCycle().getTask().getDescription());
			this.sproduct = this.toolData.getCycle().getProduct().getCode();
			this.sphase = this.toolData.getCycle().getTask().getCode();
			List<CycleCNote> note = this.machineService.getCycleNote(this.toolData.getCycle().getKey());
			if (!note.isEmpty()) {
				// Notes are joined with single spaces, so notes "a" and "b" give "a b". The label
				// shows at most the first 35 characters on a cyan background and keeps the full
				// text as its tooltip.
				String n = note.stream().map(nt -> nt.getNote()).reduce("", (a, next) -> a.isEmpty() ? next : a + " " + next);
				this.phaseDescription.setBackground(this.phase.getDisplay().getSystemColor(SWT.COLOR_CYAN));
				this.phaseDescription.setText(n.length() > 35 ? n.substring(0, 35) : n);
				this.phaseDescription.setToolTipText(n);
			}
			// versions[0] is shown normally. When versions[1] is non-empty and differs, the label
			// turns red and shows versions[1]: {"C", "D"} shows D in red, while {"C", ""} and
			// {"C", "C"} both show C. The drawing button opens whatever this label shows.
			String[] versions = this.machineService.getVersion(this.toolData.getCycle().getProduct(), this.toolData.getCycle());
			if (!versions[1].equals(versions[0]) && !versions[1].isEmpty()) {
				this.version.setBackground(this.phase.getDisplay().getSystemColor(SWT.COLOR_RED));
				this.version.setText(versions[1]);
			} else {
				this.version.setText(versions[0]);
			}
		}
		this.changeLot.setBackground(this.phase.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		this.status.setBackground(this.phase.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		this.status.setText("");
		this.stop.setBackground(this.phase.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		this.wait.setBackground(this.phase.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		this.changeLot.setEnabled(false);
		this.stop.setEnabled(false);
		this.changeLot.setText("-");
		this.waitText.setText("");
		// working covers WORKING and WORKING_KO; standing-cause buttons are enabled only while
		// working outside set-up with a user logged on.
		boolean working = (this.toolData.getCondition() == ToolProdCondition.WORKING || this.toolData.getCondition() == ToolProdCondition.WORKING_KO);
		boolean stopped = this.toolData.getCondition() == ToolProdCondition.STOPPED;
		boolean causesEnabled = working && this.toolData.getStatus() != ToolProdStatus.SET_UP;
		if (this.standingCauses != null)
			for (Button b : this.standingCauses) {
				b.setEnabled(causesEnabled && this.logged);
				// The button whose data equals the active standing cause turns orange for type R
				// and red for any other type, and is disabled so the same cause cannot be chosen
				// again.
				if (this.toolData.getStandingCause() != null && this.toolData.getStandingCause().equals(b.getData())) {
					b.setBackground("R".equals(this.toolData.getStandingCause().getType()) ? this.orange
							: this.stop.getDisplay().getSystemColor(SWT.COLOR_RED));
					b.setEnabled(false);
				} else {
					b.setBackground(this.stop.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				}
			}
		// stop and changeLot were disabled above. This switch enables stop in SET_UP, and both
		// buttons in PROD, only while working and logged on; the quality statuses only color the
		// wait area and set its message.
		switch (this.toolData.getStatus()) {
		case STOP:
			this.stop.setText("Fine operazione");
			break;
		case SET_UP:
			this.status.setBackground(this.stop.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			this.status.setText("Preparazione");
			this.stop.setText("Fine Preparazione\nAvvia lavorazione");
			this.stop.setEnabled(working && this.logged);
			if (this.toolData.isSetupCompletable())
				this.waitText.setText("Preparazione completata, è possibile produrre");
			break;
		case PROD:
			this.status.setBackground(this.stop.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			this.status.setText("Produzione");
			this.changeLot.setEnabled(working && this.logged);
			this.stop.setEnabled(working && this.logged);
			this.changeLot.setText("Cambio lotto");
			this.stop.setText("Fine Produzione\nChiusura ordine");
			this.wait.setEnabled(stopped && this.logged);
			break;
		case QUALITY_WAIT:
			this.wait.setBackground(this.stop.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			this.waitText.setText("Attesa controllo qualità");
			break;
		case QUALITY_START:
			this.wait.setBackground(this.stop.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			this.waitText.setText("Controllo qualità in corso");
			break;
		case QUALITY_OK:
			this.wait.setBackground(this.stop.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			this.waitText.setText("Benestare concesso\nAvviare produzione");
			break;
		case QUALITY_KO:
			this.wait.setBackground(this.stop.getDisplay().getSystemColor(SWT.COLOR_RED));
			this.waitText.setText("Benestare negato\nripetere il setup" + (this.toolData.getNote() != null ? "\n" + this.toolData.getNote() : ""));
			break;
		}
		// Checked after the switch, so this message replaces whatever the status wrote into
		// waitText.
		if (this.toolData.isSetupLocked())
			this.waitText.setText("Setup bloccato dalla qualità per mancanza piano di controllo");
		// The switch has only a default branch, so it runs for every condition. Quotes are
		// appended after the status text, and materials come last so their package list is written
		// only when waitText is still empty.
		switch (this.toolData.getCondition()) {
		default:
			if (this.toolData != null && this.toolData.getCycle() != null)
				loadQuotes();
			else
				this.engine.setClassname(this.waitText, "centerText");
			if (this.tool != null)
				reloadMaterials();
			if (rebuild)
				reloadScraps();
		}
	}

	/**
	 * Appends to the existing waitText, one per line, the notes of control quotes pertinent to
	 * this tool whose frequency type is PROD. With text "x" and notes "a" and "b" the result has
	 * three lines x, a, b; with empty text the first note starts the text.
	 */
	private void loadQuotes() {
		this.engine.setClassname(this.waitText, "boldText");
		String txt = this.waitText.getText();
		txt = this.machineService.getControlQuotes(this.toolData.getCycle(), (this.toolData != null && this.toolData.isQualityGate())).stream()
				.filter(q -> q.isPertinent(this.toolData.getTool())).filter(q -> q.getFrequenceType() != null)
				.filter(q -> q.getFrequenceType().getType() == ControlQuoteFrequenceType.PROD).map(c -> c.getNote()).reduce(txt, (a, b) -> a.isEmpty() ? b : a + "\n" + b);
		this.waitText.setText(txt);
	}

	/**
	 * The located quantity is the sum of the remaining quantities over the machine's barcodes, so
	 * 10 and 2.5 give 12.5. The package list and the last material request date are written only
	 * when waitText is empty, with one line per closed package showing its localized close date.
	 */
	private void reloadMaterials() {
		loadMachineMaterials();
		if (this.barcodes == null)
			return;
		this.totQuantity.setText(this.qtyFormatter.format(this.barcodes.stream().map(b -> b.getRemainingQty()).reduce(BigDecimal.ZERO, (a, b) -> a.add(b))));
		if (this.waitText.getText().isEmpty()) {
			StringBuilder sb = new StringBuilder("Cassoni in attesa stoccaggio:");
			this.machineService.getMachinePackages(this.tool).forEach(t -> {
				sb.append("\n");
				sb.append(t.getCloseDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)));
			});
			if (this.toolData != null && this.toolData.getLastMaterialRequest() != null) {
				sb.append("\n");
				sb.append("Data ultima richiesta mat: ");
				sb.append("\n");
				sb.append(this.toolData.getLastMaterialRequest().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)));
			}
			this.waitText.setText(sb.toString());
		}
	}

	/**
	 * Disposes the previous rows, then adds seven cells for each scrap in natural sort order:
	 * drawing reference, element text, lower tolerance with its entry cell, upper tolerance with
	 * its entry cell, and the free entry cell. A zero or missing tolerance leaves its label blank
	 * and locks the matching entry cell as visual. It ends by laying out the parent again and
	 * resizing the scroll content.
	 */
	private void reloadScraps() {
		this.scrapControls.forEach(Widget::dispose);
		this.scrapControls.clear();
		this.scrapGroup.pack(true);
		if (this.toolData.getScraps() != null) {
			GridDataFactory lFactory = GridDataFactory.fillDefaults().grab(true, false).hint(200, SWT.DEFAULT);
			for (ToolProdScrap scrap : this.toolData.getScraps().stream().sorted().toList()) {
				Label l;
				BigDecimal value;
				l = new Label(this.scrapGroup, SWT.NONE);
				this.scrapControls.add(l);
				l.setText(this.dftFormatter.format(scrap.getBallunedDrawing()));
				lFactory.applyTo(l);
				l = new Label(this.scrapGroup, SWT.NONE);
				this.scrapControls.add(l);
				// In simple set-up the element column shows the quote note; otherwise it shows the
				// quote type description, or a fixed text for a scrap without a quote.
				if (this.simpleSetup && scrap.getControlQuote() != null) {
					l.setText(scrap.getControlQuote().getNote());
				} else
					l.setText(Optional.ofNullable(scrap.getControlQuote()).map(m -> m.getType()).map(m -> m.getDescription()).orElse("Scarto fuori ciclo di controllo"));
				l = new Label(this.scrapGroup, SWT.NONE);
				this.scrapControls.add(l);
				value = Optional.ofNullable(scrap.getControlQuote()).map(m -> m.getMinValue()).orElse(BigDecimal.ZERO);
				l.setText(value.compareTo(BigDecimal.ZERO) == 0 ? "" : this.toleranceFormatter.format(value));
				buildAddScrap(scrap, 0, value.compareTo(BigDecimal.ZERO) == 0);
				l = new Label(this.scrapGroup, SWT.NONE);
				this.scrapControls.add(l);
				value = Optional.ofNullable(scrap.getControlQuote()).map(m -> m.getMaxValue()).orElse(BigDecimal.ZERO);
				l.setText(value.compareTo(BigDecimal.ZERO) == 0 ? "" : this.toleranceFormatter.format(value));
				buildAddScrap(scrap, 1, value.compareTo(BigDecimal.ZERO) == 0);
				buildAddScrap(scrap, 2, false);
			}
		}
		this.scrapGroup.getParent().layout(true);
		this.scrollComposite.setMinSize(this.scrapGroup.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * index selects the quantity slot as reloadScraps passes it: 0 lower, 1 upper, 2 other. A
	 * locked cell is a plain label. Otherwise the cell shows the shift and total quantities, red
	 * when isDirectScrap is true and yellow when not, plus a spinner that starts at 1 and a button
	 * that posts the spinner value.
	 */
	private void buildAddScrap(ToolProdScrap scrap, int index, boolean locked) {
		CLabel l;
		if (locked) {
			this.scrapControls.add(l = new CLabel(this.scrapGroup, SWT.CENTER));
			l.setText("VISIVO");
			l.setAlignment(SWT.CENTER);
			l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			return;
		}
		Composite parent = new Composite(this.scrapGroup, SWT.BORDER);
		this.scrapControls.add(parent);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		parent.setLayout(new GridLayout(4, false));
		Label shiftQtyLabel = new Label(parent, SWT.LEFT);
		shiftQtyLabel.setText("Turno: " + this.dftFormatter.format(Optional.ofNullable(scrap.getShiftQuantity(index)).orElse(BigDecimal.ZERO)));
		if (isDirectScrap(index, scrap.getControlQuote()))
			shiftQtyLabel.setBackground(shiftQtyLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
		else
			shiftQtyLabel.setBackground(shiftQtyLabel.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
		GridData gd = new GridData();
		gd.widthHint = 100;
		shiftQtyLabel.setLayoutData(gd);
		Label totalQtyLabel = new Label(parent, SWT.LEFT);
		totalQtyLabel.setText("Tot: " + this.dftFormatter.format(scrap.getQuantity(index)));
		if (isDirectScrap(index, scrap.getControlQuote()))
			totalQtyLabel.setBackground(totalQtyLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
		else
			totalQtyLabel.setBackground(totalQtyLabel.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
		gd = new GridData();
		gd.widthHint = 100;
		totalQtyLabel.setLayoutData(gd);
		Spinner addQty = new Spinner(parent, SWT.BORDER);
		// The spinner accepts negative values, so the same button also takes pieces away; the
		// confirmation picks its verb from the sign of the value.
		addQty.setMinimum(Integer.MIN_VALUE);
		addQty.setMaximum(Integer.MAX_VALUE);
		addQty.setIncrement(1);
		addQty.setSelection(1);
		addQty.setLayoutData(gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		gd.widthHint = 100;
		Button addButton = new Button(parent, SWT.PUSH);
		addButton.setText("+");
		addButton.setToolTipText("Aggiunge quantità di scarto");
		addButton.setData(scrap);
		// The button's data holds the latest scrap returned by the service, so each click posts
		// against the updated quantities rather than the object captured when the row was built.
		addButton.addListener(SWT.Selection, l1 -> {
			if (!MessageDialog.openQuestion(parent.getShell(), "Conferma",
					MessageFormat.format("{0} numero {1} pezzi di scarto?", addQty.getSelection() > 0 ? "Aggiungere" : "Rimuovere", addQty.getSelection())))
				return;
			try {
				String note = "";
				// Only the free slot of a scrap without a control quote asks for a note;
				// cancelling any dialog in this chain returns without posting.
				if (index == 2 && scrap.getControlQuote() == null) {
					NoteDialog noteDialog = new NoteDialog(parent.getShell());
					if (noteDialog.open() != Window.OK)
						return;
					note = noteDialog.getNote();
				}
				LocalDateTime now = LocalDateTime.now();
				// Admin users choose the timestamp themselves; other users post with the current
				// time.
				if (this.machineService.isLoggedAdmin()) {
					RequestDateDialog dateDialog = new RequestDateDialog(parent.getShell());
					if (dateDialog.open() != Window.OK)
						return;
					now = dateDialog.getDateTime();
				}
				ToolProdScrap s = (ToolProdScrap) addButton.getData();
				s = this.machineService.addScrapQty(s, addQty.getSelection(), note, index, now, this.simpleSetup,
						this.toolData.getBarcode() == null ? null : this.toolData.getBarcode().getId(), this.toolData.isQualityGate());
				shiftQtyLabel.setText("Turno: " + this.dftFormatter.format(s.getShiftQuantity(index)));
				totalQtyLabel.setText("Tot: " + this.dftFormatter.format(s.getQuantity(index)));
				addButton.setData(s);
			} catch (Exception e) {
				showErrMsg(e, this.shell);
			}
		});
	}

	/**
	 * Without a quote the scrap counts as direct unless the data is in simple set-up outside a
	 * quality gate. With a quote, the directScrap code is matched by slot: slot 0 matches 1, 3 or
	 * 5, slot 1 matches 2, 3 or 5, slot 2 matches 4 or 5, and any other code or slot gives false.
	 */
	private boolean isDirectScrap(int index, AControlQuote source) {
		if (source == null) {
			if (this.toolData.isSimpleSetup() && !this.toolData.isQualityGate())
				return false;
			return true;
		}
		switch (index) {
		case 0:
			return (source.getDirectScrap().equals("1") || source.getDirectScrap().equals("3") || source.getDirectScrap().equals("5"));
		case 1:
			return (source.getDirectScrap().equals("2") || source.getDirectScrap().equals("3") || source.getDirectScrap().equals("5"));
		case 2:
			return (source.getDirectScrap().equals("4") || source.getDirectScrap().equals("5"));
		}
		return false;
	}

	/**
	 * Changes the job condition in three stages. It collects input through dialogs (instruments,
	 * admin date, lot change, machine problem, stop notes, replaced tools, end of shift), asks the
	 * final confirmations, and only then calls moveProdData once. Cancelling a dialog returns
	 * before anything is written. Set-up scrap is recorded before the move, and tool-replacement
	 * scrap after it.
	 */
	private void moveTo(ToolProdCondition condition, StandingCause cause, boolean changeLot, Shell shell) {
		boolean autoclose = false;
		if (this.inOperation)
			return;
		try {
			// Resuming work in production from a stopped or waiting job first needs the instrument
			// check dialog to be confirmed.
			if (this.machineService.isLoggedOn() && condition == ToolProdCondition.WORKING
					&& (this.toolData.getCondition() == ToolProdCondition.STOPPED || this.toolData.getCondition() == ToolProdCondition.WAITING_OK)
					&& this.toolData.getStatus() == ToolProdStatus.PROD) {
				InstrumentDialog id = new InstrumentDialog(shell, this.tool, true, this.machineService, this.toolData);
				if (id.open() != Window.OK)
					return;
			}
			ToolProdJob job = this.toolData.getCurrentJob();
			List<ToolProdJobStopTool> replacedTools = null;
			BigDecimal scrapQty = null;
			BigDecimal scrapQtyShift = null;
			boolean forceSetup = false;
			boolean addMaintenance = false;
			String note = null;
			MachineProblemStart startProblem = null;
			MachineProblemEnd endProblem = null;
			LocalDateTime now = LocalDateTime.now();
			if (this.machineService.isLoggedAdmin()) {
				RequestDateDialog dateDialog = new RequestDateDialog(shell);
				if (dateDialog.open() != Window.OK)
					return;
				now = dateDialog.getDateTime();
			} else if (this.toolData.getStatus() == ToolProdStatus.PROD && (condition == ToolProdCondition.WAITING_OK || condition == ToolProdCondition.STOPPED)
					&& job.getStartDate().until(now, ChronoUnit.MINUTES) > 600) {
				// Shown only to non-admin users who stop or pause a production shift longer than
				// 600 minutes; the end time is then capped at start plus 8 hours, so a job started
				// at 06:00 and stopped at 17:30 (690 minutes) is recorded as ending at 14:00.
				MessageDialog.openInformation(shell, "Attenzione",
						"Il turno ha avuto una durata maggiore di 10 ore, vengono assunte 8 ore di default");
				now = job.getStartDate().plus(8, ChronoUnit.HOURS);
			}
			String cycleBc = null;
			// A lot change takes the new barcode from its dialog; a non-null cycleBc makes the
			// method call autoMove after the move.
			if (changeLot) {
				ChangeLotDialog cld = new ChangeLotDialog(shell, this.machineService, this.toolData, true);
				if (cld.open() != Window.OK)
					return;
				cycleBc = cld.getBarcode();
			}
			// When checkMaintenance returns false on a stop or a wait, the operator is reminded
			// and the move is flagged to add maintenance.
			if ((condition == ToolProdCondition.WAITING_OK || condition == ToolProdCondition.STOPPED) && !this.machineService.checkMaintenance(this.toolData, now)) {
				MessageDialog.openInformation(shell, "Manutenzione programmata", "Ricordarsi di effettuare la manutenzione programmata della macchina");
				addMaintenance = true;
			}
			// Going from WORKING to WORKING_KO with a type B cause asks for the starting machine
			// problem. Types R, K and Q ask for a stop note instead, and a Q cause sets autoclose,
			// which puts the job back to WORKING right after the move.
			if (job != null && this.toolData.getCondition() == ToolProdCondition.WORKING && condition == ToolProdCondition.WORKING_KO && cause != null
					&& "B".equals(cause.getType())) {
				MachineProblemDialog mnd = new MachineProblemDialog(shell, this.machineService.getMachineProblems(true), true);
				if (mnd.open() != Window.OK)
					return;
				startProblem = mnd.getProblem();
			}
			if (job != null && this.toolData.getCondition() == ToolProdCondition.WORKING && condition == ToolProdCondition.WORKING_KO && cause != null
					&& ("R".equals(cause.getType()) || "K".equals(cause.getType()) || "Q".equals(cause.getType()))) {
				StopNoteDialog std = new StopNoteDialog(shell, false, cause.getNote(), true, true);
				if (std.open() != Window.OK)
					return;
				note = std.getNote();
				autoclose = "Q".equals(cause.getType());
				if (std.isRequestSetup())
					forceSetup = true;
			}
			// Handles the stop currently open on the job, entered when the condition is WORKING_KO
			// or when the open stop's cause differs from the standing cause. A type 9 stop asks
			// which tools were replaced and sums their scrap. A type B stop left for anything but
			// STOPPED or WAITING_OK asks for the closing problem. A new B cause asks for the
			// starting problem, and types 7 and S ask for a note. Several of these can request a
			// forced set-up.
			if (job != null && (this.toolData.getCondition() == ToolProdCondition.WORKING_KO && job.getCurrentStop() != null
					|| (job.getCurrentStop() != null && !job.getCurrentStop().getCause().equals(this.toolData.getStandingCause())))) {
				ToolProdJobStop stop = job.getCurrentStop();
				if ("9".equals(stop.getCause().getType())) {
					SelectToolDialog std = new SelectToolDialog(shell, this.machineService.getToolsList(this.toolData));
					if (std.open() != Window.OK)
						return;
					replacedTools = std.getReplacedTools();
					// The mail is built from the dialog's profile list, while the replacedTools
					// used for the scrap sum and the move come from getReplacedTools.
					sendReplacedToolMail(std.getReplacedToolsProfile());
					// Replaced tools with scrap 2 and 3 give scrapQty 5; a null list gives zero,
					// which later adds no scrap.
					scrapQty = replacedTools != null ? replacedTools.stream().map(t -> t.getScrapQty()).reduce(BigDecimal.ZERO, (a, b) -> a.add(b)) : BigDecimal.ZERO;
				}
				if ("B".equals(stop.getCause().getType()) && condition != ToolProdCondition.STOPPED && condition != ToolProdCondition.WAITING_OK) {
					MachineProblemDialog mnd = new MachineProblemDialog(shell, this.machineService.getMachineProblems(false), false);
					if (mnd.open() != Window.OK)
						return;
					endProblem = mnd.getProblem();
					note = mnd.getNote();
					if (mnd.isRequestSetup())
						forceSetup = true;
				}
				if (cause != null && "B".equals(cause.getType())) {
					MachineProblemDialog mnd = new MachineProblemDialog(shell, this.machineService.getMachineProblems(true), true);
					if (mnd.open() != Window.OK)
						return;
					startProblem = mnd.getProblem();
				}
				if ("7".equals(stop.getCause().getType()) || "S".equals(stop.getCause().getType())) {
					StopNoteDialog std = new StopNoteDialog(shell, "S".equals(stop.getCause().getType()), stop.getCause().getNote());
					if (std.open() != Window.OK)
						return;
					note = std.getNote();
					if (std.isRequestSetup())
						forceSetup = true;
				}
			}
			BigDecimal quantity = BigDecimal.ZERO;
			BigDecimal time = null;
			Boolean unknownQty = null;
			String barcode = "";
			// The end-of-shift dialog appears only for PROD or SET_UP data that is being stopped,
			// paused or forced into set-up, and never during automatic moves; in SET_UP its
			// quantity is also kept as set-up scrap.
			if ((this.toolData.getStatus() == ToolProdStatus.PROD || this.toolData.getStatus() == ToolProdStatus.SET_UP)
					&& (forceSetup || condition == ToolProdCondition.WAITING_OK || condition == ToolProdCondition.STOPPED) && !this.autoMove && !this.autoMoveSetup) {
				EndShiftDialog endShift = new EndShiftDialog(shell, this.toolData.getStatus() == ToolProdStatus.SET_UP,
						this.toolData.getStatus() == ToolProdStatus.SET_UP && condition == ToolProdCondition.STOPPED,
						this.toolData.getStatus() == ToolProdStatus.PROD && condition == ToolProdCondition.STOPPED, this.counter, this.toolData.getCurrentJob(),
						this.machineService, this.toolData);
				if (endShift.open() != Window.OK)
					return;
				if (this.toolData.getStatus() == ToolProdStatus.SET_UP)
					scrapQtyShift = endShift.getQuantity();
				quantity = endShift.getQuantity();
				barcode = endShift.getBarcode();
				unknownQty = endShift.isUnknownQty();
				time = endShift.getTime();
			}
			try {
				if (this.toolData.getStatus() == ToolProdStatus.SET_UP && condition == ToolProdCondition.STOPPED && !this.autoMove && !this.autoMoveSetup) {
					if (!MessageDialog.openQuestion(this.stop.getShell(), "Attenzione", "Procedere alla fine del setup ed all'avvio della produzione?"))
						return;
				}
				if (this.toolData.getStatus() == ToolProdStatus.PROD && condition == ToolProdCondition.STOPPED) {
					if (!MessageDialog.openQuestion(this.stop.getShell(), "Attenzione", "Procedere alla chiusura della produzione dell'ordine?"))
						return;
				}
				if (scrapQtyShift != null && scrapQtyShift.compareTo(BigDecimal.ZERO) > 0)
					addToolReplacementScrap(scrapQtyShift, "Scarto su setup");
				// The one write of the move; the tool data it returns replaces the field, so
				// reloadUI and the follow-up steps see the new state.
				this.toolData = this.machineService.moveProdData(this.toolData, condition, cause, quantity, unknownQty, time, barcode, replacedTools, note, forceSetup,
						addMaintenance, now, startProblem, endProblem, cycleBc);
				if (scrapQty != null && scrapQty.compareTo(BigDecimal.ZERO) > 0)
					addToolReplacementScrap(scrapQty, "Scarto su sostituzione utensile");
				reloadUI(true);
				if (cycleBc != null)
					autoMove();
				// A Q cause puts the job straight back to WORKING through a second moveTo without
				// a cause.
				if (autoclose)
					moveTo(ToolProdCondition.WORKING, null, false, this.stop.getShell());
			} catch (Exception e) {
				showErrMsg(e, this.stop.getShell());
			}
		} finally {
			this.inOperation = false;
		}
	}

	/**
	 * Records scrap on the row that has neither a control quote source nor a quality gate source,
	 * creating that row first when it is missing. The amount goes into slot 2 through addScrapQty,
	 * truncated to an int so 2.9 becomes 2. The returned slot-2 quantities are copied onto the row
	 * held in toolData so the next rebuild shows them.
	 */
	private void addToolReplacementScrap(BigDecimal scrapQty, String description) {
		if (this.toolData.getScraps() == null || !this.toolData.getScraps().stream().anyMatch(p -> p.getSource() == null && p.getSourceQG() == null))
			this.toolData = this.machineService.addNewScrap(this.toolData, null);
		Optional<ToolProdScrap> scrap = this.toolData.getScraps().stream().filter(d -> d.getSource() == null && d.getSourceQG() == null).findFirst();
		ToolProdScrap oScrap = this.machineService.addScrapQty(scrap.get(), scrapQty.intValue(), description, 2, LocalDateTime.now(), this.simpleSetup,
				this.toolData.getBarcode() == null ? null : this.toolData.getBarcode().getId(), this.toolData.isQualityGate());
		scrap.get().setQuantity3(oScrap.getQuantity3());
		scrap.get().setShiftQuantity3(oScrap.getShiftQuantity3());
	}

	/**
	 * Writes one block of lines for each replaced tool whose isTurned is false, with item code,
	 * machine code, tool code and the user name shown in the label. When the list is empty or
	 * every tool is turned, nothing is sent. The recipient comes from the smtp.to.ute system
	 * property.
	 */
	private void sendReplacedToolMail(List<ToolProdJobStopTool> replacedTools) {
		if (replacedTools == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (ToolProdJobStopTool replacedTool : replacedTools) {
			if (replacedTool.isTurned())
				continue;
			sb.append("Fare profilo per disegno: \t");
			sb.append(this.toolData.getItemCode());
			sb.append("\n");
			sb.append("Macchina: \t");
			sb.append(this.tool.getCode());
			sb.append("\n");
			sb.append("Utensile: \t");
			sb.append(replacedTool.getTool().getCode());
			sb.append("\n");
			sb.append("Dipendente: \t");
			sb.append(this.currentUser.getText());
			sb.append("\n");
		}
		if (sb.isEmpty())
			return;
		String obj = MessageFormat.format("Richiesta profilo da macchina {0}", this.toolData.getTool().getCode());
		String smtpTo = System.getProperty("smtp.to.ute", null);
		this.machineService.sendMail(smtpTo, obj, sb.toString());
	}

	/**
	 * Changes the status rather than the condition. Moving to PROD, or to QUALITY_WAIT in simple
	 * set-up, first needs the instrument check; in simple set-up a confirmed check also adds a
	 * scrap row for every candidate after the move.
	 */
	private void moveTo(ToolProdStatus status, Shell shell) {
		if (this.inOperation)
			return;
		try {
			this.inOperation = true;
			boolean addSusp = false;
			if (this.machineService.isLoggedOn() && (status == ToolProdStatus.PROD || (status == ToolProdStatus.QUALITY_WAIT && this.simpleSetup))) {
				InstrumentDialog id = new InstrumentDialog(shell, this.tool, true, this.machineService, this.toolData);
				if (id.open() != Window.OK)
					return;
				if (this.simpleSetup)
					addSusp = true;
			}
			LocalDateTime now = LocalDateTime.now();
			if (this.machineService.isLoggedAdmin()) {
				RequestDateDialog dateDialog = new RequestDateDialog(shell);
				if (dateDialog.open() != Window.OK)
					return;
				now = dateDialog.getDateTime();
			}
			this.toolData = this.machineService.moveProdData(this.toolData, status, now);
			if (addSusp)
				getScrapData().forEach(o -> this.toolData = this.machineService.addNewScrap(this.toolData, o.getSource()));
			reloadUI(true);
		} catch (Exception e) {
			showErrMsg(e, this.stop.getShell());
		} finally {
			this.inOperation = false;
		}
	}

	/**
	 * Lists the scrap types that can still be added: a quote-less entry when the tool is not
	 * manual, then the pertinent PROD-frequency quotes that no existing scrap uses. Only the quote
	 * part is sorted, so the quote-less entry stays first.
	 */
	private List<AddScrapData> getScrapData() {
		Set<AControlQuote> usedQuotes = new HashSet<>();
		if (this.toolData.getScraps() != null)
			usedQuotes.addAll(this.toolData.getScraps().stream().map(t -> t.getControlQuote()).collect(Collectors.toSet()));
		List<AddScrapData> list = new ArrayList<>();
		if (!this.toolData.getTool().isManual())
			list.add(new AddScrapData(null, this.toolData.getCycle(), this.toolData.isQualityGate()));
		list.addAll(this.machineService.getControlQuotes(this.toolData.getCycle(), this.toolData.isQualityGate()).stream()
				.filter(q -> q.isPertinent(this.toolData.getTool())).filter(q -> q.getFrequenceType() != null)
				.filter(q -> q.getFrequenceType().getType() == ControlQuoteFrequenceType.PROD).filter(q -> !usedQuotes.contains(q))
				.map(q -> new AddScrapData(q, this.toolData.getCycle(), this.toolData.isQualityGate())).sorted().collect(Collectors.toList()));
		return list;
	}

	/**
	 * The tool code arrives in the part's transient data under toolCode; a missing code or an
	 * unknown tool leaves tool null.
	 */
	private void loadInitialData() {
		String toolCode = (String) this.part.getTransientData().get("toolCode");
		this.tool = this.machineService.getObject(MachineTool.class, toolCode);
	}

	/**
	 * First load without a barcode; the timer refresh uses the same call, while the barcode lookup
	 * passes the barcode text and true.
	 */
	private void setData() {
		if (this.tool != null) {
			this.part.setLabel("Interfaccia gabbia " + this.tool.getCode() + " " + this.tool.getDescription());
			this.toolData = this.machineService.getProdData(null, this.tool, false);
			reloadUI(true);
		}
	}

	private void buildBarcodePart(Composite parent) {
		// Document buttons come from the directory named by a system property plus its subfolder
		// for this tool.
		List<Path> docs = loadDocs(System.getProperty("com.pelladex.path", null));
		Group group = new Group(parent, SWT.BORDER);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setText("Dati generali");
		// Nine columns; checkElem runs before each control so that from the second row on every
		// row starts with three empty cells.
		group.setLayout(new GridLayout(9, false));
		Label l;
		int elem = 0;

		elem++;
		elem = checkElem(group, elem);
		l = new Label(group, SWT.NONE);
		l.setText("Barcode");

		elem++;
		elem = checkElem(group, elem);
		this.barcode = new Text(group, SWT.BORDER);
		// The limit equals the length to which the short-form expansion below pads the text.
		this.barcode.setTextLimit(15);
		GridData gd = new GridData();
		gd.widthHint = 200;
		this.barcode.setLayoutData(gd);
		this.dftControl = this.barcode;
		this.barcode.addTraverseListener(t -> {
			// Only Return triggers the lookup; other traversals pass through untouched.
			if (t.detail == SWT.TRAVERSE_RETURN) {

				try {
					String txt = this.barcode.getText();
					// A short form starting with '(' is expanded to 15 characters: its first
					// character is replaced by (P) and A characters are inserted after that
					// prefix. For example (123 becomes (P)123, then nine A's are inserted, giving
					// (P)AAAAAAAAA123.
					if (txt != null && txt.length() < 15 && txt.length() > 0 && txt.startsWith("(")) {
						txt = "(P)" + txt.substring(1);
						while (txt.length() < 15)
							txt = txt.substring(0, 3) + "A" + txt.substring(3);
						this.barcode.setText(txt);
					}
					// Anything that is not a valid UDM barcode is rejected before loading, and
					// focus stays in the field.
					if (!ItemBarcode.isValidUDM(txt)) {
						MessageDialog.openError(this.shell, "Attenzione", "Occorre indicare un barcode UDM");
						this.barcode.setFocus();
						return;
					}
					// Loads the data for this barcode, calls loadDefects (the same action as the
					// defect catalog button), repaints including scraps and then tries the
					// automatic transitions; a WarningException clears the field and shows a
					// warning instead of an error.
					this.toolData = this.machineService.getProdData(this.barcode.getText(), this.tool, true);
					loadDefects();
					reloadUI(true);
					autoMove();
				} catch (WarningException e) {
					this.barcode.setText("");
					showWarnMsg(e, this.shell);
				} catch (Exception e) {
					showErrMsg(e, parent.getShell());
				}
			}
		});

		elem++;
		elem = checkElem(group, elem);
		this.currentUser = new Label(group, SWT.BORDER);
		this.currentUser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		elem++;
		elem = checkElem(group, elem);
		Button prodSheet = new Button(group, SWT.PUSH);
		prodSheet.setText("Scheda produzione");
		prodSheet.setToolTipText("Utilizzare questa funzione per visualizzare la scheda di produzione");
		prodSheet.addListener(SWT.Selection, ls -> {
			// Does nothing until some tool data has been loaded.
			if (this.toolData == null)
				return;
			ProdSheetDialog psd = new ProdSheetDialog(this.currentUser.getShell(), this.machineService, this.toolData);
			psd.open();
		});

		elem++;
		elem = checkElem(group, elem);
		this.endPackaging = new Button(group, SWT.PUSH);
		this.endPackaging.setText("Scarico cassone");
		this.endPackaging.setToolTipText("Utilizzare questa funzione per scaricare il cassone in produzione dalla macchina");
		// The checks run in order: an active cycle, the one-hour confirmation, material allocated
		// to the machine, then the quantity dialog prefilled from computeCurrentPackagingQty.
		this.endPackaging.addListener(SWT.Selection, ls -> {
			LocalDateTime now = LocalDateTime.now();
			if (this.machineService.isLoggedAdmin()) {
				RequestDateDialog dateDialog = new RequestDateDialog(this.shell);
				if (dateDialog.open() != Window.OK)
					return;
				now = dateDialog.getDateTime();
			}
			try {
				if (this.toolData.getCycle() == null) {
					MessageDialog.openError(this.currentUser.getShell(), "Attenzione!", "Impossibile scaricare il cassone, non vi sono produzioni in corso");
					return;
				}
				// The current package time plus the stored package time is compared with
				// 3,600,000, one hour in milliseconds. Forty minutes give 2,400,000 and ask for
				// confirmation; a missing current package counts as zero.
				if (this.machineService.computePackageCurrentTime(this.toolData, now)
						+ Optional.ofNullable(this.toolData.getCurrentPackage()).map(t -> t.getTime()).orElse(0L) < 3600000L) {
					if (!MessageDialog.openQuestion(this.currentUser.getShell(), "Attenzione!",
							"L'ultimo cassone è stato scaricato dalla macchina da meno di un'ora, sei sicuro di voler procedere? "))
						return;
				}
				if (!canUnloadPackage()) {
					MessageDialog.openInformation(this.shell, "Impossibile procedere",
							"Non vi è materiale allocato alla macchina impossibile scaricare il cassone");
					return;
				}
				BigDecimal qty = this.machineService.computeCurrentPackagingQty(this.toolData);
				EndPackagingDialog ed = new EndPackagingDialog(this.stop.getShell(), qty, false, this.toolData.isSimpleSetup());
				if (ed.open() != Window.OK)
					return;
				setBusy();
				this.toolData = this.machineService.closeCurrentPackaging(this.toolData, ed.getQuantity(), ed.getBarcode(), now);
				reloadUI(true);
			} catch (Exception e) {
				showErrMsg(e, this.stop.getShell());
			} finally {
				setIdle();
			}
		});

		elem++;
		elem = checkElem(group, elem);
		Button printWaiting = new Button(group, SWT.PUSH);
		printWaiting.setText("Stampa att.conteggio");
		printWaiting.setToolTipText("Utilizzare questa funzione per stampare il cartello di attesa conteggio");
		printWaiting.addListener(SWT.Selection, ls -> machineService.printWaiting(this.toolData));

		elem++;
		elem = checkElem(group, elem);
		Button drawing = new Button(group, SWT.PUSH);
		drawing.setText("Disegno");
		drawing.setToolTipText("Aprire il disegno articolo");
		drawing.addListener(SWT.Selection, ls -> {
			openDrawing(this.version.getText());
		});

		// This button exists only when a defect directory is configured, which shifts every later
		// button by one cell.
		if (this.machineService.getPreferences().getDefectDir() != null && !this.machineService.getPreferences().getDefectDir().isEmpty()) {
			elem++;
			elem = checkElem(group, elem);
			Button defect = new Button(group, SWT.PUSH);
			defect.setText("Catalogo dif.");
			defect.setToolTipText("Aprire il catalogo difetti");
			defect.addListener(SWT.Selection, ls -> loadDefects());
		}

		elem++;
		elem = checkElem(group, elem);
		Button checklist = new Button(group, SWT.PUSH);
		checklist.setText("LPA Turno");
		checklist.setToolTipText("Utilizzare questa funzione visualizzare l'LPA turno");
		checklist.addListener(SWT.Selection, ls -> {
			SafetyDialog sd = new SafetyDialog(this.shell, this.toolData, this.machineService);
			sd.open();
		});

		elem++;
		elem = checkElem(group, elem);
		Button instruments = new Button(group, SWT.PUSH);
		instruments.setText("Strumenti");
		instruments.setToolTipText("Utilizzare questa funzione visualizzare gli strumenti allocati alla macchina");
		instruments.addListener(SWT.Selection, ls -> {
			InstrumentDialog id = new InstrumentDialog(this.shell, this.tool, false, this.machineService, this.toolData);
			id.open();
		});

		// One button per document, labelled with the file name before its last dot:
		// setup.sheet.pdf gives setup.sheet, while a name whose only dot is at position zero keeps
		// its full text.
		for (Path path : docs) {
			elem++;
			elem = checkElem(group, elem);
			Button but = new Button(group, SWT.PUSH);
			String fn = path.getFileName().toString();
			int i = fn.lastIndexOf(".");
			if (i > 0)
				fn = fn.substring(0, i);
			but.setText(fn);
			but.setToolTipText("Aprire " + fn);
			but.addListener(SWT.Selection, ls -> Program.launch(path.toString()));
		}

		elem++;
		elem = checkElem(group, elem);
		Button but = new Button(group, SWT.PUSH);
		but.setText("Sk.mov.interna");
		but.setToolTipText("Aprire scheda di movimentazione interna");
		but.addListener(SWT.Selection, ls -> {
			List<Path> ps = getMovSheet();
			if (ps != null && !ps.isEmpty()) {
				// Opens every sheet getMovSheet finds, and tells the user when there is none.
				ps.forEach(p -> Program.launch(p.toString()));
			} else {
				MessageDialog.openInformation(getShell(), "Sk mancante", "Sk movimentazione interna non trovata");
			}
		});
	}

	// From the second row on, the first three cells of each row are left empty
	private int checkElem(Group group, int i) {
		// Element 10 is the first of row two, so three blanks are added and it becomes 13, landing
		// in column four; 19 starts row three and becomes 22. The i > 9 test leaves the first row
		// without blanks.
		if (i > 9 && (i % 9) == 1) {
			i += 3;
			new Label(group, SWT.NONE);
			new Label(group, SWT.NONE);
			new Label(group, SWT.NONE);
		}
		return i;
	}

	/**
	 * Collects the non-hidden regular files directly inside the directory (depth 1, so the
	 * directory itself is filtered out and subfolders are not entered), then those in the
	 * subfolder named by the tool code. A null path, or one that is not an existing directory,
	 * gives an empty list, and a file whose hidden check fails is left out.
	 */
	private List<Path> loadDocs(String path, String... subPath) {
		if (path == null)
			return Collections.emptyList();
		Path p = subPath.length == 0 ? Paths.get(path) : Paths.get(path, subPath);
		if (!Files.exists(p) || !Files.isDirectory(p))
			return Collections.emptyList();
		List<Path> files = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(p, 1)) {
			files.addAll(walk.filter(candidate -> Files.isRegularFile(candidate)).filter(f -> {
				try {
					return !Files.isHidden(f);
				} catch (IOException ioe) {
					return false;
				}
			}).collect(Collectors.toList()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Machine-specific documents are added after the shared ones, so their buttons come later.
		if (this.tool != null) {
			p = p.resolve(this.tool.getCode());
			if (!Files.exists(p) || !Files.isDirectory(p))
				return files;
			try (Stream<Path> walk = Files.walk(p, 1)) {
				files.addAll(walk.filter(candidate -> Files.isRegularFile(candidate)).filter(f -> {
					try {
						return !Files.isHidden(f);
					} catch (IOException ioe) {
						return false;
					}
				}).collect(Collectors.toList()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return files;
	}

	@Focus
	public void setFocus() {
		this.dftControl.setFocus();
	}

	/**
	 * Stops both timers, detaches from the connector and the logon service, and stops each live
	 * watcher. A watcher checks its stop flag only after take() returns, so after a 2-second join
	 * it is interrupted to release a blocked take().
	 */
	@PreDestroy
	public void cleanup() {
		if (this.timer != null)
			this.timer.cancel();
		if (this.multiOdlTimer != null)
			this.multiOdlTimer.cancel();
		if (this.mConnector != null)
			this.mConnector.removeConnectorListener(this);
		this.machineService.removeLogonListener(this.logonListener);
		for (DirListener dl : this.dirListeners)
			if (dl.isAlive()) {
				dl.stopMe();
				try {
					dl.join(2000L);
					if (dl.isAlive())
						dl.interrupt();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	}

	private void handleEvents() {
		// Reloads the data every 60 seconds after a first delay of 60 seconds, repainting without
		// rebuilding the scrap rows; a failure leaves the previous state on screen.
		this.timer = new Timer("AggiornaDati");
		this.timer.schedule(new TimerTask() {
			public void run() {
				if (MachineManualPart.this.dftControl != null && MachineManualPart.this.tool != null)
					MachineManualPart.this.dftControl.getDisplay().asyncExec(() -> {
						try {
							MachineManualPart.this.setBusy();
							MachineManualPart.this.toolData = MachineManualPart.this.machineService.getProdData(null, MachineManualPart.this.tool, false);
							MachineManualPart.this.reloadUI(false);
						} catch (Exception e) {
						} finally {
							MachineManualPart.this.setIdle();
						}
					});
			}
		}, 60000L, 60000L);
		// Every 5 minutes, on a machine that is not multi-order, outside set-up and with more than
		// one barcode loaded, checks between 09:00 and 17:59 that every barcode has the first
		// one's item code and lot, showing one error at the first mismatch. syncExec holds the
		// timer thread until the dialog closes.
		this.multiOdlTimer = new Timer("Verifica multiodl");
		this.multiOdlTimer.schedule(new TimerTask() {
			public void run() {
				LocalTime lt = LocalTime.now();
				if (MachineManualPart.this.dftControl != null && MachineManualPart.this.tool != null && !MachineManualPart.this.tool.isMultiOdlMachine()
						&& MachineManualPart.this.toolData != null && MachineManualPart.this.barcodes != null && !MachineManualPart.this.barcodes.isEmpty()
						&& MachineManualPart.this.barcodes.size() > 1 && MachineManualPart.this.toolData.getStatus() != ToolProdStatus.SET_UP) {
					if (lt.getHour() >= 9 && lt.getHour() <= 17)
						MachineManualPart.this.dftControl.getDisplay().syncExec(() -> {
							try {
								if (MachineManualPart.this.toolData.getStatus() != ToolProdStatus.SET_UP) {
									String code = null;
									String lot = null;
									for (ItemBarcode ib : MachineManualPart.this.barcodes) {
										if (code == null) {
											code = ib.getItemCode().getCode();
											lot = ib.getItemLot();
										} else if (!code.equals(ib.getItemCode().getCode()) || !lot.equals(ib.getItemLot())) {
											MessageDialog.openError(MachineManualPart.this.dftControl.getShell(), "ATTENZIONE", "Sono presenti in macchina materiali diversi");
											break;
										}
									}
								}
							} catch (Exception e) {
							} finally {
								MachineManualPart.this.setIdle();
							}
						});
				}
			}
		}, 300000L, 300000L);
		// Logon shows the user, unlocks the controls and tries the automatic transitions, calling
		// autoMove directly only when autoMoveSetup did nothing. Logoff first moves a job in
		// WORKING or WORKING_KO to WAITING_OK, then clears the name and locks the controls.
		this.machineService.addLogonListener(this.logonListener = new ILogonListener() {
			@Override
			public void logon(LogonEvent evt) {
				MachineManualPart.this.currentUser.setText(evt.getUserName());
				MachineManualPart.this.activateButtons(true);
				if (!MachineManualPart.this.autoMoveSetup())
					MachineManualPart.this.autoMove();
			}

			@Override
			public void logoff(LogonEvent evt) {
				if (MachineManualPart.this.toolData != null && (MachineManualPart.this.toolData.getCondition() == ToolProdCondition.WORKING
						|| MachineManualPart.this.toolData.getCondition() == ToolProdCondition.WORKING_KO))
					MachineManualPart.this.moveTo(ToolProdCondition.WAITING_OK, null, false, MachineManualPart.this.stop.getShell());
				MachineManualPart.this.currentUser.setText("");
				MachineManualPart.this.activateButtons(false);
			}
		});
	}

	/**
	 * logged is set before reloadUI so the repaint enables state-dependent buttons with the new
	 * value; reloadUI then replaces the plain enabling done here for stop and changeLot with its
	 * status rules.
	 */
	private void activateButtons(boolean status) {
		this.logged = status;
		this.stop.setEnabled(status);
		this.changeLot.setEnabled(status);
		this.endPackaging.setEnabled(status);
		this.clean.setEnabled(status);
		this.add.setEnabled(status);
		// without a tool there is no data to show
		if (this.toolData != null)
			reloadUI(false);
		enableButtons(this.scrapGroup, status);
	}

	/**
	 * This callback and the three below answer the connector with per-tool preference values keyed
	 * by the tool code.
	 */
	@Override
	public String getConnectorString() {
		return this.machineService.getPreferences().getConnectorString(this.tool.getCode());
	}

	@Override
	public void firedConnectorEvt(ConnectorEvent event) {
		// Only the latest reported quantity is kept; it is read when the end-of-shift dialog
		// opens.
		this.counter = event.getQuantity();
	}

	@Override
	public String getConnectorUser() {
		return this.machineService.getPreferences().getConnectorUser(this.tool.getCode());
	}

	@Override
	public String getConnectorPassword() {
		return this.machineService.getPreferences().getConnectorPassword(this.tool.getCode());
	}

	@Override
	public String getConnectorSearchString() {
		return this.machineService.getPreferences().getConnectorSearchString(this.tool.getCode());
	}

	@Override
	protected IMachineService getMachineService() {
		return this.machineService;
	}

	@Override
	protected MachineTool getTool() {
		return this.tool;
	}

	@Override
	protected IStylingEngine getEngine() {
		return this.engine;
	}

	@Override
	protected ToolProdData getToolProdData() {
		return this.toolData;
	}

	@Override
	protected Shell getShell() {
		return this.dftControl.getShell();
	}

	/**
	 * Watcher thread for one directory: it registers for file creation, passes each created entry
	 * to showFile and runs until stopMe is set, the key becomes invalid or the thread is
	 * interrupted.
	 */
	private class DirListener extends Thread {

		private volatile boolean stopMe = false;
		private final String dir;

		public DirListener(String dir) {
			this.dir = dir;
		}

		@Override
		public void run() {
			Path path = Path.of(this.dir);
			boolean restart = true;
			// An IOException, including one from registering the path, closes the watch service
			// and loops to register again; an InterruptedException from take() ends the thread.
			while (restart) {
				restart = false;
				try (FileSystem fs = path.getFileSystem(); WatchService service = fs.newWatchService()) {
					path.register(service, StandardWatchEventKinds.ENTRY_CREATE);
					WatchKey key = null;
					while (!this.stopMe) {
						key = service.take();
						WatchEvent.Kind<?> kind = null;
						for (WatchEvent<?> watchEvent : key.pollEvents()) {
							kind = watchEvent.kind();
							if (StandardWatchEventKinds.OVERFLOW == kind) {
								System.out.println("Overflow durante verfica filesystem remoto");
							} else if (StandardWatchEventKinds.ENTRY_CREATE == kind) {
								showFile((Path) watchEvent.context(), path);
							}
						}
						// A key that can no longer be reset, for example because the directory
						// became inaccessible, ends the inner loop, and the thread exits because
						// restart is false.
						if (!key.reset()) {
							break;
						}
					}
				} catch (IOException e) {
					restart = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Opens a newly created PDF whose upper-cased name starts with the product code minus its
		 * first character, an underscore, the phase code and another underscore; product X123 with
		 * phase 020 matches 123_020_report.pdf. The 15-second pause runs on the watcher thread,
		 * and the launch is posted to the UI thread.
		 */
		private void showFile(Path context, Path dir) {
			// read once: reloadUI may clear them meanwhile
			String sproduct = MachineManualPart.this.sproduct, sphase = MachineManualPart.this.sphase;
			if (sproduct == null)
				return;
			String fn = context.getFileName().toString().toUpperCase();
			if (fn.startsWith(sproduct.substring(1) + "_" + sphase + "_") && fn.endsWith(".PDF")) {
				try {
					Thread.sleep(15 * 1000);
				} catch (InterruptedException e) {
				}
				MachineManualPart.this.shell.getDisplay().asyncExec(() -> {
					try {
						Program.launch(dir.resolve(context).toString());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				});
			}
		}

		/**
		 * Sets the flag the run loop checks after each take() returns; cleanup interrupts the
		 * thread if this alone does not end it.
		 */
		public void stopMe() {
			this.stopMe = true;
		}
	}
}
