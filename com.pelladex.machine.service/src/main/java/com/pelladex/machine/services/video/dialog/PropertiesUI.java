/*
 * Shows a resizable JFace title-area dialog that edits machine preferences in four tabs: managed
 * machine codes, directories to scan, the defect catalog directory and per-machine connector
 * settings. createDialogArea builds the tabs. setData then fills the lists and the defect field
 * from MachinePreferences and calls loadConnectionPart, which builds one block of connector rows
 * per listed machine. The five connector maps, keyed by machine code, hold the widgets of those
 * rows and are rebuilt whenever the machine list changes. On OK, saveData replaces the preference
 * lists with the list contents, writes each machine's connector values and stores them; a failure
 * shows its message in the title area and keeps the dialog open.
 */
package com.pelladex.machine.services.video.dialog;

import com.pelladex.machine.connector.ConnectorType;
import com.pelladex.machine.services.preferences.MachinePreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;

public class PropertiesUI extends TitleAreaDialog {

	/**
	 * Entry field for a new machine code, capped at three characters; the + button moves its
	 * trimmed text into machines.
	 */
	private Text machine;
	private List machines;
	private Text directory;
	private List directories;
	/**
	 * The five connector maps share the same keys, the machine codes in machines, and each maps a
	 * code to one widget of that machine's block. saveData looks every listed code up in them, so
	 * they are rebuilt after each change to the machine list.
	 */
	private Map<String, Combo> connectorTypes;
	private Map<String, Text> connectorStrings;
	private Map<String, Text> connectorUsers;
	private Map<String, Text> connectorPasswords;
	private Map<String, Text> connectorSearchStrings;
	/**
	 * Read by setData and loadConnectionPart, and written back only by saveData when OK is
	 * pressed.
	 */
	private final MachinePreferences preferences;
	/**
	 * Connector tab composite; loadConnectionPart disposes all of its children and rebuilds them.
	 */
	private Composite connectorContainer;
	private Text defectDir;

	public PropertiesUI(Shell parentShell, MachinePreferences preferences) {
		super(parentShell);
		this.preferences = preferences;
	}

	@Override
	public void create() {
		// The title area exists only once the dialog contents are created, so the title is set
		// after super.create().
		super.create();
		setTitle("Parametri gestione macchine");
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite area = (Composite) super.createDialogArea(parent);
		TabFolder container = new TabFolder(area, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		container.setLayoutData(gridData);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		// Order matters here: setData needs every widget and the connector maps, so all four tabs
		// are built before it, and handleEvents attaches listeners to lists created here.
		createMachineLocation(buildFolder(container, "Macchine gestite"));
		createDirectoryLocation(buildFolder(container, "Directory da scans."));
		createDefectLocation(buildFolder(container, "Catalogo dif."));
		createConnectorLocation(buildFolder(container, "Connessione alla macchina"));
		setData();
		handleEvents();
		return area;
	}

	private Composite buildFolder(TabFolder container, String name) {
		TabItem item = new TabItem(container, SWT.NONE);
		item.setText(name);
		Composite part = new Composite(container, SWT.NONE);
		// Three columns per tab: each row is filled with three controls, and empty Labels stand in
		// for cells left blank.
		GridLayout layout = new GridLayout(3, false);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		part.setLayoutData(gridData);
		part.setLayout(layout);
		item.setControl(part);
		return part;
	}

	private void handleEvents() {

		// Double-click on an entry moves it back into the edit field
		machines.addListener(SWT.DefaultSelection, event -> {
			if (machines.getSelection().length == 0)
				return;
			machine.setText(machines.getSelection()[0]);
			// The list is single-selection, so the selection index is that of the entry just
			// copied.
			machines.remove(machines.getSelectionIndex());
			// Rebuilding drops the removed machine's rows; the remaining rows keep their current
			// widget text.
			loadConnectionPart();
		});

		// Directories have no connector rows, so removing one needs no rebuild.
		directories.addListener(SWT.DefaultSelection, event -> {
			if (directories.getSelection().length == 0)
				return;
			directory.setText(directories.getSelection()[0]);
			directories.remove(directories.getSelectionIndex());
		});

	}

	private void loadConnectionPart() {

		// Values typed in the old rows are kept for the machines still listed: type, string, user,
		// password and search string.
		Map<String, String[]> typed = new HashMap<>();
		// Each array holds type, string, user, password and search string at indices 0 to 4, read
		// back in that order below. Example: with A and B listed and B double-clicked, B is
		// already gone from machines, so the rebuild restores A's typed values and drops B's.
		connectorTypes.forEach((code, cmb) -> typed.put(code, new String[] { cmb.getText(), connectorStrings.get(code).getText(),
				connectorUsers.get(code).getText(), connectorPasswords.get(code).getText(), connectorSearchStrings.get(code).getText() }));
		// Labels are disposed too, so the tab is empty before the loop draws every block again.
		for (Control control : connectorContainer.getChildren())
			control.dispose();
		connectorTypes.clear();
		connectorStrings.clear();
		connectorUsers.clear();
		connectorPasswords.clear();
		connectorSearchStrings.clear();

		// Per machine: a header row of label, empty filler and code, then five rows of a label and
		// a widget spanning the other two columns.
		for (String toolCode : machines.getItems()) {
			Label l = new Label(connectorContainer, SWT.NONE);
			l.setText("Macchina");
			l = new Label(connectorContainer, SWT.NONE);
			l = new Label(connectorContainer, SWT.NONE);
			l.setText(toolCode);

			l = new Label(connectorContainer, SWT.NONE);
			l.setText("Tipologia di connessione");
			Combo cmb = new Combo(connectorContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
			connectorTypes.put(toolCode, cmb);
			for (ConnectorType type : ConnectorType.values())
				cmb.add(type.name());
			// The first enum constant is the default until a stored or typed type replaces it.
			cmb.select(0);
			cmb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

			l = new Label(connectorContainer, SWT.NONE);
			l.setText("Stringa di connessione");
			Text t = new Text(connectorContainer, SWT.BORDER);
			connectorStrings.put(toolCode, t);
			t.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

			// Preferences may hold nothing for a machine not yet saved; null leaves the widget at
			// its default. A row already shown takes back what was typed in it.
			String value = typed.containsKey(toolCode) ? typed.get(toolCode)[0]
					: Optional.ofNullable(preferences.getConnectorType(toolCode)).map(type -> type.name()).orElse(null);
			if (value != null)
				cmb.setText(value);
			value = typed.containsKey(toolCode) ? typed.get(toolCode)[1] : preferences.getConnectorString(toolCode);
			if (value != null)
				t.setText(value);

			l = new Label(connectorContainer, SWT.NONE);
			l.setText("Utente");
			t = new Text(connectorContainer, SWT.BORDER);
			connectorUsers.put(toolCode, t);
			t.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			value = typed.containsKey(toolCode) ? typed.get(toolCode)[2] : preferences.getConnectorUser(toolCode);
			if (value != null)
				t.setText(value);

			l = new Label(connectorContainer, SWT.NONE);
			l.setText("Password");
			t = new Text(connectorContainer, SWT.BORDER | SWT.PASSWORD);
			connectorPasswords.put(toolCode, t);
			t.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			value = typed.containsKey(toolCode) ? typed.get(toolCode)[3] : preferences.getConnectorPassword(toolCode);
			if (value != null)
				t.setText(value);

			l = new Label(connectorContainer, SWT.NONE);
			l.setText("Stringa ricerca");
			t = new Text(connectorContainer, SWT.BORDER);
			connectorSearchStrings.put(toolCode, t);
			t.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			value = typed.containsKey(toolCode) ? typed.get(toolCode)[4] : preferences.getConnectorSearchString(toolCode);
			if (value != null)
				t.setText(value);

		}

		// layout(true) drops cached sizes so the new rows are measured; pack then resizes the tab
		// to fit them.
		connectorContainer.layout(true);
		connectorContainer.pack(true);

	}

	protected void setData() {
		// The lists are filled before loadConnectionPart, which builds rows from
		// machines.getItems(). setData appends without clearing, so it suits a single call on
		// fresh widgets.
		preferences.getToolCodes().forEach(machines::add);
		preferences.getDirectories().forEach(directories::add);
		defectDir.setText(preferences.getDefectDir());
		loadConnectionPart();
	}

	private void createMachineLocation(Composite container) {

		Label l = new Label(container, SWT.NONE);
		l.setText("Macchine associate");
		machines = new List(container, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData gd;
		machines.setLayoutData(gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		gd.widthHint = 100;
		gd.heightHint = 300;
		// This empty Label fills the third cell beside the list, and the next one takes the first
		// cell of the second row, so the entry field and + button sit under the list.
		l = new Label(container, SWT.NONE);
		l = new Label(container, SWT.NONE);
		machine = new Text(container, SWT.BORDER);
		machine.setTextLimit(3);
		machine.setLayoutData(gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Button add = new Button(container, SWT.PUSH);
		add.setText("+");

		add.addListener(SWT.Selection, event -> {
			// Blank or whitespace-only input shows an error and returns focus to the field without
			// changing the list.
			if (machine.getText().trim().isEmpty()) {
				MessageDialog.openError(machine.getShell(), "Indicare la macchina",
						"Indicare la macchina da aggiungere");
				machine.setFocus();
				return;
			}
			machines.add(machine.getText().trim());
			machine.setText("");
			// Rebuild so the new machine gets its connector block; rows already shown keep their
			// typed values.
			loadConnectionPart();
		});

	}

	private void createDirectoryLocation(Composite container) {

		Label l = new Label(container, SWT.NONE);
		l.setText("Directory da scansionare");
		directories = new List(container, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData gd;
		directories.setLayoutData(gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		gd.widthHint = 100;
		gd.heightHint = 300;
		l = new Label(container, SWT.NONE);
		l = new Label(container, SWT.NONE);
		directory = new Text(container, SWT.BORDER);
		directory.setLayoutData(gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Button add = new Button(container, SWT.PUSH);
		add.setText("+");

		add.addListener(SWT.Selection, event -> {
			if (directory.getText().trim().isEmpty()) {
				MessageDialog.openError(directory.getShell(), "Indicare la directory",
						"Indicare la directory da scansionare");
				directory.setFocus();
				return;
			}
			// Only a path that exists as a directory at the time of adding is accepted; nothing
			// checks it again on save.
			if (!Files.isDirectory(Path.of(directory.getText().trim()))) {
				MessageDialog.openError(directory.getShell(), "Directory inesistente",
						"La directory indicata non esiste");
				directory.setFocus();
				return;
			}
			directories.add(directory.getText().trim());
			directory.setText("");
		});

	}

	private void createConnectorLocation(Composite container) {
		// No widgets yet: this only keeps the tab and creates the empty maps that
		// loadConnectionPart fills.
		connectorContainer = container;
		connectorTypes = new HashMap<>();
		connectorStrings = new HashMap<>();
		connectorUsers = new HashMap<>();
		connectorPasswords = new HashMap<>();
		connectorSearchStrings = new HashMap<>();
	}

	private void createDefectLocation(Composite container) {

		Label l = new Label(container, SWT.NONE);
		l.setText("Directory catalogo difetti");
		defectDir = new Text(container, SWT.NONE | SWT.BORDER);
		defectDir.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		Button find = new Button(container, SWT.PUSH);
		find.setText("Cerca");
		find.addListener(SWT.Selection, event -> {
			DirectoryDialog dd = new DirectoryDialog(getShell());
			dd.setText("Directory catalogo difetti");
			dd.setMessage("Ricerca directory");
			// open() returns null when the chooser is cancelled, leaving the field unchanged.
			var dir = dd.open();
			if (dir != null)
				defectDir.setText(dir);
		});
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveData() throws BackingStoreException, ParseException {

		// Both preference lists are cleared and refilled in displayed order, so removals and
		// additions made in the dialog replace the stored ones.
		preferences.getToolCodes().clear();
		Arrays.asList(machines.getItems()).forEach(preferences::addToolCode);
		preferences.getDirectories().clear();
		Arrays.asList(directories.getItems()).forEach(preferences::addDirectory);

		// Codes now match machines.getItems(), each with a block from the last rebuild. Combo
		// items are ConnectorType names, so valueOf turns the shown text back into the constant.
		for (String toolCode : preferences.getToolCodes()) {
			preferences.setConnectorType(toolCode, ConnectorType.valueOf(connectorTypes.get(toolCode).getText()));
			preferences.setConnectorString(toolCode, connectorStrings.get(toolCode).getText());
			preferences.setConnectorUser(toolCode, connectorUsers.get(toolCode).getText());
			preferences.setConnectorPassword(toolCode, connectorPasswords.get(toolCode).getText());
			preferences.setConnectorSearchString(toolCode, connectorSearchStrings.get(toolCode).getText());
		}

		preferences.setDefectDir(defectDir.getText());
		preferences.store();
	}

	@Override
	protected void okPressed() {
		try {
			saveData();
		} catch (BackingStoreException | ParseException e) {
			// The failure text shows in the title area, and returning skips super.okPressed(), so
			// the dialog stays open for another try.
			setMessage(e.getMessage(), IMessageProvider.ERROR);
			return;
		}
		super.okPressed();
	}
}
