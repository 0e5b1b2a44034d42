/*
 * Reads the program's configuration file with one SimpleParser and builds two objects from it: a
 * log configuration from the NaqsLog section and a connection configuration from the
 * NetworkInterface section. load reads the log section first and the network section second. Each
 * MulticastGroup address goes through a chain of checks: not blank, four dotted fields, no leading
 * or trailing period, resolvable, multicast, numeric fields, first field 224–229 and not
 * 224.0.0.x. Addresses that fail are logged and dropped rather than stopping the load. The results
 * are kept in two fields and exposed through getters and setters.
 */
package ca.syberia.npToNmxp;

import ca.syberia.util.Log;
import ca.syberia.util.SimpleParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Interpret the configuration files.
 */
public class NpToNmxpConfig
{

	NpToNmxpLogConfig m_logConfig;
	ConnectionConfig m_connectionConfig;

	private final static String MULTICAST_GROUP_LABEL = "MulticastGroup";
	private final static String RETX_REQUEST_LABEL = "RetxRequest";
	private final static String NAQS_LOG_LABEL = "NaqsLog";
	private final static String LOG_PATH_LABEL = "LogPath";
	private final static String LOG_FILE_LABEL = "LogFile";
	private final static String VERBOSITY_LABEL = "Verbosity";

    public NpToNmxpConfig(String fileName, int npPort) throws IOException
    {
		load(fileName, npPort);
    }

    /**
     * createLogConfig must run before createConnectionConfig because each header or label read
     * moves the shared parser forward, so the NaqsLog section is expected to come before
     * NetworkInterface in the file.
     */
    public void load(String fileName, int npPort) throws IOException
    {
		SimpleParser parser = new SimpleParser(fileName);
		this.setLogConfig( createLogConfig(parser));
		this.setConnectionConfig( createConnectionConfig(parser, npPort));
    }

    /**
     * Expects, in order, the NaqsLog header and then LogPath, LogFile and Verbosity entries; the
     * path and verbosity text are passed through unchanged to NpToNmxpLogConfig.
     */
    public NpToNmxpLogConfig createLogConfig(SimpleParser parser) throws IOException
    {
		String logPath;
		String verbose;

		parser.getHeader(NAQS_LOG_LABEL); // move the line past NaqsLog header
		logPath = parser.readString(LOG_PATH_LABEL);
		parser.readString(LOG_FILE_LABEL); // ignored; the log file is always NpToNmxp.log
		verbose = parser.readString(VERBOSITY_LABEL);
		return new NpToNmxpLogConfig("NpToNmxp.log", logPath, verbose);
	}

    public ConnectionConfig createConnectionConfig(SimpleParser parser, int npPort) throws IOException
    {
		parser.getHeader("NetworkInterface"); // a missing header is passed to the caller

		// The NAQS port comes from the file, while npPort comes from the caller; both end up in
		// the returned ConnectionConfig.
		int naqsPort = parser.readInt("Port");

		// SendDelay is read and ignored; a missing or invalid value is tolerated
		try {
			parser.readInt("SendDelay");
		} catch (Exception e) {
		}

		String multicastAddr = null;
		List<String> list = new ArrayList<String>();
    	String label = parser.peekLabel();
		if ( label.equals(MULTICAST_GROUP_LABEL))
		{
			multicastAddr = parser.readString(MULTICAST_GROUP_LABEL);
		}
		else		
		if ( label.equals(RETX_REQUEST_LABEL))
		{
				parser.readString(RETX_REQUEST_LABEL);
				label = parser.peekLabel();
				if ( label.equals(MULTICAST_GROUP_LABEL))
				{
					multicastAddr = parser.readString(MULTICAST_GROUP_LABEL);
				}
		}
		// A group that fails validation is skipped with a warning; loading continues with the next
		// entry.
		if ( multicastAddr != null && isValidMulticaseAddr(multicastAddr) )
			list.add(multicastAddr);
		label = parser.peekLabel();
		// Every further consecutive MulticastGroup entry is read here; reading stops at the first
		// line with a different label.
		while ( label.equals(MULTICAST_GROUP_LABEL))
		{
			multicastAddr = parser.readString(MULTICAST_GROUP_LABEL);
			if ( isValidMulticaseAddr(multicastAddr))
				list.add(multicastAddr);
			label = parser.peekLabel();
		}

		// An empty group list is only a warning; a ConnectionConfig with no groups is still
		// returned.
		if ( list.size() == 0 )
			Log.warning(this, 13, "No multicast groups joined.");

    	return new ConnectionConfig(naqsPort, npPort, list);

    }

	/**
	 * Runs cheap string checks before the InetAddress lookup and the per-field numeric checks; the
	 * first failure logs its own warning code and returns false.
	 */
	private boolean isValidMulticaseAddr( String multicastAddr )
	{
		if ( multicastAddr == null || multicastAddr.trim().equals(""))
		{
			Log.warning(this, 9, "Cannot join blank or null multicast group");
			return false;
		}
		// StringTokenizer skips empty fields, so "224..1.2" gives three tokens and is rejected
		// here; the same tokenizer is later passed, unread, to the per-field check.
		StringTokenizer st = new StringTokenizer(multicastAddr, ".");
		if ( st.countTokens() != 4 )
		{
			Log.warning(this, 2, "Mulitcast address: " + multicastAddr +
									   " must have four fields separated by a period.");
			return false;
		}	
        // ".224.1.2.3" and "224.1.2.3." both tokenize to four fields, so this check is what
        // rejects a leading or trailing period.
        if ( multicastAddr.substring(multicastAddr.length()-1).equals(".")||
        	 multicastAddr.substring(0,1).equals(".") )
		{
			Log.warning(this, 3, "Mulitcast address: " + multicastAddr +
									    " must not end in a period.");
			return false;
		} 
        InetAddress addr = null;
        try {
	        addr = InetAddress.getByName(multicastAddr);
        } catch (UnknownHostException e) {
			Log.warning(this, 10, "Multicast address is unknown host; Error: " + e.getMessage());
			return false;
        }
        if ( addr == null )
        {
			Log.warning(this, 11, "Multicast address: " + multicastAddr +
				                        " is not valid.");
			return false;
        }
        if ( ! addr.isMulticastAddress() )
        {
			Log.warning(this, 12, "Multicast address: " + multicastAddr +
				                        " is not multicast.");
			return false;
        }

		return checkEachFieldInMulticastAddr( multicastAddr, st );
    }

	/**
	 * Returns null, after warning code 4, when the token is not a decimal integer; for example
	 * "22a" in field 2 gives "Multicast Addr: 224.22a.1.1, field 2 must be an integer: 22a".
	 */
	private Integer getMulticastAddrIntValue(String token, String errMsg)
	{
        Integer integer = null;
        try {
            integer = new Integer(token);
        }
        catch ( NumberFormatException nfe ) {}

        if (integer == null)
            Log.warning(this, 4, errMsg + "must be an integer: " + token);
		return integer;
	}

	/**
	 * Walks the fields with i as the 1-based field number, keeping the first field and the
	 * previous field so the 224.0.0.x range can be spotted when field 3 arrives.
	 */
	private boolean checkEachFieldInMulticastAddr( String multicastAddr, StringTokenizer st )
	{
	    int i = 1;
	    int firstToken = 0;
	    int prevVal = -1;
	    while ( st.hasMoreTokens() )
		{
			String token = st.nextToken();
	    	String errMsg = "Multicast Addr: " + multicastAddr + ", field " + i + " ";
	    	Integer integer = getMulticastAddrIntValue(token, errMsg);
	    	if ( integer == null )
	    		return false;
			int val = integer;
			if ( i == 1 )
			{
				if ( ! isValidFirstMulticastToken( val, errMsg )) return false;
				prevVal = val;
				firstToken = val;
				i++;
				continue;
			}
			if ( val < 0 )
			{
	            Log.warning(this, 5, errMsg +
            	        "must not be negative.");
	            return false;
			}
			if ( val > 255 )
			{
	            Log.warning(this, 6, errMsg +
            	        "must be less than 256.");
	            return false;
			}
		    // check for restricted multicast addresses - 224.0.0.0	to 224.0.0.255
			if ( firstToken == 224 && i == 3 && prevVal == 0 && val == 0)
        	{
        		Log.warning(this, 7, 
        		       multicastAddr + " is out of range.  " +
					    "Multicast addresses 224.0.0.0 to 224.0.0.255 are restricted.");
				return false;
        	}
			prevVal = val;
			i++;
		}
		return true;	
	}

	/**
	 * Accepts only first fields from 224 to 229 inclusive.
	 */
	private boolean isValidFirstMulticastToken(int val, String errMsg)
	{
		if ( val < 224 || val > 229 )
		{
	        Log.warning(this, 8, errMsg +  "must be >= 224 and <= 229.");
            return false;
		}

		return true;
	}

    public NpToNmxpLogConfig getLogConfig()
    {
        return m_logConfig;
    }

    public void setLogConfig(NpToNmxpLogConfig config)
    {
        m_logConfig = config;
    }

    public ConnectionConfig getConnectionConfig()
    {
        return m_connectionConfig;
    }

    public void setConnectionConfig(ConnectionConfig config)
    {
        m_connectionConfig = config;
    }

}
