/*
 * Caches the machine plugin's preferences in memory: comma-joined lists of tool codes and
 * directories, connector settings per tool code, and one defect directory. Each getter and setter
 * calls load first, and load fills the cache from the backing node only while the loaded flag is
 * false. store writes the cache back, flushes the node, then clears the flag, so the next access
 * rereads what was written.
 */
package com.pelladex.machine.services.preferences;

import com.pelladex.machine.connector.ConnectorType;
import com.pelladex.machine.services.MachineServiceActivator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Lazily reads the instance-scope preference node named by the plugin id. Getters, setters and
 * add/remove calls trigger a load first, so an edit is never overwritten by a later load. A reload
 * clears toolCodes and directories, so edits made before setDirty are lost.
 */
public class MachinePreferences {
	/**
	 * The constant names are the preference keys; the per-tool ones get the tool code appended,
	 * e.g. CONNECTOR_USER with code T1 gives key CONNECTOR_USERT1.
	 */
	private enum LocationParms {
		TOOL_CODE, DIRECTORY, CONNECTOR_TYPE, CONNECTOR_STRING, CONNECTOR_USER, CONNECTOR_PASSWORD, 
		CONNECTOR_SEARCH_STRING, DEFECT_DIR
	}
	private List<String> toolCodes = new ArrayList<>();
	private List<String> directories = new ArrayList<>();
	private Map<String, ConnectorType> connectorTypes = new HashMap<>();
	private Map<String, String> connectorStrings = new HashMap<>();
	private Map<String, String> connectorUsers = new HashMap<>();
	private Map<String, String> connectorPasswords = new HashMap<>();
	private Map<String, String> connectorSearchStrings = new HashMap<>();
	private String defectDir;
	/**
	 * False until a load completes; setDirty and store reset it so the next accessor rereads the
	 * node.
	 */
	private boolean loaded =false;
	
	/**
	 * Node for the plugin id at instance scope, taken once when the object is created.
	 */
	private final IEclipsePreferences backend = InstanceScope.INSTANCE.getNode(MachineServiceActivator.PLUGIN_ID);

	/**
	 * Mark this object as not loaded anymore
	 */
	public void setDirty() {
		loaded = false;
	}
	/**
	 * Load preferences
	 */
	private void load() {
		// Once cached, accessors skip all reading.
		if (loaded) return;
		// Only the two lists are cleared; the connector maps keep entries for codes no longer
		// stored, and put overwrites those still present.
		toolCodes.clear();
		directories.clear();
		String stored = backend.get(LocationParms.TOOL_CODE.toString(), "");
		// Skips the split for an empty value, since splitting an empty string yields one empty
		// element that would become a code.
		if (!Objects.equals(stored, "")) {
			// E.g. "A,B" adds A then B; split drops trailing empty strings, so "A,B," gives the
			// same two codes.
			Arrays.asList(stored.split(",")).forEach(toolCodes::add);
		}
		stored = backend.get(LocationParms.DIRECTORY.toString(), "");
		if (!Objects.equals(stored, "")) {
			Arrays.asList(backend.get(LocationParms.DIRECTORY.toString(), "").split(",")).forEach(directories::add);
		}	
		for (String toolCode: toolCodes) {
			// A missing type defaults to NONE, but a stored name matching no ConnectorType makes
			// valueOf throw IllegalArgumentException, leaving loaded false.
			connectorTypes.put(toolCode, ConnectorType.valueOf(backend.get(LocationParms.CONNECTOR_TYPE.toString()+toolCode, ConnectorType.NONE.name())));
			connectorStrings.put(toolCode, backend.get(LocationParms.CONNECTOR_STRING.toString()+toolCode, ""));
			connectorUsers.put(toolCode, backend.get(LocationParms.CONNECTOR_USER.toString()+toolCode, ""));
			connectorPasswords.put(toolCode, backend.get(LocationParms.CONNECTOR_PASSWORD.toString()+toolCode, ""));
			connectorSearchStrings.put(toolCode, backend.get(LocationParms.CONNECTOR_SEARCH_STRING.toString()+toolCode, ""));
		}
		// A missing defect directory reads as an empty string, not null.
		defectDir = backend.get(LocationParms.DEFECT_DIR.toString(), "");
		
		// Set only after every key is read, so a load that throws is retried on the next access.
		loaded = true;
	}
	/**
	 * Store preferences
	 * @throws BackingStoreException
	 */
	public void store() throws BackingStoreException {
		// Joins the codes with commas, e.g. [A, B] becomes "A,B"; an empty list stores "". The
		// object is loaded before any edit, so the getters here do not reload.
		backend.put(LocationParms.TOOL_CODE.toString(), getToolCodes().stream().reduce("", (a,b) -> a.isEmpty() ? b : a+","+b));
		backend.put(LocationParms.DIRECTORY.toString(), getDirectories().stream().reduce("", (a,b) -> a.isEmpty() ? b : a+","+b));
		// Each listed code needs all five connector settings: name() is called on the type, and
		// the node's put rejects a null value with NullPointerException, so a code from
		// addToolCode must have its setters called before store.
		for (String toolCode: toolCodes) {
			backend.put(LocationParms.CONNECTOR_TYPE.toString()+toolCode, connectorTypes.get(toolCode).name());
			backend.put(LocationParms.CONNECTOR_STRING.toString()+toolCode, connectorStrings.get(toolCode));
			backend.put(LocationParms.CONNECTOR_USER.toString()+toolCode, connectorUsers.get(toolCode));
			backend.put(LocationParms.CONNECTOR_PASSWORD.toString()+toolCode, connectorPasswords.get(toolCode));
			backend.put(LocationParms.CONNECTOR_SEARCH_STRING.toString()+toolCode, connectorSearchStrings.get(toolCode));
		}
		// A null defect directory is written as empty and reads back as an empty string.
		backend.put(LocationParms.DEFECT_DIR.toString(), defectDir != null ? defectDir : "");
		// If flush throws BackingStoreException, the line below is not reached and the cache keeps
		// its loaded state.
		backend.flush();
		loaded = false;
	}
	public List<String> getToolCodes() {
		load();
		// Returns the live list, so edits made through it are written by the next store.
		return toolCodes;
	}
	public void addToolCode(String toolCode) {
		load();
		// Duplicates are not checked, so a repeated code appears twice in the joined value.
		this.toolCodes.add(toolCode);
	}
	public void removeToolCode(String toolCode) {
		load();
		// List.remove drops only the first equal entry, and the code's connector settings stay in
		// the maps and in the node.
		this.toolCodes.remove(toolCode);
	}
	public List<String> getDirectories() {
		load();
		return directories;
	}
	/**
	 * Keeps the caller's list object itself, so a later reload clears that same list in place.
	 */
	public void setDirectories(List<String> directories) {
		load();
		this.directories = directories;
	}
	public void addDirectory(String directory) {
		load();
		this.directories.add(directory);
	}

	public void removeDirectory(String directory) {
		load();
		this.directories.remove(directory);
	}
	public ConnectorType getConnectorType(String toolCode) {
		load();
		// Returns null for a code that has no entry.
		return connectorTypes.get(toolCode);
	}
	public void setConnectorType(String toolCode, ConnectorType connectorType) {
		load();
		this.connectorTypes.put(toolCode, connectorType);
	}
	public String getConnectorUser(String toolCode) {
		load();
		return connectorUsers.get(toolCode);
	}
	public void setConnectorUser(String toolCode, String connectorUser) {
		load();
		this.connectorUsers.put(toolCode, connectorUser);
	}
	public String getConnectorString(String toolCode) {
		load();
		return connectorStrings.get(toolCode);
	}
	public void setConnectorString(String toolCode, String connectorString) {
		load();
		this.connectorStrings.put(toolCode, connectorString);
	}
	public String getConnectorPassword(String toolCode) {
		load();
		return connectorPasswords.get(toolCode);
	}
	public void setConnectorPassword(String toolCode, String connectorPassword) {
		load();
		this.connectorPasswords.put(toolCode, connectorPassword);
	}
	/**
	 * Return the search string(s) of the connector for the given tool code
	 */
	public String getConnectorSearchString(String toolCode) {
		load();
		return connectorSearchStrings.get(toolCode);
	}
	/**
	 * Set the search string(s) of the connector for the given tool code
	 */
	public void setConnectorSearchString(String toolCode, String searchString) {
		load();
		connectorSearchStrings.put(toolCode, searchString);
	}
	public String getDefectDir() {
		load();
		return defectDir;
	}
	public void setDefectDir(String defectDir) {
		load();
		this.defectDir = defectDir;
	}

}
