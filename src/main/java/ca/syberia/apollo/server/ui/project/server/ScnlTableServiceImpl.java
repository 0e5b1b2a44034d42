/*
 * Creates, loads and edits the current project's SCNL table, which maps channel fields to channel
 * names. createScnlTable builds a table from application defaults and the selected channels,
 * writes it to a file named after the project in the SCNL directory, and then registers that file
 * through setScnlTableFileName. That method loads the file into a new table and stores it on the
 * project only when the name differs from the current one. setChannelName checks a single name
 * against a pattern and puts it into the in-memory table.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.core.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.core.store.retrieval.ScnlTable;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceFinder;
import ca.syberia.apollo.server.FileLocationServiceFinder;
import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.ui.project.client.ChannelNamesUiAdapter;
import ca.syberia.apollo.server.ui.project.client.ScnlTableService;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.util.Log;

import com.google.gwt.user.client.rpc.SerializableException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScnlTableServiceImpl extends ProjectGeneralServiceImpl implements ScnlTableService {
	public static final String SCNL_TABLE_BASE_FILE	= ".scnl";
	
	public List<NmxField> getSelectedChannelsAsList() {
		ProjectSpec projectSpec = getProject();
		// With no current project, an empty list is returned, so the table is built with no
		// selected channels.
		if (projectSpec == null) return new ArrayList<NmxField>();
		return projectSpec.getSelectedChannels();
	}
	
	@Override
	public void createScnlTable() throws SerializableException {
		
		try {
			String scnlTableFileName = createScnlTableFileName();
			getProject().setScnlTable(new ScnlTable(scnlTableFileName, 
												   ApplicationConfigurationServiceFinder.get().getDefaultNetworkName(),
												   ApplicationConfigurationServiceFinder.get().getDefaultChannelNames(),
												   ApplicationConfigurationServiceFinder.get().getDefaultLocation(),
												   getSelectedChannelsAsList()));
			// The file must be written before setScnlTableFileName runs, because that method
			// accepts only an existing file and reads it back.
			getProject().getScnlTable().writeScnTable();
			setScnlTableFileName(scnlTableFileName);
		} catch (Exception e) {
			Log.error(this, 1, "Problem creating scnl table", e);
			// Any failure, including one in the write or the reload, is logged and passed to the
			// client with the original message.
			throw new SerializableException(e.getMessage());
		}
	}
	
	public String createScnlTableFileName() {
		File dataDir = FileLocationServiceFinder.get().getScnlDirectory();
		// Creates the directory when it is missing, so the file can be written. A project named X
		// gets the file X.scnl in that directory.
		dataDir.mkdirs();
		File file = new File(dataDir, getProject().getName() + SCNL_TABLE_BASE_FILE);
		return file.getAbsolutePath();
	}
	
	@Override
	public String getScnlTableFileName() {
		return getProject().getScnlTableFileName();
	}
	
	@Override
	public boolean setScnlTableFileName(String scnlTableFileName) {
		if (validateFileName(scnlTableFileName)) {
			try {
				// The file is read before the names are compared, so a read error returns false
				// even when the name is unchanged. The project is updated only when the name
				// differs.
				ScnlTable scnlTable = new ScnlTable(scnlTableFileName);
				ProjectSpec projectSpec = getProject();
				if (!scnlTableFileName.equals(projectSpec.getScnlTableFileName())) {
					projectSpec.setScnlTableFileName(scnlTableFileName);
					projectSpec.setScnlTable(scnlTable);
				}
			} catch (IOException e) {
				Log.error(this, 9, "Problem reading the scnlTable: ", e);
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean validateFileName(String scnlTableFileName) {
		File file = new File(scnlTableFileName);
		// Only existence is checked; the contents are checked when the file is read.
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean setChannelName(ChannelNamesUiAdapter ca) {
		// The pattern is four dot-separated parts: 1 to 2, 1 to 5, 0 to 2 and 1 to 3 characters.
		// The third part may also hold spaces, so "CN.ABC..HHZ", with an empty third part,
		// matches.
		String regexp = "[A-Z0-9]{1,2}\\.[A-Z0-9]{1,5}\\.[A-Z0-9 ]{0,2}\\.[A-Z0-9]{1,3}";
		// Upper-casing first lets lower-case input match, and the upper-cased form is what gets
		// stored.
		String nameToCheck = ca.getChannelName().toUpperCase();
		if (nameToCheck.matches(regexp)) {
			ChannelMapItem cmi = new ChannelMapItem(nameToCheck);
			NmxField selectedField = NmxFieldFactory.load(ca.getChannel());
			getProject().getScnlTable().put(selectedField, cmi);
			return true;
		} else {
			return false;
		}
	}
}
