/*
 * Reports the state of the network link. It reads the first line of a status file under /proc,
 * trims it, and looks it up among four fixed NetworkStatus values keyed by their status URI. A
 * missing or unreadable file, or unrecognized content, gives UNKNOWN and an error log entry.
 * Access goes through a static singleton that createInstance must set before instance() returns
 * anything but null, and subclasses replace it through the protected field. The file is reread on
 * every call.
 */
package ca.syberia.apollo;

import ca.syberia.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the status of the network interface.
 */

public class NetworkingStatus {

	private static final String UNKNOWN_URI = "http://nmx.ca/05/networkStatus/unknown";
	private static final String DISABLED_URI = "http://nmx.ca/05/networkStatus/disabled";
	private static final String NO_LINK_URI = "http://nmx.ca/05/networkStatus/nolink";
	private static final String LINK_ESTABLISHED_URI = "http://nmx.ca/05/networkStatus/linkEstablished";

	// file containing the networking interface status
	private static final String FILE_NAME = "/proc/sys/nmx/eth_state";
	

	/**
	 * Stores the network status and related info
	 */
	public static class NetworkStatus {
				
		private String m_Status;
		private String m_SeverityUri;
		
		public NetworkStatus (String theStatusUri, String severityUri) {
			m_Status = theStatusUri;
			m_SeverityUri = severityUri;
		}
		
		/**
		 * @return The uri of the severity associated with the network modifier
		 */
		public String getSeverityUri () {
			return m_SeverityUri;
		}
		
        /**
         * Equality and the hash code use only the status URI, so the severity never affects
         * comparisons or lookups.
         */
        public boolean equals(Object otherGuy)
        {
           if (otherGuy instanceof NetworkStatus)
              return m_Status.equals(((NetworkStatus) otherGuy).m_Status);
           return false;   
        }

        public int hashCode()
        {
           return m_Status.hashCode();
        }		
	}

	/**
	 * Each status carries a severity: an established link and a disabled interface are ok, no link
	 * is an error, and unknown is a warning.
	 */
	public static final NetworkStatus LINK_ESTABLISHED = new NetworkStatus (LINK_ESTABLISHED_URI, "http://nmx.ca/05/terms/severity/ok");
	public static final NetworkStatus NO_LINK = new NetworkStatus (NO_LINK_URI, "http://nmx.ca/05/terms/severity/error");
	public static final NetworkStatus DISABLED = new NetworkStatus (DISABLED_URI, "http://nmx.ca/05/terms/severity/ok");
	public static final NetworkStatus UNKNOWN = new NetworkStatus (UNKNOWN_URI, "http://nmx.ca/05/terms/severity/warning");	

    private HashMap m_statusMap = null;

    protected static NetworkingStatus m_instance;
    
    public static void createInstance()
    {
    	m_instance = new NetworkingStatus();
    }
  
    
    public static NetworkingStatus instance()
    {
    	return m_instance;
    }    
    
    
    protected NetworkingStatus() {
        // The keys are the status URI strings, so the trimmed first line of the file must match
        // one of them exactly.
        m_statusMap = new HashMap(); 
        m_statusMap.put (LINK_ESTABLISHED_URI, LINK_ESTABLISHED);        
        m_statusMap.put (NO_LINK_URI, NO_LINK);        
        m_statusMap.put (DISABLED_URI, DISABLED);
        m_statusMap.put (UNKNOWN_URI, UNKNOWN);   
	}
    
    public NetworkStatus getNetworkingStatus() {
    	FileReader reader = null;
    	
    	BufferedReader bufReader = null;
    	
    	NetworkStatus answer = UNKNOWN;
    	
    	try {
    		    		
    		reader = new FileReader(FILE_NAME);
    		
    		bufReader = new BufferedReader(reader);
    		    		
    		String line = bufReader.readLine();
    		// An empty file gives a null line, which becomes an empty string and so falls through
    		// to UNKNOWN.
    		String text = (line == null) ? "" : line.trim();

    		answer = (NetworkStatus)m_statusMap.get(text);
    		
    		if (answer==null) {
    			answer = UNKNOWN;
    			Log.error(this, 4, "Can not recognize contents of network status file " + text);
    		}    		
         } catch (FileNotFoundException fnf) {
         	Log.error(this, 2, "Can not find network status file " + FILE_NAME, fnf);
         } catch (IOException io) {
         	Log.error(this, 3, "Can not read from network status file " + FILE_NAME, io);
         } finally {
         	// Closing the reader is attempted on every path. A failure to close is only logged,
         	// and the answer is still returned.
         	if (reader != null) {
         		try {
         			reader.close();
         		} catch (Exception e) {
             		Log.error(this, 1, "Could not close network status file " + FILE_NAME, e);
         		}
         	}
         }
         return answer;
    }
}
