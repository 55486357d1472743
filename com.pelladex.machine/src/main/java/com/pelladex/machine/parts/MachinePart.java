/*
 * Builds and drives the operator screen of one machine tool as an Eclipse 4 part. The tool is
 * looked up from the part's transient "toolCode" entry, its production data is loaded into
 * toolData, and reloadUI redraws every label, button and scrap row from that object. Each operator
 * action passes through one of the two moveTo overloads, which gather input from dialogs, call
 * machineService.moveProdData and store the returned toolData before reloading. Two timers, one
 * watcher thread per configured directory and the machine connector feed the screen in the
 * background, and cleanup stops them when the part is disposed.
 */
package com.pelladex.machine.parts;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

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
import com.pelladex.logistic.data.model.trans.OrderMaterial;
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
import com.pelladex.machine.dialogs.ShowNextOrderDialog;
import com.pelladex.machine.dialogs.StopNoteDialog;
import com.pelladex.machine.dialogs.approval.ApprovalDialog;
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
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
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
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Registers itself with the machine connector as an IConnectorListener, so firedConnectorEvt
 * receives piece counts and the getConnector* callbacks supply per-tool settings read from the
 * preferences.
 */
public class MachinePart extends AMachinePart implements IConnectorListener {

	public static final String ID = "com.pelladex.machine.partdescriptor.machineinterface";

	private Label order;
	private Label product;
	private Label productDescription;
	private Label phase;
	private Label version;
	private Label qdas;
	private Label phaseDescription;

	private Label wrkQuantity;
	private Label totQuantity;
	private Label wrkTotQuantity;
	private Label packQuantity;
	private Label cntQuantity;
	
	private Label currentUser;

	/**
	 * Last quantity reported by the connector; it stays null until the first event arrives and is
	 * handed to EndShiftDialog when a shift or operation is closed.
	 */
	private BigDecimal counter;
	private Text barcode;

	private Button setup;
	private Composite wait;
	private CLabel waitText;
	private Button prod;
	private Button stop;
	private Button changeLot;
	private Button suspok;
	private Button restart;
	private Button endPackaging;
	private Button skParms;
	private Button skBrk;
	private Button clean;
	private Button add;
	private Button materialRequest;

	/**
	 * One button per standing cause, each holding its StandingCause as widget data; reloadUI
	 * compares that data with toolData's active cause to colour and lock the matching button.
	 */
	private List<Button> standingCauses;

	/**
	 * Refreshes toolData every minute; multiOdlTimer checks for mixed material every five minutes.
	 * Both are created in handleEvents and cancelled in cleanup.
	 */
	private Timer timer;
	private Timer multiOdlTimer;
	// volatile: read by the directory watcher threads
	private volatile String sproduct;
	/**
	 * Product and phase codes of the loaded cycle; reloadUI clears both at the start of every
	 * reload and sets them again only when a cycle is present, so the watchers ignore new files
	 * while no cycle is loaded.
	 */
	private volatile String sphase;
	private ILogonListener logonListener;

	/**
	 * Holds one watcher thread per configured directory so that cleanup can stop each of them.
	 */
	private List<DirListener> dirListeners = new ArrayList<>();

	/**
	 * Holds the "bold" and "normal" fonts derived from waitText's font; loadQuotes switches
	 * waitText to bold and reloadUI switches it back to normal.
	 */
	private FontRegistry fontRegistry;
	private ResourceManager resourceManager;
	/**
	 * Mirrors the logon state; it is set only by activateButtons, and reloadUI requires it for
	 * every button it enables.
	 */
	private boolean logged = false;

	@Inject
	private Shell shell;
	@Inject
	private MPart part;
	@Inject
	IStylingEngine engine;
	@Inject
	IMachineService machineService;

	@Inject
	IMachineConnectorService machineConnectorService;
	/**
	 * Stays null when the preferences give no connector type, or NONE, for this tool.
	 */
	IMachineConnector mConnector;

	/**
	 * Null when the transient tool code does not resolve to a tool; setData then loads nothing and
	 * toolData stays null.
	 */
	private MachineTool tool = null;
	private ToolProdData toolData = null;

	/**
	 * The barcode field; besides receiving focus it supplies the Display and Shell that the timers
	 * and getShell use.
	 */
	private Control dftControl;
	private ExpandItem stopExpandItem;

	private Group scrapGroup;

	/**
	 * Every widget created for scrap rows; reloadScraps disposes all of them, so the two header
	 * rows built in buildScrapsPart survive each rebuild.
	 */
	private List<Control> scrapControls = new ArrayList<>();

	private ScrolledComposite scrollComposite;
	/**
	 * Copied from toolData on each reload; it selects scrap labels and the instrument check in
	 * moveTo(status) and is passed with every scrap quantity posted.
	 */
	private boolean simpleSetup;
	/**
	 * Set once from the tool in loadInitialData, before any builder runs, because the builders use
	 * it to decide which buttons and standing causes to create.
	 */
	private boolean manualTool;
	/**
	 * Created through resourceManager, so it is released together with the father composite.
	 */
	private Color orange;

	@PostConstruct
	public void createComposite(Composite father) {
		// Tying the resource manager to father disposes every colour it created when the part's
		// composite is disposed.
		resourceManager = new LocalResourceManager(JFaceResources.getResources(), father);
		orange = resourceManager.create(ColorDescriptor.createFrom(new RGB(255, 102, 0)));
		scrollComposite = new ScrolledComposite(father, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		Composite parent = new Composite(scrollComposite, SWT.NONE);
		parent.setLayout(new GridLayout(1, false));

		loadInitialData();

		buildBarcodePart(parent);
		buildContentPart(parent);
		buildFunctionPart(parent);
		buildStandingCausesPart(parent);

		buildScrapsPart(parent);

		// Loads toolData and runs the first full reload, scrap rows included; it does nothing when
		// no tool was found.
		setData();
		// The part starts logged out; this sets logged to false and disables the action buttons
		// until a logon event arrives.
		activateButtons(false);
		handleEvents();
		startDirListeners();
		startConnectorListener();

		scrollComposite.setContent(parent);
		scrollComposite.setExpandVertical(true);
		scrollComposite.setExpandHorizontal(true);
		// Recomputing the minimum size on each resize makes the scroll bars appear once the
		// content is larger than the visible area.
		scrollComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				scrollComposite.setMinSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		});
	}

	/**
	 * Looks up the connector type for this tool's code; null or NONE means no connector is used.
	 * Otherwise the part registers itself so counts arrive in firedConnectorEvt. Any exception,
	 * including one thrown while reading the tool code, is shown in an error dialog and part
	 * creation continues.
	 */
	private void startConnectorListener() {
		try {
			ConnectorType connectorType = machineService.getPreferences().getConnectorType(tool.getCode());
			if (connectorType == null || connectorType == ConnectorType.NONE) {
				return;
			}
			mConnector = machineConnectorService.getMachineConnector(connectorType);
			if (mConnector != null) {
				mConnector.addConnectorListener(this);
			}
		} catch (Exception e) {
			showErrMsg(e, shell);
		}
	}

	/**
	 * Starts one thread per directory named in the preferences; each thread watches its directory
	 * on its own.
	 */
	private void startDirListeners() {
		for (String dir : machineService.getPreferences().getDirectories()) {
			DirListener dl = new DirListener(dir);
			dirListeners.add(dl);
			dl.start();
		}
	}

	/**
	 * Thread that watches one directory for new files and opens a PDF whose name starts with the
	 * current product and phase codes.
	 */
	private class DirListener extends Thread {

		/**
		 * Volatile because cleanup sets it from the UI thread; the loop checks it only between
		 * take() calls, so a thread blocked waiting for an event sees it late, and cleanup falls
		 * back to interrupt after two seconds.
		 */
		private volatile boolean stopMe = false;
		private final String dir;

		public DirListener(String dir) {
			super();
			this.dir = dir;
		}

		@Override
		public void run() {
			Path path = Path.of(dir);
			boolean restart = true;
			// An IOException sets restart and re-creates the watch service from scratch; an
			// InterruptedException or an invalid key ends the loop and the thread with it.
			while (restart) {
				restart = false;
				try (FileSystem fs = path.getFileSystem(); WatchService service = fs.newWatchService();) {
					path.register(service, ENTRY_CREATE);
					WatchKey key = null;
					while (!stopMe) {
						// Blocks until the directory reports an event; an interrupt from cleanup
						// surfaces here as InterruptedException.
						key = service.take();
						Kind<?> kind = null;
						for (WatchEvent<?> watchEvent : key.pollEvents()) {
							kind = watchEvent.kind();
							// OVERFLOW means events were dropped; it is logged and skipped, so
							// files created during the overflow are never opened.
							if (OVERFLOW == kind) {
								System.out.println("Overflow durante verfica filesystem remoto"); //$NON-NLS-1$
								continue;
							} else if (ENTRY_CREATE == kind) {
								showFile((Path) watchEvent.context(), path);
							}
						}
						// The key must be reset to receive further events; false means it is no
						// longer valid, and leaving the loop normally ends the thread because
						// restart stays false.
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
		 * Matching example: product "X123" and phase "20" give the prefix "123_20_", so a new file
		 * "123_20_a.pdf" becomes "123_20_A.PDF" and matches. The first character of the product
		 * code is always dropped before comparing.
		 */
		private void showFile(Path context, Path dir) {
			// read once: reloadUI may clear them meanwhile
			String sproduct = MachinePart.this.sproduct, sphase = MachinePart.this.sphase;
			// Null means no cycle is loaded, so no file can match.
			if (sproduct == null) {
				return;
			}
			String fn = context.getFileName().toString().toUpperCase();
			if (fn.startsWith(sproduct.substring(1) + '_' + sphase + '_') && fn.endsWith(".PDF")) {
				try {
					// Blocks this watcher for 15 seconds before opening the file; events from the
					// same directory queue up meanwhile.
					Thread.sleep(15000);
				} catch (InterruptedException e) {
				}
				// Program.launch is run on the UI thread through asyncExec, and a failure to open
				// the file is only printed.
				shell.getDisplay().asyncExec(() -> {
					try {
						Program.launch(dir.resolve(context).toString());
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				});

			}
		}

		public void stopMe() {
			stopMe = true;
		}

	}

	/**
	 * Lays out caption and value pairs in a five-column grid; a value uses 200 pixels, while a
	 * description spans three columns at 400 pixels.
	 */
	private void buildContentPart(Composite parent) {

		GridDataFactory valueFactory = GridDataFactory.fillDefaults().hint(200, SWT.DEFAULT).span(1, 1);
		GridDataFactory wideValueFactory = GridDataFactory.fillDefaults().hint(400, SWT.DEFAULT).span(3, 1);

		Group group = new Group(parent, SWT.BORDER);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setText("Dati produzione");
		group.setLayout(new GridLayout(3, false));

		Composite c1 = new Composite(group, SWT.NONE);
		c1.setLayout(new GridLayout(5, false));
		Label l = new Label(c1, SWT.NONE);
		l.setText("Ordine");
		order = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(order);

		l = new Label(c1, SWT.NONE);
		l.setText("Qtà ordine");

		totQuantity = new Label(c1, SWT.RIGHT | SWT.BORDER);
		valueFactory.applyTo(totQuantity);

		// Empty labels such as this fill the fifth column, so each caption starts a new row:
		// Ordine and Qtà ordine share the first row, then the two produced quantities, then box
		// quantity with the SPC program, then counter with drawing version.
		l = new Label(c1, SWT.NONE);
		l = new Label(c1, SWT.NONE);
		l.setText("Qtà prodotta parziale");
		wrkQuantity = new Label(c1, SWT.RIGHT | SWT.BORDER);
		valueFactory.applyTo(wrkQuantity);

		l = new Label(c1, SWT.NONE);
		l.setText("Qtà prodotta ordine");
		wrkTotQuantity = new Label(c1, SWT.RIGHT | SWT.BORDER);
		valueFactory.applyTo(wrkTotQuantity);

		l = new Label(c1, SWT.NONE);
		l = new Label(c1, SWT.NONE);
		l.setText("Qtà in cassone");
		packQuantity = new Label(c1, SWT.RIGHT | SWT.BORDER);
		valueFactory.applyTo(packQuantity);

		
		
		l = new Label(c1, SWT.NONE);
		l.setText("Pgm QDAS");
		qdas = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(qdas);

		l = new Label(c1, SWT.NONE);
		l = new Label(c1, SWT.NONE);
		l.setText("Contapezzi");
		cntQuantity = new Label(c1, SWT.RIGHT | SWT.BORDER);
		valueFactory.applyTo(cntQuantity);

		l = new Label(c1, SWT.NONE);
		l.setText("Versione disegno");
		version = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(version);

		l = new Label(c1, SWT.NONE);
		l = new Label(c1, SWT.NONE);
		l.setText("Prodotto");
		product = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(product);

		productDescription = new Label(c1, SWT.BORDER);
		wideValueFactory.applyTo(productDescription);

		l = new Label(c1, SWT.NONE);
		l.setText("Fase");

		phase = new Label(c1, SWT.BORDER);
		valueFactory.applyTo(phase);

		phaseDescription = new Label(c1, SWT.BORDER);
		wideValueFactory.applyTo(phaseDescription);

		// The wait panel and the material table are the second and third columns of the outer
		// three-column group; buildFunctionPart later gives wait the same size hints as the
		// buttons and hookButtonLogic attaches a listener to it.
		wait = new Composite(group, SWT.BORDER);
		wait.setLayout(new FillLayout());
		waitText = new CLabel(wait, SWT.CENTER);
		// Assigns the material table from the base class; reloadUI empties it at the start of
		// every reload before the materials are loaded again.
		material = new Table(group, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		material.setHeaderVisible(true);
		TableColumn column = new TableColumn(material, SWT.NONE);
		column.setWidth(300);
		column.setText("Articolo");
		column = new TableColumn(material, SWT.NONE);
		column.setWidth(150);
		column.setText("Lotto");
		// Quantities are right-aligned.
		column = new TableColumn(material, SWT.RIGHT);
		column.setWidth(120);
		column.setText("Quantità");
		column = new TableColumn(material, SWT.NONE);
		column.setWidth(150);
		column.setText("Barcode");
		column = new TableColumn(material, SWT.NONE);
		column.setWidth(40);
		column.setText("Dep.");
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 300;
		gd.heightHint = 130;
		material.setLayoutData(gd);
		// Built here because both fonts are derived from waitText, which exists only from this
		// point on.
		fontRegistry = new FontRegistry(c1.getDisplay(), true);
		FontDescriptor boldDescriptor = FontDescriptor.createFrom(waitText.getFont()).setStyle(SWT.BOLD);
		fontRegistry.put("bold", boldDescriptor.getFontData());
		FontDescriptor normalDescriptor = FontDescriptor.createFrom(waitText.getFont());
		fontRegistry.put("normal", normalDescriptor.getFontData());
	}

	/**
	 * Lays the function buttons in six equal columns, each 100 pixels high; hookButtonLogic runs
	 * last because its listeners reference all of them.
	 */
	private void buildFunctionPart(Composite parent) {

		GridDataFactory btnFactory = GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 100);

		Group group = new Group(parent, SWT.BORDER);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setText("Funzioni");
		group.setLayout(new GridLayout(6, true));

		setup = new Button(group, SWT.PUSH);
		setup.setText("Setup\nMontaggio macchina");

		prod = new Button(group, SWT.PUSH);
		prod.setText("Produzione");

		restart = new Button(group, SWT.PUSH);
		restart.setText("Ripresa");

		suspok = new Button(group, SWT.PUSH);
		suspok.setText("Fine turno");

		stop = new Button(group, SWT.PUSH);
		stop.setText("Fine operazione");

		changeLot = new Button(group, SWT.PUSH);
		changeLot.setText("Cambio lotto");

		new Label(group, SWT.NONE);

		btnFactory.applyTo(setup);
		btnFactory.applyTo(wait);
		btnFactory.applyTo(prod);
		btnFactory.applyTo(stop);
		btnFactory.applyTo(suspok);
		btnFactory.applyTo(restart);
		btnFactory.applyTo(changeLot);

		hookButtonLogic();
	}

	/**
	 * Uses a seven-column grid: the first row holds clean (spanning six columns) and add, and the
	 * header row fills 1+1+2+2+1 = 7 columns, matching the seven cells that reloadScraps creates
	 * for each scrap.
	 */
	private void buildScrapsPart(Composite parent) {

		GridDataFactory lFactory = GridDataFactory.fillDefaults().grab(true, false).hint(100, SWT.DEFAULT);
		GridDataFactory lFactoryBig = GridDataFactory.fillDefaults().grab(true, false).hint(250, SWT.DEFAULT);
		GridDataFactory lDblBig = GridDataFactory.fillDefaults().grab(true, false).span(2, 1).hint(350, SWT.DEFAULT);

		scrapGroup = new Group(parent, SWT.BORDER);
		scrapGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		scrapGroup.setText("Scarti");
		scrapGroup.setLayout(new GridLayout(7, false));

		clean = new Button(scrapGroup, SWT.PUSH);
		clean.setText("Pulizia scarti");
		clean.setToolTipText("Procedura di generazione fogli gialli per tutti gli scarti presenti a bordo macchina");

		clean.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false, 6, 1));
		// Asks for confirmation before cleanScrap; the button is enabled only while someone is
		// logged on.
		clean.addListener(SWT.Selection, l -> {
			if (MessageDialog.openQuestion(clean.getShell(), "Attenzione", "Procedere alla pulizia scarti?")) {
				cleanScrap();
			}
		});

		add = new Button(scrapGroup, SWT.PUSH);
		add.setText("Nuovo tipo di scarto");
		add.setToolTipText("Aggiunge una nuova tipologia di scarto");
		add.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false));
		add.addListener(SWT.Selection, l -> {
			// A new scrap type needs an active cycle because the dialog is built from the cycle's
			// control quotes.
			if (toolData.getCycle() == null) {
				MessageDialog.openError(add.getShell(), "Attenzione",
						"Per caricare un nuovo scarto occorre avere un ciclo attivo");
				return;
			}
			// getScrapData offers a scrap without a quote plus any production quote not yet used
			// by an existing scrap, so the same quote cannot be added twice.
			AddScrapDialog scrapDialog = new AddScrapDialog(add.getShell(), toolData, machineService, getScrapData());
			if (scrapDialog.open() == Dialog.OK) {
				// The dialog returns the updated production data; reloadScraps then rebuilds the
				// rows from it.
				toolData = scrapDialog.getToolData();
				reloadScraps();
			}
		});

		Label l = new Label(scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("Pallinatura");
		lFactory.applyTo(l);
		l = new Label(scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("Elemento");
		lFactory.applyTo(l);
		l = new Label(scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("MINORATO");
		lDblBig.applyTo(l);
		l = new Label(scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("MAGGIORATO");
		lDblBig.applyTo(l);
		l = new Label(scrapGroup, SWT.CENTER | SWT.BORDER);
		l.setText("ALTRI");
		lFactoryBig.applyTo(l);
	}

	/**
	 * Replaces toolData with the result of the cleanup between setBusy and setIdle; reloadScraps
	 * runs even after a failure, showing whatever toolData holds.
	 */
	private void cleanScrap() {
		try {
			setBusy();
			toolData = machineService.scrapCleanup(toolData);
		} catch (Exception e) {
			showErrMsg(e, shell);
		} finally {
			setIdle();
		}
		reloadScraps();
	}

	/**
	 * Setup, wait and prod change the production status; stop, changeLot, suspok and restart
	 * change the condition. Stop and changeLot both target STOPPED and differ only in the flag
	 * that opens ChangeLotDialog.
	 */
	private void hookButtonLogic() {
		setup.addListener(SWT.Selection, l -> moveTo(ToolProdStatus.SET_UP, stop.getShell()));
		wait.addListener(SWT.Selection, l -> moveTo(ToolProdStatus.QUALITY_WAIT, stop.getShell()));
		prod.addListener(SWT.Selection, l -> moveTo(ToolProdStatus.PROD, stop.getShell()));
		stop.addListener(SWT.Selection, l -> moveTo(ToolProdCondition.STOPPED, null, false, stop.getShell()));
		changeLot.addListener(SWT.Selection, l -> moveTo(ToolProdCondition.STOPPED, null, true, stop.getShell()));
		suspok.addListener(SWT.Selection, l -> moveTo(ToolProdCondition.WAITING_OK, null, false, stop.getShell()));
		restart.addListener(SWT.Selection, l -> moveTo(ToolProdCondition.WORKING, null, false, stop.getShell()));
	}

	/**
	 * Creates one button per standing cause returned for this kind of tool, in four equal columns
	 * 80 pixels high, inside an expand bar.
	 */
	private void buildStandingCausesPart(Composite parent) {
		GridDataFactory btnFactory = GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 80);

		ExpandBar bar = new ExpandBar(parent, SWT.V_SCROLL);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		bar.setLayout(new GridLayout(1, false));
		Composite group = new Composite(bar, SWT.BORDER);
		group.setLayout(new GridLayout(4, true));
		standingCauses = new ArrayList<>();
		for (StandingCause sc : machineService.getStandingCauses(manualTool)) {
			Button cause = new Button(group, SWT.PUSH);
			cause.setText(sc.getDescription());
			cause.setData(sc);
			btnFactory.applyTo(cause);
			standingCauses.add(cause);
			// The listener captures its own button, so toggleCause reads that button's cause from
			// the widget data.
			cause.addListener(SWT.Selection, l -> toggleCause(cause));
		}
		group.layout(true);
		stopExpandItem = new ExpandItem(bar, SWT.NONE, 0);
		stopExpandItem.setText("Fermi");
		stopExpandItem.setExpanded(true);
		stopExpandItem.setControl(group);
		// The item height is set from the composite's computed size, since the expand item does
		// not size itself to its content.
		stopExpandItem.setHeight(group.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		bar.addExpandListener(new ExpandListener() {
			@Override
			public void itemCollapsed(ExpandEvent e) {
				// After a collapse, and likewise after an expand below, the task waits 100 ms on
				// the UI thread, then relayouts the parent and updates the scroll minimum so the
				// new bar height is taken into account.
				bar.getDisplay().asyncExec(() -> {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}

					parent.layout(true);
					parent.pack(true);
					scrollComposite.setMinSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				});
			}

			@Override
			public void itemExpanded(ExpandEvent e) {
				bar.getDisplay().asyncExec(() -> {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}

					parent.layout(true);
					parent.pack(true);
					scrollComposite.setMinSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				});
			}
		});
	}

	/**
	 * Tries to move to WORKING_KO with the button's cause; reloadUI runs afterwards even when a
	 * dialog was cancelled, which resets every cause button to the state toolData really holds.
	 */
	private void toggleCause(Button cause) {
		moveTo(ToolProdCondition.WORKING_KO, (StandingCause) cause.getData(), false, cause.getShell());
		reloadUI(false);
	}

	/**
	 * Redraws everything from toolData in three stages: every field and button is reset, cycle
	 * data is filled in, and buttons are enabled by status and condition. A true rebuild also
	 * recreates the scrap rows. Callers only invoke it once toolData has been loaded.
	 */
	private void reloadUI(boolean rebuild) {
		simpleSetup = toolData != null && toolData.isSimpleSetup();
		skBrk.setEnabled(toolData != null && toolData.getCycle() != null);
		skParms.setVisible(!manualTool);
		materialRequest.setVisible(!manualTool);
		if (manualTool) {
			setup.setText("Preparazione");
		} else {
			setup.setText("Setup\nMontaggio macchina");
		}
		material.removeAll();
		order.setText("");
		product.setText("");
		// Clearing these first stops the directory watchers from matching files until a cycle is
		// found again below.
		sproduct = null;
		sphase = null;

		productDescription.setText("");
		phase.setText("");
		version.setText("");
		qdas.setText("");
		qdas.setToolTipText("");
		totQuantity.setText("");
		wrkQuantity.setText(dftFormatter.format(toolData.getWrkQuantity()));
		wrkTotQuantity
				.setText(toolData.getCycle() == null ? "" : dftFormatter.format(toolData.getCycle().getWrkQuantity()));
		if (toolData.getCurrentPackage() != null) {
			packQuantity.setText(dftFormatter.format(toolData.getCurrentPackage().getQuantity()));
		} else {
			packQuantity.setText("");
		}
		phaseDescription.setText("");
		phaseDescription.setToolTipText("");
		phaseDescription.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		// The CSS class is reset first; it switches to dataWarning when produced exceeds ordered,
		// e.g. 1050 against 1000.
		engine.setClassname(totQuantity, "dataDefault");
		version.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		if (toolData.getCycle() != null) {
			if (toolData.getCycle().getWrkQuantity().compareTo(toolData.getCycle().getTotQuantity()) > 0) {
				engine.setClassname(totQuantity, "dataWarning");
			}
			totQuantity.setText(dftFormatter.format(toolData.getCycle().getTotQuantity()));
			order.setText(toolData.getCycle().getKey().toString());
			qdas.setText(toolData.getCycle().getSpc());
			qdas.setToolTipText(toolData.getCycle().getSpc());
			product.setText(toolData.getCycle().getProduct().getCode());
			productDescription.setText(toolData.getCycle().getProduct().getDescription());
			phase.setText(toolData.getCycle().getTask().getCode());
			phaseDescription.setText(toolData.getCycle().getTask().getDescription());
			sproduct = toolData.getCycle().getProduct().getCode();
			sphase = toolData.getCycle().getTask().getCode();
			List<CycleCNote> note = machineService.getCycleNote(toolData.getCycle().getKey());
			if (!note.isEmpty()) {
				// Joins the notes with single spaces without a leading blank, so "A" and "B" give
				// "A B"; the label shows at most 35 characters and the tooltip shows the full
				// text.
				String n = note.stream().map(nt -> nt.getNote()).reduce("", (a, b) -> a.isEmpty() ? b : a + " " + b);
				phaseDescription.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_CYAN));
				phaseDescription.setText(n.length() > 35 ? n.substring(0, 35) : n);
				phaseDescription.setToolTipText(n);
			}

			String[] versions = machineService.getVersion(toolData.getCycle().getProduct(), toolData.getCycle());
			// With versions ["C","D"] the label shows "D" on red; with ["C",""] or ["C","C"] it
			// shows "C" with the default background.
			if (!versions[1].equals(versions[0]) && !versions[1].isEmpty()) {
				version.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_RED));
				version.setText(versions[1]);
			} else {
				version.setText(versions[0]);
			}
		}

		// All six function buttons return to the default colour and are disabled, and changeLot
		// shows "-"; the status switch below enables and labels only those valid for the current
		// state.
		changeLot.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		stop.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		restart.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		setup.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		wait.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		prod.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		suspok.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		changeLot.setEnabled(false);
		stop.setEnabled(false);
		suspok.setEnabled(false);
		restart.setEnabled(false);
		setup.setEnabled(false);
		prod.setEnabled(false);
		changeLot.setText("-");

		waitText.setText("");

		// WORKING_KO still counts as working, so a machine stopped on a standing cause can still
		// end the shift or operation.
		boolean working = toolData.getCondition() == ToolProdCondition.WORKING
				|| toolData.getCondition() == ToolProdCondition.WORKING_KO;
		boolean stopped = toolData.getCondition() == ToolProdCondition.STOPPED;
		// Restart is possible only when waiting for approval or stopped on a cause, and only while
		// logged on.
		restart.setEnabled(logged && (toolData.getCondition() == ToolProdCondition.WAITING_OK
				|| toolData.getCondition() == ToolProdCondition.WORKING_KO));
		// Because && binds tighter than ||, causes are enabled when working and either the tool is
		// not manual or the status is not SET_UP; manual tools thus cannot pick a cause during
		// preparation.
		boolean causesEnabled = working && (!manualTool) || working && toolData.getStatus() != ToolProdStatus.SET_UP;
		for (Button b : standingCauses) {
			b.setEnabled(causesEnabled && logged);
			// The active cause's button turns orange for type "R" and red otherwise, and is
			// disabled so it cannot be chosen again.
			if (toolData.getStandingCause() != null && toolData.getStandingCause().equals(b.getData())) {
				b.setBackground("R".equals(toolData.getStandingCause().getType()) ? orange
						: setup.getDisplay().getSystemColor(SWT.COLOR_RED));
				b.setEnabled(false);
			} else {
				b.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			}
		}
		switch (toolData.getStatus()) {
		// In STOP, setup can start only when a cycle is loaded.
		case STOP -> {
			if (toolData.getCycle() != null) {
				setup.setEnabled(logged);
				prod.setEnabled(false);
			}
			stop.setText("Fine operazione");
			suspok.setText("Fine turno");
			restart.setText("Ripresa");
		}
		// Labels depend on manualTool: manual tools go from preparation straight to production,
		// while the others end setup by requesting approval.
		case SET_UP -> {
			setup.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			stop.setText(manualTool ? "Fine Preparazione\nAvvia lavorazione" : "Fine Setup\nRichiesta benestare");
			suspok.setText(manualTool ? "Fine turno\nPreparazione in corso" : "Fine turno\nSetup in corso");
			restart.setText(manualTool ? "Ripresa preparazione" : "Ripresa setup");
			stop.setEnabled(working && logged);
			suspok.setEnabled(working && logged);
			if (manualTool) {
				if (toolData.isSetupCompletable()) {
					waitText.setText("Preparazione completata, è possibile produrre");
				}
			}
		}
		case PROD -> {
			prod.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			changeLot.setEnabled(working && logged);
			stop.setEnabled(working && logged);
			suspok.setEnabled(working && logged);
			changeLot.setText("Cambio lotto");
			stop.setText("Fine Produzione\nChiusura ordine");
			suspok.setText("Fine turno\nProduzione in corso");
			restart.setText("Ripresa produzione");
			// Wait is set only here: it is enabled when the condition is STOPPED in production.
			wait.setEnabled(stopped);
		}

		case QUALITY_WAIT -> {

			wait.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			waitText.setText("Attesa controllo qualità");
		}
		case QUALITY_START -> {
			wait.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			waitText.setText("Controllo qualità in corso");
		}
		// Only approval granted enables the prod button.
		case QUALITY_OK -> {
			wait.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			waitText.setText("Benestare concesso\nAvviare produzione");
			prod.setEnabled(logged);
		}
		// A denied approval re-enables setup and appends toolData's note, if any, on a new line.
		case QUALITY_KO -> {
			wait.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_RED));
			waitText.setText("Benestare negato\nripetere il setup"
					+ (toolData.getNote() != null ? "\n" + toolData.getNote() : ""));
			setup.setEnabled(logged);
		}
		default -> {
		}
		}
		// Overrides any status message set above.
		if (toolData.isSetupLocked()) {
			waitText.setText("Setup bloccato dalla qualità per mancanza piano di controllo");
		}
		switch (toolData.getCondition()) {
		case WAITING_OK -> {

			suspok.setBackground(setup.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
		}

		default -> {
		}
		}

		// A manual tool with a cycle shows its quote notes bold and left-aligned; every other case
		// restores the normal centred text.
		if (manualTool && toolData != null && toolData.getCycle() != null) {
			loadQuotes();
		} else {
			waitText.setAlignment(SWT.CENTER);
			waitText.setFont(fontRegistry.get("normal"));
		}
		// reloadMaterials writes its package summary only when waitText is still empty, so the
		// status and quote messages above take precedence.
		if (tool != null) {
			reloadMaterials();
		}
		if (rebuild) {
			reloadScraps();
		}

	}

	/**
	 * Appends, one per line, the notes of the cycle's production-frequency quotes pertinent to
	 * this tool after the current waitText: with text "T" and notes "N1","N2" the result is
	 * "T\nN1\nN2", and with empty text it is "N1\nN2".
	 */
	private void loadQuotes() {
		waitText.setAlignment(SWT.LEFT);
		waitText.setFont(fontRegistry.get("bold"));
		String txt = waitText.getText();
		txt = machineService.getControlQuotes(toolData.getCycle(), toolData != null && toolData.isQualityGate())
				.stream().filter(q -> q.isPertinent(toolData.getTool()))
				.filter(q -> q.getFrequenceType() != null
						&& q.getFrequenceType().getType() == ControlQuoteFrequenceType.PROD)
				.map(c -> c.getNote()).reduce(txt, (a, b) -> a.isEmpty() ? b : a + "\n" + b);
		waitText.setText(txt);
	}

	/**
	 * After loadMachineMaterials, a null barcodes field ends the method; otherwise an empty
	 * waitText is filled with the close date of each package waiting on the machine and, when set,
	 * the last material request date.
	 */
	private void reloadMaterials() {
		loadMachineMaterials();
		if (barcodes == null) {
			return;
		}
		if (waitText.getText().isEmpty()) {
			StringBuilder sb = new StringBuilder("Cassoni in attesa stoccaggio:");
			machineService.getMachinePackages(tool).forEach(t -> {
				sb.append("\n");
				sb.append(t.getCloseDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)));
			});
			if (toolData != null && toolData.getLastMaterialRequest() != null) {
				sb.append("\n");
				sb.append("Data ultima richiesta mat: ");
				sb.append("\n");
				sb.append(toolData.getLastMaterialRequest()
						.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)));
			}
			waitText.setText(sb.toString());
		}
	}

	/**
	 * Disposes every previous scrap widget, then adds one seven-cell row per scrap in natural sort
	 * order: drawing number, element, minimum value, minus entry, maximum value, plus entry and
	 * other entry.
	 */
	private void reloadScraps() {
		scrapControls.forEach(Widget::dispose);
		scrapControls.clear();
		scrapGroup.pack(true);
		if (toolData.getScraps() != null) {
			GridDataFactory lFactory = GridDataFactory.fillDefaults().grab(true, false).hint(200, SWT.DEFAULT);
			for (ToolProdScrap scrap : toolData.getScraps().stream().sorted().toList()) {
				Label l = new Label(scrapGroup, SWT.NONE);
				scrapControls.add(l);
				l.setText(dftFormatter.format(scrap.getBallunedDrawing()));
				lFactory.applyTo(l);
				l = new Label(scrapGroup, SWT.NONE);
				scrapControls.add(l);
				// In simple setup the quote's note names the element; otherwise it is the quote
				// type's description, or a fixed text for a scrap without a quote.
				if (simpleSetup && scrap.getControlQuote() != null) {
					l.setText(scrap.getControlQuote().getNote());
				} else {
					l.setText(Optional.ofNullable(scrap.getControlQuote()).map(m -> m.getType())
							.map(m -> m.getDescription()).orElse("Scarto fuori ciclo di controllo"));
				}
				l = new Label(scrapGroup, SWT.NONE);
				scrapControls.add(l);
				// A quote without a value in a column, or with zero there, locks that column: e.g.
				// min 0.05 and max 0 give an entry under the minus column and an empty cell under
				// the plus column.
				BigDecimal value = Optional.ofNullable(scrap.getControlQuote()).map(m -> m.getMinValue())
						.orElse(BigDecimal.ZERO);
				l.setText(toleranceFormatter.format(value));
				buildAddScrap(scrap, 0, value.compareTo(BigDecimal.ZERO) == 0);
				l = new Label(scrapGroup, SWT.NONE);
				scrapControls.add(l);
				value = Optional.ofNullable(scrap.getControlQuote()).map(m -> m.getMaxValue()).orElse(BigDecimal.ZERO);
				l.setText(toleranceFormatter.format(value));
				buildAddScrap(scrap, 1, value.compareTo(BigDecimal.ZERO) == 0);
				// The "other" column (index 2) is never locked, so every scrap row accepts
				// quantities there.
				buildAddScrap(scrap, 2, false);
			}
		}
		// The number of rows changed, so the parent is relaid out and the scroll minimum
		// recomputed.
		scrapGroup.getParent().layout(true);
		scrollComposite.setMinSize(scrapGroup.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT));

	}

	/**
	 * Index 0, 1 or 2 selects which of the scrap's quantity pairs is shown and changed; a locked
	 * column gets an empty label so the seven-column grid stays aligned.
	 */
	private void buildAddScrap(ToolProdScrap scrap, int index, boolean locked) {
		if (locked) {
			scrapControls.add(new Label(scrapGroup, SWT.NONE));
			return;

		}
		Composite parent = new Composite(scrapGroup, SWT.BORDER);
		scrapControls.add(parent);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		parent.setLayout(new GridLayout(4, false));
		Label shiftQtyLabel = new Label(parent, SWT.LEFT);
		shiftQtyLabel.setText("Turno: " + dftFormatter.format(Optional.ofNullable(scrap.getShiftQuantity(index)).orElse(BigDecimal.ZERO)));
		// Red marks a quantity that isDirectScrap reports for this column; yellow marks the rest.
		if (isDirectScrap(index, scrap.getControlQuote())) {
			shiftQtyLabel.setBackground(shiftQtyLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
		} else {
			shiftQtyLabel.setBackground(shiftQtyLabel.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
		}
		GridData gd = new GridData();
		gd.widthHint = 100;
		shiftQtyLabel.setLayoutData(gd);
		Label totalQtyLabel = new Label(parent, SWT.LEFT);
		totalQtyLabel.setText("Tot: " + dftFormatter.format(scrap.getQuantity(index)));
		if (isDirectScrap(index, scrap.getControlQuote())) {
			totalQtyLabel.setBackground(totalQtyLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
		} else {
			totalQtyLabel.setBackground(totalQtyLabel.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
		}
		gd = new GridData();
		gd.widthHint = 100;
		totalQtyLabel.setLayoutData(gd);
		Spinner addQty = new Spinner(parent, SWT.BORDER);
		// The spinner spans the whole int range and starts at 1; a negative value removes pieces,
		// and the confirmation text switches between adding and removing.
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
		addButton.addListener(SWT.Selection, l -> {
			if (!MessageDialog.openQuestion(parent.getShell(), "Conferma", MessageFormat
					.format("{0} numero {1} pezzi di scarto?", addQty.getSelection() > 0 ? "Aggiungere" : "Rimuovere", addQty.getSelection()))) {
				return;
			}
			try {
				String note = "";
				// A quantity under "other" for a scrap without a quote needs a note; cancelling
				// the note, the date or the confirmation posts nothing.
				if (index == 2 && scrap.getControlQuote() == null) {
					NoteDialog noteDialog = new NoteDialog(parent.getShell());
					if (noteDialog.open() != Dialog.OK) {
						return;
					}
					note = noteDialog.getNote();
				}
				LocalDateTime now = LocalDateTime.now();
				if (machineService.isLoggedAdmin()) {
					RequestDateDialog dateDialog = new RequestDateDialog(parent.getShell());
					if (dateDialog.open() != Dialog.OK) {
						return;
					}
					now = dateDialog.getDateTime();
				}
				// Reads the scrap from the button's data rather than the captured variable, and
				// stores the returned scrap back below, so each further click starts from the
				// latest quantities.
				ToolProdScrap s = (ToolProdScrap) addButton.getData();
				s = machineService.addScrapQty(s, addQty.getSelection(), note, index, now, simpleSetup,
						toolData.getBarcode() == null ? null : toolData.getBarcode().getId(), toolData.isQualityGate());
				shiftQtyLabel.setText("Turno: " + dftFormatter.format(s.getShiftQuantity(index)));
				totalQtyLabel.setText("Tot: " + dftFormatter.format(s.getQuantity(index)));
				addButton.setData(s);
			} catch (Exception e) {
				showErrMsg(e, shell);
			}

		});
	}

	/**
	 * Decides per column from the quote's direct-scrap code: index 0 for "1","3","5"; index 1 for
	 * "2","3","5"; index 2 for "4","5". So "3" is direct for both tolerance columns, "5" for all
	 * three. Without a quote, the scrap is direct unless simple setup is active without a quality
	 * gate.
	 */
	private boolean isDirectScrap(int index, AControlQuote source) {
		if (source == null) {
			if (toolData.isSimpleSetup() && !toolData.isQualityGate()) {
				return false;
			}
			return true;
		}
		switch (index) {
		case 0 -> {
			if (!source.getDirectScrap().equals("1") && !source.getDirectScrap().equals("3")
					&& !source.getDirectScrap().equals("5")) {
				return false;
			}
			return true;
		}
		case 1 -> {
			if (!source.getDirectScrap().equals("2") && !source.getDirectScrap().equals("3")
					&& !source.getDirectScrap().equals("5")) {
				return false;
			}
			return true;
		}
		case 2 -> {
			if (!source.getDirectScrap().equals("4") && !source.getDirectScrap().equals("5")) {
				return false;
			}
			return true;
		}
		default -> {
			return false;
		}
		}
	}

	/**
	 * Collects, through a chain of dialogs, everything the condition change needs; cancelling any
	 * dialog or question returns with nothing changed. Only after all of them does moveProdData
	 * run, followed by scrap postings, a full reload and either an automatic return to WORKING or
	 * the next-order dialog.
	 */
	private void moveTo(ToolProdCondition condition, StandingCause cause, boolean changeLot, Shell shell) {
		boolean autoclose = false;
		if (machineService.isLoggedOn()) {
			// Resuming production from STOPPED or WAITING_OK first requires the instrument check,
			// and only while logged on.
			if (condition == ToolProdCondition.WORKING
					&& (toolData.getCondition() == ToolProdCondition.STOPPED
							|| toolData.getCondition() == ToolProdCondition.WAITING_OK)
					&& toolData.getStatus() == ToolProdStatus.PROD) {
				InstrumentDialog id = new InstrumentDialog(shell, tool, true, machineService, toolData);
				if (id.open() != Dialog.OK) {
					return;
				}
			}
		}
		ToolProdJob job = toolData.getCurrentJob();
		List<ToolProdJobStopTool> replacedTools = null;
		BigDecimal scrapQty = null;
		BigDecimal scrapQtyShift = null;
		boolean forceSetup = false;
		boolean addMaintenance = false;
		String note = null;
		MachineProblemStart startProblem = null;
		MachineProblemEnd endProblem = null;
		LocalDateTime now = LocalDateTime.now();
		// An admin picks the timestamp. Otherwise a production shift longer than 600 minutes is
		// cut to 8 hours: start 06:00 and now 17:30 give 690 minutes, so now becomes 14:00.
		if (machineService.isLoggedAdmin()) {
			RequestDateDialog dateDialog = new RequestDateDialog(shell);
			if (dateDialog.open() != Dialog.OK) {
				return;
			}
			now = dateDialog.getDateTime();
		} else if (toolData.getStatus() == ToolProdStatus.PROD
				&& (condition == ToolProdCondition.WAITING_OK || condition == ToolProdCondition.STOPPED)
				&& job.getStartDate().until(now, ChronoUnit.MINUTES) > 600) {
			MessageDialog.openInformation(shell, "Attenzione",
					"Il turno ha avuto una durata maggiore di 10 ore, vengono assunte 8 ore di default");
			now = job.getStartDate().plus(8, ChronoUnit.HOURS);
		}
		String cycleBc = null;
		// Changing lot asks for a new barcode, passed to moveProdData as cycleBc.
		if (changeLot) {
			ChangeLotDialog cld = new ChangeLotDialog(shell, machineService, toolData, manualTool);
			if (cld.open() != Dialog.OK) {
				return;
			}
			cycleBc = cld.getBarcode();
		}
		// When the shift ends or the operation stops and checkMaintenance returns false, the
		// operator is reminded and the addMaintenance flag goes to the service.
		if ((condition == ToolProdCondition.WAITING_OK || condition == ToolProdCondition.STOPPED)
				&& !machineService.checkMaintenance(toolData, now)) {
			MessageDialog.openInformation(shell, "Manutenzione programmata",
					"Ricordarsi di effettuare la manutenzione programmata della macchina");
			addMaintenance = true;
		}
		// Going from WORKING to WORKING_KO with a cause of type "B" first asks which machine
		// problem starts.
		if (job != null && toolData.getCondition() == ToolProdCondition.WORKING
				&& condition == ToolProdCondition.WORKING_KO && cause != null && "B".equals(cause.getType())) {
			MachineProblemDialog mnd = new MachineProblemDialog(shell, machineService.getMachineProblems(true), true);
			if (mnd.open() != Dialog.OK) {
				return;
			}
			startProblem = mnd.getProblem();
		}

		// Causes of type "R", "K" or "Q" ask for a stop note, which may request a setup; type "Q"
		// also sets autoclose, so the stop just opened is closed again at once by a move back to
		// WORKING.
		if (job != null && toolData.getCondition() == ToolProdCondition.WORKING
				&& condition == ToolProdCondition.WORKING_KO && cause != null
				&& ("R".equals(cause.getType()) || "K".equals(cause.getType()) || "Q".equals(cause.getType()))) {
			StopNoteDialog std = new StopNoteDialog(shell, false, cause.getNote(), true, true);
			if (std.open() != Dialog.OK) {
				return;
			}
			note = std.getNote();
			autoclose = "Q".equals(cause.getType());
			if (std.isRequestSetup()) {
				forceSetup = true;
			}
		}

		// Runs when a stop is open and either the machine is in WORKING_KO or the open stop's
		// cause differs from the standing cause, i.e. whenever the current stop is being left.
		if (job != null && (toolData.getCondition() == ToolProdCondition.WORKING_KO && job.getCurrentStop() != null
				|| job.getCurrentStop() != null && !job.getCurrentStop().getCause().equals(toolData.getStandingCause()))) {
			ToolProdJobStop stop = job.getCurrentStop();
			// A stop of type "9" asks which tools were replaced, mails the profile request and
			// sums their scrap, e.g. 3 and 5 pieces give 8, which is posted after the move.
			if ("9".equals(stop.getCause().getType())) {
				SelectToolDialog std = new SelectToolDialog(shell, machineService.getToolsList(toolData));
				if (std.open() != Dialog.OK) {
					return;
				}
				replacedTools = std.getReplacedTools();
				sendReplacedToolMail(std.getReplacedToolsProfile());
				scrapQty = replacedTools != null
						? replacedTools.stream().map(t -> t.getScrapQty()).reduce(BigDecimal.ZERO, (a, b) -> a.add(b))
						: BigDecimal.ZERO;

			}
			// Leaving a stop of type "B" for a condition other than STOPPED or WAITING_OK asks for
			// the ending problem and its note, which may also request a setup.
			if ("B".equals(stop.getCause().getType()) && condition != ToolProdCondition.STOPPED
					&& condition != ToolProdCondition.WAITING_OK) {
				MachineProblemDialog mnd = new MachineProblemDialog(shell, machineService.getMachineProblems(false),
						false);
				if (mnd.open() != Dialog.OK) {
					return;
				}
				endProblem = mnd.getProblem();
				note = mnd.getNote();
				if (mnd.isRequestSetup()) {
					forceSetup = true;
				}
			}

			// Moving to a new cause of type "B" while leaving the current stop asks for the
			// problem that starts.
			if (cause != null && "B".equals(cause.getType())) {
				MachineProblemDialog mnd = new MachineProblemDialog(shell, machineService.getMachineProblems(true),
						true);
				if (mnd.open() != Dialog.OK) {
					return;
				}
				startProblem = mnd.getProblem();
			}

			// Stops of type "7" and "S" ask for a closing note; the first argument tells the
			// dialog whether the type is "S".
			if ("7".equals(stop.getCause().getType()) || "S".equals(stop.getCause().getType())) {
				StopNoteDialog std = new StopNoteDialog(shell, "S".equals(stop.getCause().getType()),
						stop.getCause().getNote());
				if (std.open() != Dialog.OK) {
					return;
				}
				note = std.getNote();
				if (std.isRequestSetup()) {
					forceSetup = true;
				}
			}
		}

		// These defaults go to moveProdData when no end-of-shift dialog is needed: zero quantity,
		// null time and unknownQty, and an empty barcode.
		BigDecimal quantity = BigDecimal.ZERO;
		BigDecimal time = null;
		Boolean unknownQty = null;
		String barcode = "";
		// In production or setup, ending the shift, stopping or forcing a setup opens
		// EndShiftDialog with the connector counter; during setup the quantity entered is also
		// posted as setup scrap.
		if ((toolData.getStatus() == ToolProdStatus.PROD || toolData.getStatus() == ToolProdStatus.SET_UP)
				&& (forceSetup || condition == ToolProdCondition.WAITING_OK
						|| condition == ToolProdCondition.STOPPED)) {
			EndShiftDialog endShift = new EndShiftDialog(shell, toolData.getStatus() == ToolProdStatus.SET_UP,
					toolData.getStatus() == ToolProdStatus.SET_UP && condition == ToolProdCondition.STOPPED,
					toolData.getStatus() == ToolProdStatus.PROD && condition == ToolProdCondition.STOPPED, counter,
					toolData.getCurrentJob(), machineService, toolData);
			if (endShift.open() != Dialog.OK) {
				return;
			}
			if (toolData.getStatus() == ToolProdStatus.SET_UP) {
				scrapQtyShift = endShift.getQuantity();
			}
			quantity = endShift.getQuantity();
			barcode = endShift.getBarcode();
			unknownQty = endShift.isUnknownQty();
			time = endShift.getTime();
		}
		try {
			// The final questions come after all input is gathered, so answering no discards it
			// before anything is saved.
			if (toolData.getStatus() == ToolProdStatus.SET_UP && condition == ToolProdCondition.STOPPED
					&& !MessageDialog.openQuestion(setup.getShell(), "Attenzione", manualTool
							? "Procedere alla fine del setup ed all'avvio della produzione?"
							: "Procedere alla fine del setup ed alla richiesta di benestare?")) {
				return;
			}
			if (toolData.getStatus() == ToolProdStatus.PROD && condition == ToolProdCondition.STOPPED
					&& !MessageDialog.openQuestion(setup.getShell(), "Attenzione",
							"Procedere alla chiusura della produzione dell'ordine?")) {
				return;
			}

			// Setup scrap is posted on the data from before the move, while tool-replacement scrap
			// below is posted on the data returned by moveProdData.
			if (scrapQtyShift != null && scrapQtyShift.compareTo(BigDecimal.ZERO) > 0) {
				addToolReplacementScrap(scrapQtyShift, "Scarto su setup");
			}
			// Every step from here on uses the returned production data.
			toolData = machineService.moveProdData(toolData, condition, cause, quantity, unknownQty, time, barcode,
					replacedTools, note, forceSetup, addMaintenance, now, startProblem, endProblem, cycleBc);
			if (scrapQty != null && scrapQty.compareTo(BigDecimal.ZERO) > 0) {
				addToolReplacementScrap(scrapQty, "Scarto su sostituzione utensile");
			}

			reloadUI(true);
			// With autoclose the method calls itself for WORKING without a cause; that call runs
			// its own checks and dialogs, and the next-order dialog is skipped.
			if (autoclose) {
				moveTo(ToolProdCondition.WORKING, null, false, this.stop.getShell());
			} else {
				if (condition == ToolProdCondition.STOPPED) {
					ShowNextOrderDialog dialog = new ShowNextOrderDialog(shell, toolData, machineService);
					dialog.open();
				}
			}
		} catch (Exception e) {
			showErrMsg(e, this.stop.getShell());
		}
	}

	/**
	 * Ensures a scrap row with neither source nor quality-gate source exists, creating one if
	 * needed, then posts the quantity under index 2 with the description as note. intValue drops
	 * any fraction, so 2.7 posts 2. The returned totals are copied into the row held by toolData
	 * so the screen shows them.
	 */
	private void addToolReplacementScrap(BigDecimal scrapQty, String description) {
		if (toolData.getScraps() == null || !toolData.getScraps().stream()
				.anyMatch(p -> p.getSource() == null && p.getSourceQG() == null)) {
			toolData = machineService.addNewScrap(toolData, null);
		}
		Optional<ToolProdScrap> scrap = toolData.getScraps().stream()
				.filter(d -> d.getSource() == null && d.getSourceQG() == null).findFirst();
		ToolProdScrap oScrap = machineService.addScrapQty(scrap.get(), scrapQty.intValue(), description, 2,
				LocalDateTime.now(), simpleSetup,
				toolData.getBarcode() == null ? null : toolData.getBarcode().getId(), toolData.isQualityGate());
		scrap.get().setQuantity3(oScrap.getQuantity3());
		scrap.get().setShiftQuantity3(oScrap.getShiftQuantity3());
	}

	/**
	 * Builds one block of lines per replaced tool that was not turned; when all were turned, or
	 * the list is empty, no mail is sent. The recipient comes from a system property.
	 */
	private void sendReplacedToolMail(List<ToolProdJobStopTool> replacedTools) {
		if (replacedTools == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (ToolProdJobStopTool replacedTool : replacedTools) {
			if (replacedTool.isTurned()) {
				continue;
			}
			sb.append("Fare profilo per disegno: \t");
			sb.append(toolData.getItemCode());
			sb.append("\n");
			sb.append("Macchina: \t");
			sb.append(tool.getCode());
			sb.append("\n");
			sb.append("Utensile: \t");
			sb.append(replacedTool.getTool().getCode());
			sb.append("\n");
			sb.append("Dipendente: \t");
			sb.append(currentUser.getText());
			sb.append("\n");

		}
		if (sb.isEmpty()) {
			return;
		}
		String obj = MessageFormat.format("Richiesta profilo da macchina {0}", toolData.getTool().getCode());
		String smtpTo = System.getProperty("smtp.to.ute", null);
		machineService.sendMail(smtpTo, obj, sb.toString());
	}

	/**
	 * Moving to PROD, or to QUALITY_WAIT in simple setup, requires the instrument check when
	 * logged on; after a simple-setup check the move also creates one scrap row per entry of
	 * getScrapData.
	 */
	private void moveTo(ToolProdStatus status, Shell shell) {
		try {
			boolean addSusp = false;
			if (machineService.isLoggedOn()) {
				if (status == ToolProdStatus.PROD || status == ToolProdStatus.QUALITY_WAIT && simpleSetup) {
					InstrumentDialog id = new InstrumentDialog(shell, tool, true, machineService, toolData);
					if (id.open() != Dialog.OK) {
						return;

					}
					if (simpleSetup) {
						addSusp = true;
					}
				}
			}
			LocalDateTime now = LocalDateTime.now();
			if (machineService.isLoggedAdmin()) {
				RequestDateDialog dateDialog = new RequestDateDialog(shell);
				if (dateDialog.open() != Dialog.OK) {
					return;
				}
				now = dateDialog.getDateTime();
			}
			toolData = machineService.moveProdData(toolData, status, now);
			if (addSusp) {
				// getScrapData reads the toolData returned by the move, and each addNewScrap
				// result replaces toolData before the next one is added.
				getScrapData().forEach(o -> toolData = machineService.addNewScrap(toolData, o.getSource()));
			}
			reloadUI(true);
		} catch (Exception e) {
			showErrMsg(e, stop.getShell());
		}
	}

	/**
	 * Returns first an entry without a quote, then the cycle's production-frequency quotes
	 * pertinent to the tool and not yet used by a scrap, sorted.
	 */
	private List<AddScrapData> getScrapData() {
		Set<AControlQuote> usedQuotes = new HashSet<>();
		if (toolData.getScraps() != null) {
			usedQuotes.addAll(toolData.getScraps().stream().map(t -> t.getControlQuote()).collect(Collectors.toSet()));
		}
		List<AddScrapData> list = new ArrayList<>();
		list.add(new AddScrapData(null, toolData.getCycle(), toolData.isQualityGate()));
		list.addAll(machineService.getControlQuotes(toolData.getCycle(), toolData.isQualityGate()).stream()
				.filter(q -> q.isPertinent(toolData.getTool()))
				.filter(q -> q.getFrequenceType() != null
						&& q.getFrequenceType().getType() == ControlQuoteFrequenceType.PROD)
				.filter(q -> !usedQuotes.contains(q)).map(q -> new AddScrapData(q, toolData.getCycle(), toolData.isQualityGate())).sorted()
				.collect(Collectors.toList()));
		return list;
	}

	/**
	 * The tool code comes from the part's transient data; an unknown code leaves tool null and
	 * manualTool false.
	 */
	private void loadInitialData() {
		String toolCode = (String) part.getTransientData().get("toolCode");
		tool = machineService.getObject(MachineTool.class, toolCode);
		manualTool = tool != null && tool.isManual();
	}

	/**
	 * Without a tool the label, the data and the first reload are all skipped.
	 */
	private void setData() {
		if (tool != null) {
			part.setLabel("Interfaccia macchina " + tool.getCode() + " " + tool.getDescription());
			toolData = machineService.getProdData(null, tool, false);
			reloadUI(true);
		}
	}

	/**
	 * Places the header controls in a nine-column grid. elem counts the cells used, and checkElem
	 * pads each new row with three empty cells, so the optional approval and defect buttons shift
	 * the later ones without breaking the layout.
	 */
	private void buildBarcodePart(Composite parent) {
		// Documents from the directory in a system property, plus its subfolder named after the
		// tool, each get a button further down.
		List<Path> docs = loadDocs(System.getProperty("com.pelladex.path", null));
		Group group = new Group(parent, SWT.BORDER);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setText("Dati generali");
		group.setLayout(new GridLayout(9, false));
		int elem = 0;
		elem++;
		elem = checkElem(group, elem);
		Label l = new Label(group, SWT.NONE);
		l.setText("Barcode");
		elem++;
		elem = checkElem(group, elem);

		barcode = new Text(group, SWT.BORDER);
		barcode.setTextLimit(15);
		GridData gd = new GridData();
		gd.widthHint = 200;
		barcode.setLayoutData(gd);
		dftControl = barcode;
		barcode.addTraverseListener(t -> {
			if (t.detail == SWT.TRAVERSE_RETURN) {
				try {
					String txt = barcode.getText();
					// a short code starting with "(" is expanded to the 15-char "(P)" form, padded with 'A'
					if (txt != null && txt.length() < 15 && txt.length() > 0 && txt.startsWith("(")) {
						txt = "(P)" + txt.substring(1);
						// Example: "(12" becomes "(P)12", and 'A's are inserted after "(P)" until
						// the length is 15, giving "(P)AAAAAAAAAA12".
						while (txt.length() < 15) {
							txt = txt.substring(0, 3) + "A" + txt.substring(3);
						}
						barcode.setText(txt);
					}
					// Any text is accepted for non-manual tools; manual tools need
					// ItemBarcode.isValidUDM to pass.
					if (!manualTool || ItemBarcode.isValidUDM(txt)) {
						// The previous barcode is kept so that a change of barcode, once the new
						// data is loaded, triggers a message and a scrap cleanup.
						ItemBarcode previousBarcode = toolData.getBarcode();
						toolData = machineService.getProdData(barcode.getText(), tool, false);
						loadDefects();
						reloadUI(true);
						if (previousBarcode != null && !previousBarcode.equals(toolData.getBarcode())) {
							MessageDialog.openInformation(shell, "Attenzione",
									"E' stato cambiato il barcode, vengono scaricati gli scarti");
							cleanScrap();
						}
					} else {
						MessageDialog.openError(shell, "Attenzione", "Occorre indicare un barcode UDM");
						barcode.setFocus();
					}
				} catch (WarningException e) {
					barcode.setText("");
					showWarnMsg(e, shell);
				} catch (Exception e) {
					showErrMsg(e, parent.getShell());
				}

			}
		});
		elem++;
		elem = checkElem(group, elem);
		currentUser = new Label(group, SWT.BORDER);
		currentUser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		elem++;
		elem = checkElem(group, elem);
		Button prodSheet = new Button(group, SWT.PUSH);
		prodSheet.setText("Scheda produzione");
		prodSheet.setToolTipText("Utilizzare questa funzione per visualizzare la scheda di produzione");
		prodSheet.addListener(SWT.Selection, ls -> {
			if (toolData == null) {
				return;
			}
			ProdSheetDialog psd = new ProdSheetDialog(currentUser.getShell(), machineService, toolData);
			psd.open();
		});
		// The approval button exists only for non-manual tools.
		if (!manualTool) {
			elem++;
			elem = checkElem(group, elem);
			Button approval = new Button(group, SWT.PUSH);
			approval.setText("Mostra Benestare");
			approval.setToolTipText("Utilizzare questa funzione per visualizzare l'ultimo benestare");
			approval.addListener(SWT.Selection, ls -> {
				if (toolData == null) {
					return;
				}
				ApprovalDialog approvalDialog = new ApprovalDialog(currentUser.getShell(), machineService, toolData);
				approvalDialog.open();
			});

		}
		elem++;
		elem = checkElem(group, elem);
		endPackaging = new Button(group, SWT.PUSH);
		endPackaging.setText("Scarico cassone");
		endPackaging.setToolTipText("Utilizzare questa funzione per scaricare il cassone in produzione dalla macchina");
		endPackaging.addListener(SWT.Selection, ls -> {
			LocalDateTime now = LocalDateTime.now();
			if (machineService.isLoggedAdmin()) {
				RequestDateDialog dateDialog = new RequestDateDialog(shell);
				if (dateDialog.open() != Dialog.OK) {
					return;
				}
				now = dateDialog.getDateTime();
			}
			try {
				if (toolData.getCycle() == null) {
					MessageDialog.openError(currentUser.getShell(), "Attenzione!",
							"Impossibile scaricare il cassone, non vi sono produzioni in corso");
					return;
				}
				// The package time from the service plus the current package's time, 0 without a
				// package, is compared with 1000*60*60 = 3 600 000, the millisecond count of the
				// one hour named in the question.
				if (machineService.computePackageCurrentTime(toolData, now)
						+ Optional.ofNullable(toolData.getCurrentPackage()).map(t -> t.getTime()).orElse(0L) < (1000
								* 60 * 60)) {
					if (!MessageDialog.openQuestion(currentUser.getShell(), "Attenzione!",
							"L'ultimo cassone è stato scaricato dalla macchina da meno di un'ora, sei sicuro di voler procedere? ")) {
						return;
					}
				}
				if (!canUnloadPackage()) {
					MessageDialog.openInformation(shell, "Impossibile procedere",
							"Non vi è materiale allocato alla macchina impossibile scaricare il cassone");
					return;
				}
				// The computed quantity is only a proposal; the quantity and barcode confirmed in
				// the dialog close the package.
				BigDecimal qty = machineService.computeCurrentPackagingQty(toolData);

				EndPackagingDialog ed = new EndPackagingDialog(stop.getShell(), qty, false, toolData.isSimpleSetup());
				if (ed.open() != Dialog.OK) {
					return;
				}
				setBusy();
				toolData = machineService.closeCurrentPackaging(toolData, ed.getQuantity(), ed.getBarcode(), now);

				reloadUI(true);
			} catch (Exception e) {
				showErrMsg(e, stop.getShell());
			} finally {
				setIdle();
			}

		});
		elem++;
		elem = checkElem(group, elem);
		Button printWaiting = new Button(group, SWT.PUSH);
		printWaiting.setText("Stampa att.conteggio");
		printWaiting.setToolTipText("Utilizzare questa funzione per stampare il cartello di attesa conteggio");
		printWaiting.addListener(SWT.Selection, ls -> {
			machineService.printWaiting(toolData);
		});
		elem++;
		elem = checkElem(group, elem);
		Button nextOrder = new Button(group, SWT.PUSH);
		nextOrder.setText("Mostra ordine successivo");
		nextOrder.setToolTipText(
				"Utilizzare questa funzione per mostrare l'ordine successivo in programma per la macchina");
		nextOrder.addListener(SWT.Selection, ls->{
			if (toolData == null) {
				return;
			}
			ShowNextOrderDialog dialog = new ShowNextOrderDialog(shell, toolData, machineService);
			dialog.open();
		});
		
		elem++;
		elem = checkElem(group, elem);

		materialRequest = new Button(group, SWT.PUSH);
		materialRequest.setText("Richiesta mat.");
		materialRequest.setToolTipText("Utilizzare questa funzione per richiedere il materiale alla macchina");
		// Material can be requested only with a cycle; the button is hidden for manual tools.
		materialRequest.addListener(SWT.Selection, ls -> {
			if (toolData != null && toolData.getCycle() != null) {
				requestMaterial();
			}
		});

		elem++;
		elem = checkElem(group, elem);

		Button drawing = new Button(group, SWT.PUSH);
		drawing.setText("Disegno");
		drawing.setToolTipText("Aprire il disegno articolo");
		drawing.addListener(SWT.Selection, ls -> {
			// Opens the drawing for the version shown on screen, so it depends on the last reload.
			openDrawing(version.getText());
		});
		
		elem++;
		elem = checkElem(group, elem);

		Button parSheet = new Button(group, SWT.PUSH);
		parSheet.setText("Scheda parametri");
		parSheet.setToolTipText("Utilizzare questa funzione per visualizzare la scheda parametri");
		parSheet.addListener(SWT.Selection, ls -> {
			openParametersSheet();
		});

		// The defect catalogue button exists only when a defect directory is configured.
		if (machineService.getPreferences().getDefectDir()!=null &&  !machineService.getPreferences().getDefectDir().isEmpty()) {
			
			elem++;
			elem = checkElem(group, elem);
			Button defect = new Button(group, SWT.PUSH);
			defect.setText("Catalogo dif.");
			defect.setToolTipText("Aprire il catalogo difetti");
			defect.addListener(SWT.Selection, ls -> {
				loadDefects();
			});
		}

		
		elem++;
		elem = checkElem(group, elem);
		Button checklist = new Button(group, SWT.PUSH);
		checklist.setText("LPA Turno");
		checklist.setToolTipText("Utilizzare questa funzione visualizzare l'LPA turno");
		checklist.addListener(SWT.Selection, ls -> {
			SafetyDialog sd = new SafetyDialog(shell, toolData, machineService);
			sd.open();
		});
		
		elem++;
		elem = checkElem(group, elem);
		Button instruments = new Button(group, SWT.PUSH);
		instruments.setText("Strumenti");
		instruments.setToolTipText("Utilizzare questa funzione visualizzare gli strumenti allocati alla macchina");
		instruments.addListener(SWT.Selection, ls -> {
			InstrumentDialog id = new InstrumentDialog(shell, tool, false, machineService, toolData);
			id.open();
		});

		
		elem++;
		elem = checkElem(group, elem);
		
		skParms = new Button(group, SWT.PUSH);
		skParms.setText("Sk parametri");
		skParms.setToolTipText("Utilizzare questa funzione visualizzare la scheda parametri");
		// Opens <path>/<tool>/<product>_<phase>.pdf; e.g. tool "M5", product "A1", phase "10" give
		// M5/A1_10.pdf. Without the property or a cycle, nothing happens.
		skParms.addListener(SWT.Selection, ls -> {
			String path1 = System.getProperty("com.pelladex.path1", null);
			if (path1 == null) {
				return;
			}
			if (toolData != null && toolData.getCycle() != null) {
				String sproduct = toolData.getCycle().getProduct().getCode();
				String sphase = toolData.getCycle().getTask().getCode();
				Path p = Paths.get(path1, tool.getCode(), sproduct + "_" + sphase + ".pdf");
				if (Files.exists(p)) {
					Program.launch(p.toString());
				} else {
					MessageDialog.openInformation(shell, "Scheda non trovata", "Scheda parametri non presente a sistema");
				}
			}
		});
		
		
		elem++;
		elem = checkElem(group, elem);
		
		skBrk = new Button(group, SWT.PUSH);
		skBrk.setText("Sk rompilotto");
		skBrk.setToolTipText("Utilizzare questa funzione visualizzare la scheda rompilotto");
		// Opens every regular file directly inside <path>/<product>/<phase>; walk depth 1 includes
		// the directory itself, which the regular-file filter drops.
		skBrk.addListener(SWT.Selection, ls -> {
			String path2 = System.getProperty("com.pelladex.path2", null);
			if (path2 == null) {
				return;
			}
			if (toolData != null && toolData.getCycle() != null) {
				String sproduct = toolData.getCycle().getProduct().getCode();
				String sphase = toolData.getCycle().getTask().getCode();
				Path p = Paths.get(path2, sproduct, sphase);
				if (Files.exists(p) && Files.isDirectory(p)) {
					try (Stream<Path> walk = Files.walk(p, 1)) {
						walk.filter(path -> Files.isRegularFile(path))
								.forEach(p1 -> Program.launch(p1.toString()));
					} catch (IOException e) {
						showErrMsg(e, skBrk);
					}
				} else {
					MessageDialog.openInformation(shell, "Scheda non trovata", "Scheda rompilotto non presente a sistema");
				}
			}
		});

		// One button per document, labelled with the name minus its last extension, so
		// "report.v2.pdf" becomes "report.v2".
		for (Path path : docs) {
			elem++;
			elem = checkElem(group, elem);

			Button but = new Button(group, SWT.PUSH);
			String fn = path.getFileName().toString();
			int i = fn.lastIndexOf(".");
			if (i > 0) {
				fn = fn.substring(0, i);
			}
			but.setText(fn);
			but.setToolTipText("Aprire " + fn);
			but.addListener(SWT.Selection, ls -> {
				Program.launch(path.toString());
			});
		}
		
		elem++;
		elem = checkElem(group, elem);
		
		Button but = new Button(group, SWT.PUSH);
		but.setText("Sk.mov.interna");
		but.setToolTipText("Aprire scheda di movimentazione interna");
		but.addListener(SWT.Selection, ls -> {
			// Opens every internal-movement sheet found, or reports that none exists.
			List<Path> ps=getMovSheet();
			if(ps!=null && !ps.isEmpty()) {
				ps.forEach(p -> Program.launch(p.toString()));
			} else {
				MessageDialog.openInformation(getShell(), "Sk mancante", "Sk movimentazione interna non trovata");
			}
			
		});
	}

	// every row after the first starts with three empty cells
	private int checkElem(Group group, int i) {
		// Cells 10, 19, 28 and so on begin a new row; three empty labels are added and the count
		// jumps by 3, so cell 10 becomes cell 13.
		if (i > 9 && i % 9 == 1) {
			i += 3;
			new Label(group, SWT.NONE);
			new Label(group, SWT.NONE);
			new Label(group, SWT.NONE);
		}
		return i;
	}

	/**
	 * Returns the non-hidden regular files directly in the given directory, then those in its
	 * subfolder named after the tool. A null path or a missing directory gives an empty list; an
	 * I/O error is printed and the files collected so far are kept.
	 */
	private List<Path> loadDocs(String path, String... subPath) {
		if (path == null) {
			return Collections.emptyList();
		}
		Path p = subPath.length == 0 ? Paths.get(path) : Paths.get(path, subPath);
		if (Files.exists(p) && Files.isDirectory(p)) {
			List<Path> files = new ArrayList<>();
			try (Stream<Path> walk = Files.walk(p, 1)) {
				files.addAll(walk.filter(path1 -> Files.isRegularFile(path1))
						.filter(f -> {
							try {
								return !Files.isHidden(f);
							} catch (IOException e1) {
								return false;
							}
						})
						.collect(Collectors.toList()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (tool != null) {
				p = p.resolve(tool.getCode());
				// Without a tool subfolder only the base files are returned.
				if (!Files.exists(p) || !Files.isDirectory(p)) {
					return files;
				}
				try (Stream<Path> walk = Files.walk(p, 1)) {
					files.addAll(walk.filter(path1 -> Files.isRegularFile(path1))
							.filter(f -> {
								try {
									return !Files.isHidden(f);
								} catch (IOException e1) {
									return false;
								}
							}).collect(Collectors.toList()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return files;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * For phase types other than "S" and "B", one mail asks for semi-finished stock and the
	 * request date is stored; for those two types one mail per order component goes out through
	 * requestMP.
	 */
	private void requestMaterial() {
		if (!"S".equals(toolData.getCycle().getPhaseType()) && !"B".equals(toolData.getCycle().getPhaseType())) {
			// messaggio
			sendMPMail(null, null);
			toolData = machineService.setMaterialRequestDate(toolData);
		} else {
			// verificare componenti
			requestMP();
		}
	}

	/**
	 * The subject also opens the body, followed by machine, order and product lines. With both
	 * code and lot, stock comes from getAvailableBc; otherwise from getAvailableBcPrv for the
	 * cycle's barcode. The local barcodes list hides the base-class field of the same name.
	 */
	private void sendMPMail(String code, String lot) {
		StringBuilder sb = new StringBuilder();
		String obj = null;
		sb.append(obj = MessageFormat.format("Richiesta {0} da macchina {1}", code == null ? "semilavorato" : "componente",
				toolData.getTool().getCode()));
		sb.append("\n");
		sb.append("Macchina");
		sb.append("\t");
		sb.append(toolData.getTool().getCode());
		sb.append(" ");
		sb.append(toolData.getTool().getDescription());
		sb.append("\n");
		sb.append("Ordine");
		sb.append("\t");
		sb.append(toolData.getCycle().getKey().toString());
		sb.append("\n");
		sb.append("Prodotto:");
		sb.append("\t");
		sb.append(toolData.getCycle().getProduct().getCode());
		sb.append(" ");
		sb.append(toolData.getCycle().getProduct().getDescription());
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

		List<ItemBarcode> barcodes;
		if (code != null && lot != null) {
			barcodes = machineService.getAvailableBc(code, lot);
		} else {
			barcodes = machineService.getAvailableBcPrv(toolData.getCycle().getBarcode());
		}
		if (barcodes != null) {
			sb.append("Barcode\tposizione\tQuantità\n");
			barcodes.forEach(bc -> {
				sb.append(bc.getId());
				sb.append("\t");
				sb.append(bc.getPosition());
				sb.append("\t");
				sb.append(qtyFormatter.format(bc.getRemainingQty()));
				sb.append("\n");
			});
		}
		String smtpTo = System.getProperty("smtp.to.mp", null);
		machineService.sendMail(smtpTo, obj, sb.toString());
	}

	/**
	 * One mail per order material; the request date is stored once after all of them, even when
	 * the list is empty.
	 */
	private void requestMP() {
		List<OrderMaterial> materials = machineService.getOrderMaterials(toolData.getCycle());
		for (OrderMaterial om : materials) {
			sendMPMail(om.getComponent(), om.getLot());
		}
		toolData = machineService.setMaterialRequestDate(toolData);
	}

	@Focus
	public void setFocus() {
		// Focus always returns to the barcode field, so a scanner can type straight into it.
		dftControl.setFocus();
	}

	/**
	 * Cancels both timers and removes the connector and logon listeners, then stops each live
	 * watcher: the flag is set, then a two-second join, then an interrupt that wakes a thread
	 * still blocked in take().
	 */
	@PreDestroy
	public void cleanup() {
		if (timer != null) {
			timer.cancel();
		}
		if (multiOdlTimer != null) {
			multiOdlTimer.cancel();
		}
		if (mConnector != null) {
			mConnector.removeConnectorListener(this);
		}
		machineService.removeLogonListener(logonListener);
		for (DirListener dl : dirListeners) {
			if (dl.isAlive()) {
				dl.stopMe();
				try {
					dl.join(2000);
					if (dl.isAlive()) {
						dl.interrupt();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void handleEvents() {
		timer = new Timer("AggiornaDati");
		// Starting after one minute and repeating every minute, reloads toolData on the UI thread
		// without rebuilding scrap rows; any exception is ignored so the timer keeps running.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (dftControl != null && tool != null) {
					dftControl.getDisplay().asyncExec(() -> {
						try {
							setBusy();
							toolData = machineService.getProdData(null, tool, false);
							reloadUI(false);
						} catch (Exception e) {

						} finally {
							setIdle();
						}
					});
				}
			}
		}, 60000, 60000);
		
		multiOdlTimer = new Timer("Verifica multiodl");
		multiOdlTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				LocalTime lt=LocalTime.now();
				// Runs only from 9:00 to 17:59, on machines not flagged for multiple orders, with
				// more than one barcode on board and outside setup.
				if (dftControl != null && tool != null && !tool.isMultiOdlMachine() && toolData!=null
						&& barcodes !=null && !barcodes.isEmpty() && barcodes.size() > 1 
						&& toolData.getStatus() != ToolProdStatus.SET_UP  
						&& lt.getHour()>=9 && lt.getHour() <=17) {
					// syncExec holds the timer thread until the UI task, including any error
					// dialog, has finished.
					dftControl.getDisplay().syncExec(() -> {
						try {
							// The status is read again on the UI thread, since it may have changed
							// since the check on the timer thread.
							if (toolData.getStatus() != ToolProdStatus.SET_UP) {
								String code=null;
								String lot=null;
								for(ItemBarcode ib:barcodes) {
									if (code==null) {
										code=ib.getItemCode().getCode();
										lot=ib.getItemLot();
									} else {
										// Each barcode is compared with the first; e.g. (X, L1)
										// then (X, L2) shows the error once and stops at the first
										// mismatch.
										if (!code.equals(ib.getItemCode().getCode()) 
												|| !lot.equals(ib.getItemLot())) {
											MessageDialog.openError(dftControl.getShell(), "ATTENZIONE", "Sono presenti in macchina materiali diversi");
											break;
										}
									}
								}
							}
						} catch (Exception e) {
		
						} finally {
							setIdle();
						}
					});
				}
			}
		}, 300000, 300000);

		
		machineService.addLogonListener(logonListener = new ILogonListener() {

			@Override
			public void logon(LogonEvent evt) {
				currentUser.setText(evt.getUserName());
				activateButtons(true);
			}

			@Override
			public void logoff(LogonEvent evt) {
				// An enabled end-of-shift button means work is in progress; the operator may close
				// it with WAITING_OK before the user is cleared.
				if (suspok.getEnabled() && MessageDialog.openQuestion(suspok.getShell(), "Attenzione",
						"Il lavoro è ancora in corso, chiuderlo?")) {
					moveTo(ToolProdCondition.WAITING_OK, null, false, suspok.getShell());
				}
				currentUser.setText("");
				activateButtons(false);
			}

		});
	}

	/**
	 * Sets logged first, because reloadUI reads it. When toolData is loaded, reloadUI then
	 * recomputes the six function buttons from the state, so the direct calls decide those only
	 * while no data is loaded.
	 */
	private void activateButtons(boolean status) {
		logged = status;
		setup.setEnabled(status);
		prod.setEnabled(status);
		stop.setEnabled(status);
		changeLot.setEnabled(status);
		suspok.setEnabled(status);
		restart.setEnabled(status);
		endPackaging.setEnabled(status);
		materialRequest.setEnabled(status);
		clean.setEnabled(status);
		add.setEnabled(status);
		// without a tool there is no data to show
		if (toolData != null) {
			reloadUI(false);
		}
		enableButtons(scrapGroup, status);
	}

	@Override
	public String getConnectorString() {
		return machineService.getPreferences().getConnectorString(tool.getCode());
	}

	/**
	 * Stores the connector's count and updates the counter label through asyncExec, so the label
	 * is changed only on the UI thread.
	 */
	@Override
	public void firedConnectorEvt(ConnectorEvent event) {
		counter = event.getQuantity();
		shell.getDisplay().asyncExec(() -> cntQuantity.setText(dftFormatter.format(counter)));
	}

	@Override
	protected IMachineService getMachineService() {
		return machineService;
	}

	@Override
	protected MachineTool getTool() {
		return tool;
	}

	@Override
	protected IStylingEngine getEngine() {
		return engine;
	}

	@Override
	protected ToolProdData getToolProdData() {
		return toolData;
	}

	@Override
	protected Shell getShell() {
		// The shell comes from the barcode field, the first control created in the part.
		return dftControl.getShell();
	}

	/**
	 * Connector credentials, like the connector string and search string, are read from the
	 * preferences by this tool's code.
	 */
	@Override
	public String getConnectorUser() {
		return machineService.getPreferences().getConnectorUser(tool.getCode());
	}

	@Override
	public String getConnectorPassword() {
		return machineService.getPreferences().getConnectorPassword(tool.getCode());
	}

	@Override
	public String getConnectorSearchString() {
		return machineService.getPreferences().getConnectorSearchString(tool.getCode());
	}
}
