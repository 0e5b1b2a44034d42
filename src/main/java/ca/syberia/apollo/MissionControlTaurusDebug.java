/*
 * Variant of the Taurus control for debugging. It uses debug store and networking objects and lets
 * a nonzero serial number override the licence. It never times out the UI and exits the process
 * instead of powering down. It also supplies defaults when startup info or the running mode is
 * missing. The ARM address passed to the constructor is normalized once, and the default port is
 * parsed from it.
 */
package ca.syberia.apollo;

import ca.syberia.apollo.configuration.DebugTaurusStoreResourceOwner;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.Log;

import java.io.File;

public class MissionControlTaurusDebug extends MissionControlTaurus {	
	private String m_armUri;
	private int m_serialNumber;
	private String m_port;
	
	public MissionControlTaurusDebug (String armUri, int serialNumber) {
		setArmUri(armUri);
		m_serialNumber = serialNumber;
	}
	
	protected void createStoreResourceOwner () {
		DebugTaurusStoreResourceOwner.createInstance();
	}

   protected void createNetworkingStatusObject () {
   	NetworkingStatusDebug.createInstance();
   }
	   
	protected InstrumentId createDataSource() {
		return new InstrumentId(InstrumentId.TAURUS, 
								getSerialNumber());
	}
	
	/**
	 * Zero means no override and falls back to the inherited serial number. Any other value is
	 * returned, and a warning is logged on every call.
	 */
	public int getSerialNumber() {
		if (m_serialNumber==0) {
			return super.getSerialNumber();
		}
		else {
			if (Log.isWarning()) {
				Log.warning(this, 90,
						"Using debug serial number: " + m_serialNumber);
			}
			return m_serialNumber;
		}
	}
	

   public void timeoutUI() {
   	// do not go away...
   }

	public synchronized void exitUI() {
		exitUINoPowerDown();
	}   

	public String getTaurusArmUrl() {
		return m_armUri;
	}
	
	protected void powerDown() {
		System.exit(0);
	}
	
	protected StartupInfo getAndProcessStartupInfo () {
		StartupInfo info = super.getAndProcessStartupInfo();
		if (info == null) {
			info = new StartupInfo(false);
		}
		return info;
	}
	
	public Token getRunningMode() {
		// A read-only store forces communication mode. Otherwise the inherited mode is used,
		// defaulting to communication when none is set.
		if (isStoreReadOnly()) {  
			return PredefinedTokens.NMX_STATUS_RUNNING_MODE_COMMUNICATION;
		}
		else {
			Token answer = super.getRunningMode();
			if (answer == null) {
				answer = PredefinedTokens.NMX_STATUS_RUNNING_MODE_COMMUNICATION;
			}
			return answer;
		}
	}
	
	private void setArmUri(String armUri) {
		m_armUri = armUri;
		if (!m_armUri.startsWith("http://")) {
			m_armUri = "http://" + armUri;
		}
		if (m_armUri.charAt(m_armUri.length()-1)!='/') {
			m_armUri = m_armUri + '/';
		}		
	}

	public String getInitialPage()
	{
		return "/pages/taurus/status.page";
	}
	
	protected File getInitLogDirectory ()
	{
		return new File (".");
	}
	
   protected void  startKonqueror()
   {
      if(Log.isVerbose()){
         Log.verbose(this,48,"Starting konqueror...");
      }
   }

	public void  killKonqueror()
	{
		if(Log.isVerbose()){
			Log.verbose(this,45,"Stopping Konqueror...");
		}
	}

	public String getDefaultPort()
	{
		if (m_port == null) {
			String uri = getArmUri();
			
			if (uri.startsWith("http://")) {
				uri = uri.substring(7);
			}
			
			int indexPort = uri.indexOf(":");
		
			if (indexPort != -1) {
				int indexSlash = uri.lastIndexOf("/");
			
				if (indexSlash < indexPort) {
					indexSlash = uri.length();
				}
				
				m_port = uri.substring(indexPort + 1, indexSlash);
				
				Log.debug(this, 45, "Using default port of: " + m_port);
			}	
		}
		
		return m_port;
	}
	
}
