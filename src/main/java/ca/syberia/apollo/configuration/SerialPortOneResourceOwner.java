/*
 * Keeps the settings of serial port 1 as configuration resources, checks proposed changes to them,
 * and on commit writes the settings of the chosen mode to a key=value file. addResources creates
 * every resource and display group, then the add* helpers give each one its label, comment, valid
 * values and default and register it, and createModeMaps indexes the speed and IP resources by
 * mode name. verify runs the PPP and SLIP checks on proposed values and clears several proposals
 * if one fails, while commit calls the base commit and then rebuilds the file from current values.
 * A single instance is held statically, created once through createInstance and read through
 * instance().
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.IpAddressResource;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidValuesList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * SerialPortOneResourceOwner handles the serial port 1 settings (mode, speed,
 * SLIP and PPP parameters) and writes them to the serial port configuration file.
 */
public class SerialPortOneResourceOwner extends ApolloResourceOwner 
	implements SerialPortResourceOwner {
	
    /**
     * Connection type values offered for PPP; the PPP check requires both IPs whenever the type is
     * either of these.
     */
    private static final String DIAL_IN = "dial-in";
    private static final String DIRECT = "direct";

	//	Defaults
	private static final String DEFAULT_SPEED		= "9600";
	
	/**
	 * Label shared by the owner and its top display group.
	 */
	private static final String SERIAL_PORT_ONE_LABEL = "Serial Port 1";
	
	/**
	 * Path written on every commit; it is reached only through getFileName, so a subclass can
	 * supply another path.
	 */
	private static final String FILENAME = "/etc/serial_1.conf";

    /**
     * Created lazily by getDisplayGroup so that repeated calls return the same object.
     */
    private Resource m_sp1DisplayGroup = null;
	
	/**
	 * Copied from getFileName in addResources and null until then.
	 */
	protected String				m_fileName;
	
	//	Resources
    private Resource             m_displayGroup;
    /**
     * Child groups under the port's group that hold each mode's settings in the display tree.
     */
    protected Resource           m_rawDisplayGroup;
    protected Resource           m_pppDisplayGroup;
    protected Resource           m_slipDisplayGroup;
    
	/**
	 * All resource fields below stay null until addResources runs, so the getters, verify and
	 * commit rely on it having been called first.
	 */
	protected Resource             	m_mode;
	protected Resource             	m_rawSpeed;	
	protected Resource             	m_pppSpeed;	
	protected Resource             	m_slipSpeed;
	protected Resource				m_slipProtocol;
	protected IpAddressResource		m_slipLocalIp;
	protected IpAddressResource		m_slipRemoteIp;
	protected Resource				m_pppConnectionType;
	protected Resource 				m_pppModemInit1;
	protected IpAddressResource		m_pppLocalIp;
	protected IpAddressResource		m_pppRemoteIp;
	protected Resource 				m_pppModemInit2;
	protected BooleanResource 		m_pppAuthentication;

	/**
	 * Mode names serve both as the valid values of m_mode and as keys of the mode maps; the file
	 * writer lower-cases them, e.g. PPP is written as ppp.
	 */
	public static final String MODE_RAW = "RAW";
	public static final String MODE_SLIP = "SLIP";
	public static final String MODE_PPP = "PPP";
	
	protected static final String DEFAULT_MODE		= MODE_RAW;
	/**
	 * Empty default IP; the population checks treat an empty value as not set.
	 */
	protected static final String DEFAULT_IP		= "";
    
    /**
     * Map a mode name to that mode's speed or IP resource; the IP maps have no RAW entry, so
     * lookups for RAW return null and the writer leaves out the IP lines.
     */
    protected HashMap m_speedMap;
	protected HashMap m_localIPMap;
	protected HashMap m_remoteIPMap;
    
    /**
     * Sole instance, null until createInstance succeeds.
     */
    private static SerialPortOneResourceOwner m_instance;
	/**
	 * Factory method for creating SerialPortOneResourceOwner objects.  Attempts to create an illegal new
	 * instance are trapped as severe errors.
	 */
	public static void createInstance() {
		// A second call logs and throws IllegalStateException, so the first instance is never
		// replaced.
		if ( instance() == null ) {
			m_instance = new SerialPortOneResourceOwner();
		} else {
			Log.error("SerialPortOneResourceOwner", 1, "Can not create a second instance of SerialPortOneResourceOwner");
			throw new IllegalStateException("Can not create a second instance of SerialPortOneResourceOwner");
		}
	}
	/**
	 * Factory method for accessing a SerialPortOneResourceOwner.  A single instance of the
	 * object must be explicitly created before any attempts to access the object are made.
	 */
	public static SerialPortOneResourceOwner instance() {
		return( m_instance );
	}
	
	/**
	 * Protected so that only createInstance or a subclass builds one; the root resource URI and
	 * the label go to the base owner.
	 */
	protected SerialPortOneResourceOwner() {
	    super( new Resource( "/serialPort1" ), SERIAL_PORT_ONE_LABEL );
	}
	
    /**
     * Used both by addResources and by addDisplayGroup; the lazy creation makes both work on the
     * same group object.
     */
    protected Resource getDisplayGroup(){
        if (m_sp1DisplayGroup == null) {
            m_sp1DisplayGroup = new Resource(
                    "/display/default/serialPort1DisplayGroup", SERIAL_PORT_ONE_LABEL);
        }
        return m_sp1DisplayGroup;
    }

	/**
	 * Returns null; the port's group is attached under the communications group by addDisplayGroup
	 * instead.
	 */
	protected Resource getOwnerRootDisplayGroup() {
		return null;
	}
	
    /**
     * Inserted into valid-value list URIs, e.g. "/serialPort" + "1" + "/modes" gives
     * /serialPort1/modes.
     */
    protected String getUniqueId() {
        return "1";
    }
	
	protected String getRawDisplayGroupUri() {
		return "/display/default/serialPort1DisplayGroup/raw";
	}
	
	protected  String getpppDisplayGroupUri() {
		return "/display/default/serialPort1DisplayGroup/ppp";
	}
	
	protected  String getSlipDisplayGroupUri() {
		return "/display/default/serialPort1DisplayGroup/slip";
	}
	protected String getModeUri() {
		return "/serialPort1/mode";
	}
    
	protected String getRawSpeedUri() {
		return "/serialPort1/mode/raw/speed";
	}
	
	protected String getpppSpeedUri() {
		return "/serialPort1/mode/ppp/speed";
	}
	
	private String getpppConnectionUri(){
	    return "/serialPort1/mode/ppp/connectionType";
	}
	
	private String getpppModemInit1Uri() {
		return "/serialPort1/mode/ppp/modemInit1";
	}

    private String getpppModemInit2Uri() {
        return "/serialPort1/mode/ppp/modemInit2";
    }
	
    private String getpppAuthenticationUri() {
        return "/serialPort1/mode/ppp/authentication";
    }
	private String getLocalIpURI() {
		return "/serialPort1/mode/ppp/localIP";
	}
	
	private String getpppRemoteIpUri() {
		return "/serialPort1/mode/ppp/remoteIP";
	}
	
	protected String getSlipProtocolUri() {
		return "/serialPort1/mode/slip/protocol";
	}
	protected String getSlipSpeedUri() {
		return "/serialPort1/mode/slip/speed";
	}
	
	protected String getSlipLocalIPUri(){
		return "/serialPort1/mode/slip/localip";
	}
	
	protected String getSlipRemoteIPUri(){
		return "/serialPort1/mode/slip/remoteip";
	}
	protected String getFileName() {
		return FILENAME;
	}
  
	/**
	 * Hangs this port's group under the communications owner's group, so
	 * CommunicationsResourceOwner must already have an instance when this runs.
	 */
	private void addDisplayGroup() {
	    
	    addChildDisplayGroup(CommunicationsResourceOwner.instance().getDisplayGroup(),
	            getDisplayGroup());
	    
	}
	
	/**
	 * Offers the three mode names as choices and starts the mode at RAW before registering it.
	 */
	private void addMode() {
		m_mode.setLabel( "Mode" );
		m_mode.setComment( "The Serial Port Mode" );
		ValidValuesList modes = new ValidValuesList( "/serialPort" + getUniqueId() + "/modes" );
		modes.addValue( MODE_RAW );
		modes.addValue( MODE_SLIP );
		modes.addValue( MODE_PPP );
		m_mode.addValidValues( modes );
		// A rejected default is logged rather than rethrown, and the mode resource is still
		// registered.
		try {
			m_mode.setValueIfValid( DEFAULT_MODE );
		} catch ( ValidationException e ) {
			Log.error( this, 2, "Default value for serial port mode is not valid: " + DEFAULT_MODE );
		}
		addConfigurableResource( m_mode );
	}
	
	/**
	 * Registers the SLIP speed, the protocol (SLIP or CSLIP, default SLIP) and both SLIP IPs in
	 * the SLIP display group.
	 */
	private void addSlip() {
		addSpeedResource(m_slipSpeed, MODE_SLIP, m_slipDisplayGroup);
		ValidValuesList protocols = new ValidValuesList( "/serialPort" + getUniqueId() + "/slip/protocols" );
		protocols.addValue( "SLIP" );
		protocols.addValue( "CSLIP" );
		try {
		    addConfigurableResource(m_slipProtocol, "Protocol",
	                "SLIP or Compressed Slip for lower bandwidth utilization", "SLIP",
	                protocols, null, m_slipDisplayGroup);
		} catch ( ValidationException e ) {
			Log.error( this, 2, "Default value for slip protocol is not valid: " + DEFAULT_MODE );		
		}
		// Both IP resources share one try block, so if the empty default is rejected for the local
		// IP, the remote IP setup and the registration of both are skipped.
		try {
		    m_slipLocalIp.setLabel("Local IP");
		    m_slipLocalIp.setComment("The SLIP Local IP in format x.x.x.x");
			m_slipLocalIp.setValueIfValid(DEFAULT_IP);
			m_slipRemoteIp.setLabel("Remote IP");
			m_slipRemoteIp.setComment("The SLIP Remote IP in format x.x.x.x");
			m_slipRemoteIp.setValueIfValid(DEFAULT_IP);
			addConfigurableResource(m_slipLocalIp, m_slipDisplayGroup);
			addConfigurableResource(m_slipRemoteIp, m_slipDisplayGroup);
		} catch ( ValidationException e ) {
			Log.error( this, 9, "Default IP for SLIP is not valid", e );
		}
		
		
	}
	
	private void addRaw() {
		addSpeedResource(m_rawSpeed, MODE_RAW, m_rawDisplayGroup);
	}

	/**
	 * Builds a per-mode speed list and registers the given speed resource with default 9600 in the
	 * given group; each of the three modes calls it, so each keeps its own speed.
	 */
	private void addSpeedResource(Resource speedResource, String mode,
                                  Resource displayGroup) {
		// e.g. mode SLIP on port 1 gives /serialPort1/SLIP/speeds.
		String validValsUri = "/serialPort" + getUniqueId() + "/" + mode + "/speeds";
		ValidValuesList speeds = new ValidValuesList( validValsUri );
		addSpeeds(speeds, DEFAULT_SPEED);
		speedResource.addValidValues( speeds );
		try {
			addConfigurableResource(speedResource, "Speed", 
			        "The speed for " + mode + " mode",
			        DEFAULT_SPEED, speeds, "http://nmx.ca/05/units/bps", displayGroup);
		} catch ( ValidationException e ) {
			Log.error(this, 2, "Default value for " + mode + 
					" speed is not valid: " + DEFAULT_MODE);
		}
	}

	/**
	 * The default is added first, followed by four fixed rates, giving five choices from 9600 up
	 * to 57600.
	 */
	private void addSpeeds(ValidValuesList speedVals, String defaultSpeed) {
		speedVals.addValue( defaultSpeed );				
		speedVals.addValue( "14400" );
		speedVals.addValue( "19200" );
		speedVals.addValue( "38400" );
		speedVals.addValue( "57600" );
	}

	/**
	 * Sets up the PPP speed, IPs, connection type, modem strings and authentication, then
	 * registers the six non-speed resources in the PPP group.
	 */
	private void addPPP() {
			addSpeedResource(m_pppSpeed, MODE_PPP, m_pppDisplayGroup);
			// A rejected IP default is logged and setup continues; unlike addSlip, the
			// registration below runs either way.
			try {
		        m_pppLocalIp.setLabel("Local IP");
		        m_pppLocalIp.setComment("Local IP in format: x.x.x.x Required for direct or " +
		        		"dial-in");
		        m_pppLocalIp.setValueIfValid(DEFAULT_IP);
		        m_pppRemoteIp.setLabel("Remote IP");
		        m_pppRemoteIp.setComment("The PPP remote IP in format x.x.x.x " +
		        		" Required for direct or dial-in");
		        m_pppRemoteIp.setValueIfValid(DEFAULT_IP);
		        
		    } catch (ValidationException e) {
		        Log.error(this, 9, "Default IP for ppp is not valid", e);
		    }
				    // The connection type starts as direct and authentication as true; the two
				    // modem strings get no default value.
				    try {
				        ValidValuesList connectionTypes = new ValidValuesList(
				                "/serialPort" + getUniqueId() + "/ppp/connectionTypes");
				        connectionTypes.addValue(DIRECT);
				        connectionTypes.addValue(DIAL_IN);
				        m_pppConnectionType.addValidValues(connectionTypes);

				        m_pppConnectionType.setValueIfValid(DIRECT);
				        m_pppConnectionType.setComment("The connection type.\n  Direct=direct" +
				        		" connection to unit\n dial-in=unit accepts PPP requests" +
				        		" from clients\n dial-out=unit dials out to a PPP" +
				        		" server.");
				        m_pppConnectionType.setLabel("Connection Type");

				        m_pppModemInit1.setComment("Modem initialization string");
				        m_pppModemInit1.setLabel("Modem init string");

				        m_pppModemInit2.setComment("Additional modem initialization string");
				        m_pppModemInit2.setLabel("Extra modem init string");

				        m_pppAuthentication.setComment("Indicates if authenticaion is required" +
				                " from the PPP client");
				        m_pppAuthentication.setLabel("Authentication");
				        m_pppAuthentication.setTrue();

				    } catch (ValidationException e) {
				        Log.error(this, 22, "Default connection type for ppp is not valid", e);
				    }
		    // These registrations sit outside both try blocks, so they run even when a default
		    // above was rejected.
		    addConfigurableResource(m_pppLocalIp, m_pppDisplayGroup);
	        addConfigurableResource(m_pppRemoteIp, m_pppDisplayGroup);
            addConfigurableResource(m_pppConnectionType, m_pppDisplayGroup);
            addConfigurableResource( m_pppModemInit1, m_pppDisplayGroup);
            addConfigurableResource( m_pppModemInit2, m_pppDisplayGroup);
            addConfigurableResource(m_pppAuthentication, m_pppDisplayGroup);
	}
	/**
	 * Must run after the resource fields are created, because the maps hold those objects and
	 * their values are read from them at commit time.
	 */
	private void createModeMaps() {	        
	        m_speedMap = new HashMap();
			m_localIPMap = new HashMap();
			m_remoteIPMap = new HashMap();

			m_speedMap.put(MODE_PPP, m_pppSpeed);
			m_speedMap.put(MODE_SLIP, m_slipSpeed);
			m_speedMap.put(MODE_RAW, m_rawSpeed);
			
			m_localIPMap.put(MODE_PPP, m_pppLocalIp);
			m_localIPMap.put(MODE_SLIP, m_slipLocalIp);

			m_remoteIPMap.put(MODE_PPP, m_pppRemoteIp);
			m_remoteIPMap.put(MODE_SLIP, m_slipRemoteIp);
	}

	/**
	 * The base checks run first; this owner's own checks run only when getMyResources returns at
	 * least one subject for the bundle.
	 */
	protected void verify ( TurtleTriplesBundle rdf, List messages ) throws ValidationException {	
		super.verify( rdf, messages );
	    try {
            if (getMyResources(rdf).getSubjects().size() != 0) {
                doVerify(messages);
            }
		} catch ( ValidationException e ) {
		    // something invalid,unset all proposed values
		    m_pppConnectionType.clearProposed();
		    // Clears the proposals for connection type, the four IPs and the mode, then rethrows
		    // so the caller still sees the failure.
		    m_pppLocalIp.clearProposed();
		    m_pppRemoteIp.clearProposed();
		    m_slipRemoteIp.clearProposed();
		    m_slipLocalIp.clearProposed();	
            m_mode.clearProposed();
            
			throw e;
		}
	}
    /**
     * Checks run in this order: IP format, then PPP, then SLIP population; the first failure
     * throws, and the restart notice is added only when every check passes.
     */
    protected void doVerify(List messages) 
            throws ValidationException {
        validateProposedIPs();
        validatePPPIpPopulation(messages);
        validateSLIPIpPouplation();
        
        ConfigResponse infoMessage = new ConfigResponse(ConfigResponse.INFO, ConfigResponse.VERIFY,
                        getOwnerLabel(), "Serial port settings take effect after a\n" +
                        "commit followed by system restart.");
        messages.add(infoMessage);
    }
    
    /**
     * Only proposed IPs are format-checked; a stored IP that is not being changed is not validated
     * again here.
     */
    private void validateProposedIPs() 
            throws ValidationException{
        if ( m_pppLocalIp.getProposed() != null) {
            m_pppLocalIp.validate();
        }
        if ( m_pppRemoteIp.getProposed() != null) {
            m_pppRemoteIp.validate();
        }
        if ( m_slipLocalIp.getProposed() != null ) {
            m_slipLocalIp.validate();
        }
        if ( m_slipRemoteIp.getProposed() != null ) {
            m_slipRemoteIp.validate();
        }
    }
    /**
     * Each value is taken in its proposed form if present, else its current one, so a change of
     * mode alone is still checked against the stored IPs.
     */
    private void validatePPPIpPopulation(List messages) 
            throws ValidationException{
        boolean usingPPP = m_mode.getProposedOrCurrentValue().equals(MODE_PPP); 
        if (usingPPP) {
            // if parameters have been set, we should use them
            // otherwise use the current values.
            String pppLocalIpValue = m_pppLocalIp.getProposedOrCurrentValue();
            String pppRemoteIpValue = m_pppRemoteIp.getProposedOrCurrentValue();

            boolean pppLocalPopulated = (pppLocalIpValue != null &&
                    pppLocalIpValue.length() != 0);
            boolean pppRemotePopulated = (pppRemoteIpValue != null && 
                    pppRemoteIpValue.length() != 0);
            StringBuffer errorResponse = new StringBuffer();
            // The connection type, like the mode, is read as its proposed value or else its
            // current value.
            boolean usingDialIn = m_pppConnectionType.getProposedOrCurrentValue().equals(
                    DIAL_IN);
            boolean usingDialOut = m_pppConnectionType.getProposedOrCurrentValue().equals(
                    DIRECT);
            // For direct or dial-in, both IPs must be non-null and non-empty; e.g. with both
            // empty, the two lines are joined into one error text and thrown.
            if (usingDialIn || usingDialOut ) {
                if (! pppLocalPopulated) {
                    errorResponse.append("\nPPP local IP required for direct and dial in");
                }
                if (! pppRemotePopulated) {
                    errorResponse.append("\nPPP Remote IP required for direct and dial in");
                }
                if ( errorResponse.length() != 0) {
                    ConfigResponse errorMessage = new ConfigResponse(ConfigResponse.ERROR,
                                  ConfigResponse.VERIFY, getOwnerLabel(), errorResponse.toString());
                    throw new ValidationException(errorMessage.toString());
                }
            } else if (pppLocalIpValue != null && pppLocalIpValue.length() != 0 ||
                        pppRemoteIpValue != null && pppRemoteIpValue.length() != 0) {
                    // neither direct nor dial-in but we have ip's let's warn
                    ConfigResponse warningMessage = new ConfigResponse(ConfigResponse.WARNING,
                              ConfigResponse.VERIFY, getOwnerLabel(),
                        "Local and remote IP are ignored for dial out mode ");
                    // For any other connection type, a populated IP only adds a warning to
                    // messages; nothing is thrown.
                    messages.add(warningMessage);
                }

        }
    }

    /**
     * In SLIP mode both IPs are required whatever else is set; a missing one throws, and the
     * message lists both when both are empty.
     */
    private void validateSLIPIpPouplation() 
            throws ValidationException{
        boolean usingSLIP = m_mode.getProposedOrCurrentValue().equals(MODE_SLIP); 
        if (usingSLIP) {
            // if parameters have been set, we should use them
            // otherwise use the current values.
            String slipLocalIpValue = m_slipLocalIp.getProposedOrCurrentValue();
            String slipRemoteIpValue = m_slipRemoteIp.getProposedOrCurrentValue();

            boolean slipLocalPopulated = (slipLocalIpValue != null &&
                    slipLocalIpValue.length() != 0);
            boolean slipRemotePopulated = (slipRemoteIpValue != null && 
                    slipRemoteIpValue.length() != 0);
            
            StringBuffer messages = new StringBuffer();
            if (! slipLocalPopulated) {
                messages.append("\nSLIP local IP required for SLIP mode.");
            }
            if (! slipRemotePopulated) {
                messages.append("\nSLIP remote IP required for SLIP mode.");
            }
            if ( messages.length() != 0) {
                ConfigResponse errorMessage = new ConfigResponse(ConfigResponse.ERROR,
                        ConfigResponse.VERIFY, getOwnerLabel(), messages.toString());
                throw new ValidationException(errorMessage.toString());
            }
        }
    }
    
    /**
     * If the string has enclosing quotes leave them. 
     * Otherwise add them on. 
     */
    
    protected String wrapModemStringInQuotes(String modemString) {
        // Null or blank input is returned unchanged.
        String answer = modemString;
        if (modemString != null && modemString.trim().length() > 0) {
            // Each end is checked on its own, e.g. ATZ becomes "ATZ", and "ATZ becomes "ATZ" with
            // only the closing quote added.
            if (modemString.charAt(0) != '"') {
                answer = "\"" + answer;
            }
            if (modemString.charAt(modemString.length() - 1) != '"') {
                answer = answer + "\"";
            }
        }
        return answer;
    }
	/**    
     * Commits the values currently proposed by this ConfigurationResourceOwner.  
     * When overriding this method, subclasses must still call super.commit( messages ).
     *
     * @param messages The list of messages to add any messages to.
     *
     * @throws CommitException if the proposed values can not be committed.
     */
    protected void commit( List messages ) throws CommitException {
        // Base resources are committed first, so the file is built from the newly committed
        // values; a CommitException from super skips the write.
        super.commit( messages );       // commit the base class resources
        writeSerialPortConfigurationToConfigFile();
   	}
    /**
     * Creates every resource before any add* helper runs, since those helpers and createModeMaps
     * read the fields.
     */
    protected void addResources () {
		
		m_displayGroup = getDisplayGroup();
        m_rawDisplayGroup = new Resource(getRawDisplayGroupUri());
        m_pppDisplayGroup = new Resource(getpppDisplayGroupUri());
		m_slipDisplayGroup = new Resource(getSlipDisplayGroupUri());
		m_mode = new Resource(getModeUri());
		m_rawSpeed = new Resource(getRawSpeedUri());
		m_pppSpeed = new Resource(getpppSpeedUri());
		m_pppConnectionType = new Resource(getpppConnectionUri());
		m_pppModemInit1 = new Resource(getpppModemInit1Uri());
		m_pppModemInit2 = new Resource(getpppModemInit2Uri());
		m_pppAuthentication = new BooleanResource(getpppAuthenticationUri());
		m_pppLocalIp = new IpAddressResource(getLocalIpURI());
		m_pppRemoteIp = new IpAddressResource(getpppRemoteIpUri());
		m_slipSpeed = new Resource(getSlipSpeedUri());
		m_slipProtocol = new Resource(getSlipProtocolUri());
		m_slipLocalIp = new IpAddressResource(getSlipLocalIPUri());
		m_slipRemoteIp = new IpAddressResource(getSlipRemoteIPUri());
		m_fileName = getFileName();
		
	   	// The three mode groups become children of the port's group, and addDisplayGroup then
	   	// attaches that group under the communications group.
	   	m_slipDisplayGroup.setLabel("SLIP");
		addChildDisplayGroup(m_displayGroup, m_slipDisplayGroup);
		m_rawDisplayGroup.setLabel("Raw");
		addChildDisplayGroup(m_displayGroup, m_rawDisplayGroup);
		m_pppDisplayGroup.setLabel("PPP");
		addChildDisplayGroup(m_displayGroup, m_pppDisplayGroup);
		
		addDisplayGroup();
		addMode();
        addSlip();
        addRaw();
        addPPP();
        // Runs last so that the maps hold the resources created above.
        createModeMaps();
	} 
	
	/**
	 * Returns the committed mode, not a proposed one.
	 */
	public String getMode() {
		return m_mode.getValue();
	}

	/**
	 * The value check is done by applyResourceValueIfValid, which may throw ValidationException
	 * for a rejected mode.
	 */
	public void setMode(String mode) throws ValidationException {
	    applyResourceValueIfValid(m_mode, mode);
	}

	public String getSlipLocalIP() {
			return m_slipLocalIp.getValue();	
	}
	
	public String getSlipRemoteIP() {
				return m_slipRemoteIp.getValue();	
		}

	public void setSlipLocalIP(String ipAddress) throws ValidationException {
	    applyResourceValueIfValid(m_slipLocalIp, ipAddress);
	}
	
	public void setSlipRemoteIP(String ipAddress) throws ValidationException {
	    applyResourceValueIfValid(m_slipRemoteIp, ipAddress);
	}
	
	public String getSlipSpeed() {
		return m_slipSpeed.getValue();
	}
	
	public String getPPPLocalIP() {
		return m_pppLocalIp.getValue();
	}

	public String getPPPSpeed() {
		return m_pppSpeed.getValue();
	}

	
	/**
	 * @inheritDoc
	 */
	public int getSpeed() {
	    // Looks up the speed resource of the current mode and parses its value, e.g. mode SLIP
	    // with a SLIP speed of 19200 returns 19200.
	    Resource currentSpeedResource = (Resource)m_speedMap.get(getMode());
		return Integer.parseInt( currentSpeedResource.getValue() ); 
	}
	
	public void setSlipSpeed(String speed) throws ValidationException {
		applyResourceValueIfValid(m_slipSpeed, speed);
		
	}
	
	/**
	 * Both checks compare the current mode exactly, so RAW counts as neither.
	 */
	public boolean isPPPOrSlip() {
		return isSlip() || isPPP();		
	}
	
	public boolean isPPP() {
		return getMode().equals(MODE_PPP);
	}
	
	public boolean isSlip() {
		return getMode().equals(MODE_SLIP);
	}
	
	/**
	 * Builds the whole file text in memory and writes it in one call; IO failures are logged and
	 * not thrown, so commit does not fail because of them.
	 */
	private void writeSerialPortConfigurationToConfigFile() {
        FileWriter file = null;		    
        try {
			if (Log.isDebug()) { Log.debug(this, 0, "Starting " +
					"writeSerialPortConfigurationToConfigFile");}
			
			// FileWriter replaces any earlier contents of the file.
			file = new FileWriter(m_fileName);
			
			StringBuffer output = new StringBuffer();
			output.append("line_discipline=");
			// e.g. mode SLIP with speed 19200 and protocol CSLIP gives line_discipline=slip,
			// speed=19200, proto=cslip, then the localip and remoteip lines.
			output.append(getMode().toLowerCase());
		
			output.append("\nspeed=");
			// Only the current mode's speed is written; the other two modes' speeds are kept but
			// not written.
			Resource currentSpeed = (Resource)m_speedMap.get(getMode());
			output.append(currentSpeed.getValue()); 

			if (Log.isDebug()) { Log.debug(this, 1, "Buffer so far " + output.toString());}
			
			if (isSlip()) {
				output.append("\nproto=");
				output.append(m_slipProtocol.getValue().toLowerCase());
			}
			
			if (Log.isDebug()) { Log.debug(this, 2, "Buffer so far " + output.toString());}
			
			// RAW has no entry in the IP maps, so a RAW file holds only line_discipline, speed and
			// seq_num.
			Resource localIP = (Resource)m_localIPMap.get(getMode());
			
			if ( localIP != null) {
				output.append("\nlocalip=");
				output.append( localIP.getValue());
			}

			if (Log.isDebug()) { Log.debug(this, 3, "Buffer so far " + output.toString());}

			Resource remoteIP = (Resource)m_remoteIPMap.get(getMode());
			
			if ( remoteIP != null) {
				output.append("\nremoteip=");
				output.append( remoteIP.getValue());
			}
			if (Log.isDebug()) { Log.debug(this, 4, "Buffer so far " + output.toString());}
			
			// Lines written only for PPP; the modem strings are quoted first, and authentication
			// is written as the boolean resource's value string.
			if (isPPP()) {
			    output.append("\nconnection_type=");
			    output.append(m_pppConnectionType.getValue());
			    output.append("\nmodem_init1=");
			    output.append(wrapModemStringInQuotes(m_pppModemInit1.getValue()));
				output.append("\nmodem_init2=");
				output.append(wrapModemStringInQuotes(m_pppModemInit2.getValue()));
				output.append("\nauthentication=");
				output.append(m_pppAuthentication.getValue());
			}
			
			if (Log.isDebug()) { Log.debug(this, 5, "Buffer so far " + output.toString());}
			
			/*
			 * Write sequence number of seconds from a base date
			 */
			output.append("\nseq_num=");
			// seq_num is the whole number of seconds elapsed since a fixed base date in the
			// default time zone, so it grows with the system clock; dividing the millisecond
			// difference by 1000 drops any fraction.
			GregorianCalendar jan12005 = new GregorianCalendar(2005, GregorianCalendar.JANUARY, 1);
			String seqNum = String.valueOf((new Date().getTime() -
                    jan12005.getTime().getTime()) / 1000L);
			output.append(seqNum);		
			output.append("\n");
			if (Log.isDebug()) { Log.debug(this, 6, "Buffer so far " + output.toString());}
			
			// The text is flushed here and the file is closed in finally.
			file.write(output.toString());
			
			file.flush();
		} catch ( IOException e ) {
			if (Log.isError()) {Log.error(this, 1, "Problem writing serial configuration to " +
					m_fileName + ": " + e);}
		} finally {
			// The close runs even after a write failure, and a failure to close is logged on its
			// own.
			try {
				if (file != null) {
					file.close();
				}
			} catch ( IOException ex ) {
				Log.error(this, 2, "Cannot close output stream to file " +
						m_fileName, ex );
			}
		}
	}
}
