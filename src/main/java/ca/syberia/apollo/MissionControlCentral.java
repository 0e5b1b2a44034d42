/*
 * Adapts MissionControl to the central setup: a fixed communication running mode, an interactive
 * power-up mode, a read-only store, no serial port, and an identity taken from the serial number
 * in a licence read from disk. Startup in body() creates the configuration singletons, installs
 * the file log, opens the store, starts subsystems and then the server. forceShutdown closes the
 * store and the server before ending the process.
 */
package ca.syberia.apollo;

import ca.syberia.apollo.configuration.CentralGeneralResourceOwner;
import ca.syberia.apollo.configuration.CentralStoreResourceOwner;
import ca.syberia.apollo.configuration.DiscoveryResourceOwner;
import ca.syberia.apollo.configuration.PlaybackResourceOwner;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.ui.util.CentralMenuFactory;
import ca.syberia.licence.ActualLicence;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.servlet.ServletApp;
import ca.syberia.util.Log;

import java.io.File;

public class MissionControlCentral extends MissionControl {

	/**
	 * The identity pairs the APOLLO type with the licence serial number, so it relies on the
	 * licence set by initLicence.
	 */
	protected InstrumentId createDataSource() {
		return new InstrumentId(InstrumentId.APOLLO, 
								getSerialNumber());
	} 
	
	public InstrumentId getMetadataSourceFilter () {
		return ((CentralStoreResourceOwner) StoreResourceOwner.
				instance()).getMetadataSourceFilter();
	}
	
	
	public int getSerialNumber() {
		return getLicence().getSerialNumber();
	}

	public Token getRunningMode() {
		return PredefinedTokens.NMX_STATUS_RUNNING_MODE_COMMUNICATION;
	}

	// the central always runs in communication mode
	public void setRunningMode(Token runningMode) {
	}

	public void initLicence()
	{
		// A new licence is set before reading, so if the file is missing or unreadable the
		// exception is ignored and the unread licence stays in place.
		setLicence(new ActualLicence());
		try {
			getLicence().readFile("apollo.lic");
		}
		catch (Exception e) {
			// do nothing 
		}
	}
	
	protected  Token getPowerUpMode()
	{
		return PredefinedTokens.NMX_ALERT_POWERUP_MODE_INTERACTIVE;
	}
	
	
	protected void body() {
		// The configuration singletons are created before the log and store are opened. The server
		// starts even when the store is invalid; only the subsystems are skipped.
		createRelatedObjs();
		installFileLog ("MissionControlCentral");	
		openStore();
		if (validStore()) {
			startSubSystems();
		}
		startServer();
	}

	public String getInitialPage()
	{
		return "/pages/central/status.page";
	}
	
	protected int getModel()
	{
		return 12;
	}
	
	public void rebuildStore() {
		try {
			if(Log.isInfo()){
		    	Log.info(this,67,
				    	"Rebuilding the store ...");
		    }
			 deleteAndReopenStore();
		}
		catch (Exception e) {
			// The failure is only logged and nothing is rethrown, so the finished message below is
			// logged either way.
			if(Log.isError()){
		    	Log.error(this,65,
				    	"Error rebuilding Store",e);
		    }
		}
		if(Log.isInfo()){
			Log.info(this,68,
				"Finished rebuilding the store.");
		}
	}		
	
	protected String getNewStoreFileId() {
		CentralStoreResourceOwner storecfg = (CentralStoreResourceOwner) StoreResourceOwner.
				instance();	
		String fileId = storecfg.getStoreFileId();
		
		// An empty configured id falls back to the id MissionControl would choose; any other value
		// is used as it is.
		if (fileId.length() == 0) {
			return super.getNewStoreFileId();
		}
		else {
			return fileId;
		}
	}	
	
	/**
	 * Creates the resource owners and menu factory used by the central.
	 * The discovery resource owner is only created if the licence enables it.
	 */
	protected void createRelatedObjs()
	{
		CentralGeneralResourceOwner.createInstance();
		CentralStoreResourceOwner.createInstance();
		PlaybackResourceOwner.createInstance();
	
		if (getLicence().isFeatureEnabled("http://nmx.ca/05/features/discovery")) {
			DiscoveryResourceOwner.createInstance();
		}
		CentralMenuFactory.createInstance(); 
		
	}
	
	/**
	 * Returns the directory to use for opening the main log. 
	 * 
	 * @return			the relative "logs" directory
	 */
	protected File getInitLogDirectory ()
	{
		return new File ("logs");
	}
	
	public boolean hasSerialPort()
	{
		return false;
	}

	public boolean isStoreReadOnly() {
		return true;
	}	

	/**
	 * The Exit page's shutdown: closes the store and the web server and ends the program.
	 */
	public void forceShutdown() {
		closeStore();
		try {
			ServletApp.stopServer("/");
		} catch (InterruptedException e) {
			// ending anyway
		}
		System.exit(0);
	}
}
