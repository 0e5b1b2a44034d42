/*
 * Holds the application's project settings as validated configuration resources: directories, an
 * output subdirectory pattern, retry and retrieval counts, an interval, and default network,
 * location, channel and station-table names. get() lazily builds a single instance and calls
 * init(true) on it. addResources builds each resource with a validator, label and comment, stores
 * its default through the matching public setter, and then registers it with
 * addConfigurableResource. Every setter goes through setValueIfValid, turns a ValidationException
 * into an IllegalArgumentException, and calls dumpCache only after a successful store. Getters
 * read the current value back, and only getDefaultLocation substitutes a value when the stored one
 * is empty.
 */
package ca.syberia.apollo.server.configuration.application;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * The private constructor means callers can only reach an instance through get(), and the resource
 * set comes from the addResources override.
 */
public class ResourceOwnerApolloProjectConfiguration extends ResourceOwnerLocal {
	
	/**
	 * These defaults are written through the setters while the resources are built, so each one
	 * must pass the validator attached to its resource; otherwise building the instance throws
	 * IllegalArgumentException.
	 */
	private static final String DEFAULT_LOG_LOCATION = "logs";
	private static final String DEFAULT_BASE_DIRECTORY = "ApolloProject";
	/**
	 * The subdirectory validator only requires a non-empty string, so the %-prefixed tokens in
	 * this pattern are not checked by this class.
	 */
	private static final String DEFAULT_OUTPUT_SPEC = "/%project/%year/%month/%day/%instrument_%time";
	private static final int DEFAULT_NUM_HTTP_RETRIES = 3;
	/**
	 * Any replacement default must be at least 1, the lower bound of the range validator on this
	 * resource.
	 */
	private static final int DEFAULT_HTTP_RETRY_INTERVAL = 15000;
	private static final int DEFAULT_MAX_RETRIEVALS = 8;
	/**
	 * "NE" fits the network-name pattern of one or two letters or digits.
	 */
	private static final String DEFAULT_NETWORK_NAME = "NE";
	//Two blanks, returned when no location is configured
	private static final String DEFAULT_LOCATION = "  ";
	/**
	 * Each channel default is three uppercase letters, the longest length the channel-name pattern
	 * allows.
	 */
	private static final String DEFAULT_CHANNEL1_NAME = "BHZ";
	private static final String DEFAULT_CHANNEL2_NAME = "BHN";
	private static final String DEFAULT_CHANNEL3_NAME = "BHE";
	
    /**
     * Each URI/type pair from PredefinedTokens keys one resource; this first pair keys the owner
     * itself through the constructor, and the remaining pairs key the resources built in
     * addResources.
     */
    static final NmxField APP_CONFIG_URI = PredefinedTokens.RESOURCE_APPLICATION_CONFIGURATION;
    static final NmxField TYPE_APP_CONFIG = PredefinedTokens.NMX_TYPE_APPLICATION_CONFIGURATION;
    
    static final NmxField LOG_LOCATION_URI = PredefinedTokens.RESOURCE_SYSTEM_LOGLOCATION;
    static final NmxField TYPE_LOG_LOCATION = PredefinedTokens.NMX_TYPE_LOGLOCATION;
    
    static final NmxField BASE_DIRECTORY_URI = PredefinedTokens.RESOURCE_SYSTEM_BASEDIRECTORY;
    static final NmxField TYPE_BASE_DIRECTORY = PredefinedTokens.NMX_TYPE_BASEDIRECTORY;
    
    static final NmxField SUBDIR_SPEC_URI = PredefinedTokens.RESOURCE_PROJECT_DEFAULT_SUBDIR_SPEC;
    static final NmxField TYPE_OUTPUT_SPEC = PredefinedTokens.NMX_TYPE_PROJECT_OUTPUT_DIRECTORY_SPEC;
    
    static final NmxField MAX_RETRIEVALS_URI = PredefinedTokens.RESOURCE_PROJECT_MAX_RETRIEVALS;
    static final NmxField TYPE_MAX_RETRIEVALS = PredefinedTokens.NMX_TYPE_PROJECT_MAX_RETRIEVALS;
    
    static final NmxField NUM_RETRIES_URI = PredefinedTokens.RESOURCE_PROJECT_NUM_RETRIES;
    static final NmxField TYPE_NUM_RETRIES = PredefinedTokens.NMX_TYPE_PROJECT_NUM_RETRIES;

    static final NmxField RETRY_INTERVAL_URI = PredefinedTokens.RESOURCE_PROJECT_RETRY_INTERVAL;
    static final NmxField TYPE_RETRY_INTERVAL = PredefinedTokens.NMX_TYPE_PROJECT_RETRY_INTERVAL;

    static final NmxField DEFAULT_NETWORK_NAME_URI = PredefinedTokens.RESOURCE_PROJECT_DEFAULT_NETWORK_NAME;
    static final NmxField TYPE_DEFAULT_NETWORK_NAME = PredefinedTokens.NMX_TYPE_PROJECT_DEFAULT_NETWORK_NAME;

    static final NmxField DEFAULT_LOCATION_URI = PredefinedTokens.RESOURCE_PROJECT_DEFAULT_LOCATION;
    static final NmxField TYPE_DEFAULT_LOCATION = PredefinedTokens.NMX_TYPE_PROJECT_DEFAULT_LOCATION;

    static final NmxField DEFAULT_CHANNEL1_NAME_URI = PredefinedTokens.RESOURCE_PROJECT_DEFAULT_CHANNEL1_NAME;
    static final NmxField TYPE_DEFAULT_CHANNEL1_NAME = PredefinedTokens.NMX_TYPE_PROJECT_DEFAULT_CHANNEL1_NAME;

    static final NmxField DEFAULT_CHANNEL2_NAME_URI = PredefinedTokens.RESOURCE_PROJECT_DEFAULT_CHANNEL2_NAME;
    static final NmxField TYPE_DEFAULT_CHANNEL2_NAME = PredefinedTokens.NMX_TYPE_PROJECT_DEFAULT_CHANNEL2_NAME;

    static final NmxField DEFAULT_CHANNEL3_NAME_URI = PredefinedTokens.RESOURCE_PROJECT_DEFAULT_CHANNEL3_NAME;
    static final NmxField TYPE_DEFAULT_CHANNEL3_NAME = PredefinedTokens.NMX_TYPE_PROJECT_DEFAULT_CHANNEL3_NAME;

    static final NmxField DEFAULT_SCNL_TABLE_FILE_NAME_URI = PredefinedTokens.RESOURCE_PROJECT_DEFAULT_SCNL_TABLE_FILE_NAME;
    static final NmxField TYPE_DEFAULT_SCNL_TABLE_FILE_NAME = PredefinedTokens.NMX_TYPE_DEFAULT_SCNL_TABLE_FILE_NAME;

    /**
     * Stays null until the first call to get(), which is the only place it is written, under the
     * class lock.
     */
    private static ResourceOwnerApolloProjectConfiguration 	s_instance = null;
    
    /**
     * Each field is assigned in its addX method, and the getters and setters dereference it
     * directly, so calling them before that method runs would throw NullPointerException.
     */
    private ConfigResource m_logLocation;
    private ConfigResource m_baseDirectory;
    private ConfigResource m_subdirSpec;
    private ConfigResource m_maxRetrievals;
    private ConfigResource m_numHttpRetries;
    private ConfigResource m_httpRetryInterval;
    private ConfigResource m_defaultNetworkName;
    private ConfigResource m_defaultLocation;
    private ConfigResource m_defaultChannel1Name;
    private ConfigResource m_defaultChannel2Name;
    private ConfigResource m_defaultChannel3Name;
    private ConfigResource m_defaultScnlTableFileName;
    
    /**
     * Because the method is synchronized, two threads racing on the first call cannot each build
     * an instance, and later calls return the same object without initializing it again.
     */
    public static synchronized ResourceOwnerApolloProjectConfiguration get() {
    	if(s_instance==null) {
    		s_instance = new ResourceOwnerApolloProjectConfiguration();
    		// init runs while the class lock is still held, so other threads calling get() wait
    		// until it returns.
    		s_instance.init(true);
    	}
    	
    	return s_instance;
    }

    private ResourceOwnerApolloProjectConfiguration() {
        // The label names the configuration owner as a whole, while each resource gets its own
        // label in its addX method.
        super(APP_CONFIG_URI,TYPE_APP_CONFIG,-1,new Label("ApolloProject Configuration"));
    }

    /**
     * The addConfigurableResource calls, one per resource, happen in exactly this order.
     */
    @Override
    protected void addResources() {
    	addLogLocation();
        addBaseDirectory();
        addOutputSpec();
        addMaxRetrievals();
        addNumHttpRetries();
        addHttpRetryInterval();
        addDefaultNetworkName();
        addDefaultLocation();
        addDefaultChannel1Name();
        addDefaultChannel2Name();
        addDefaultChannel3Name();
        addDefaultScnlTableFileName();
    }
    
    /**
     * Every addX method follows the same steps: create the resource, attach the validator, set
     * label and comment, store the default through the public setter, and register. The validator
     * is attached before the default so the default goes through it.
     */
    void addLogLocation() {
    	m_logLocation = new ConfigResource(LOG_LOCATION_URI,TYPE_LOG_LOCATION,true);
    	m_logLocation.setValidator(StringValidator.createNonZeroLengthStringValidator(LOG_LOCATION_URI));
    	m_logLocation.setLabel(new NmxString("Apollo Log Location"));
    	m_logLocation.setComment(new NmxString("The directory to which logs should be saved"));
    	// A default that failed validation would throw IllegalArgumentException out of this
    	// method, and the resource would never be registered.
    	setLogLocation(DEFAULT_LOG_LOCATION);
    	addConfigurableResource(m_logLocation);
    }

    void addBaseDirectory() {
        m_baseDirectory = new ConfigResource(BASE_DIRECTORY_URI,TYPE_BASE_DIRECTORY,true);
        m_baseDirectory.setValidator(StringValidator.createNonZeroLengthStringValidator(BASE_DIRECTORY_URI));
        m_baseDirectory.setLabel(new NmxString("Base Directory"));
        m_baseDirectory.setComment(new NmxString("The base directory to be used by the application"));
        setBaseDirectory(DEFAULT_BASE_DIRECTORY);
        addConfigurableResource(m_baseDirectory);
    }

    void addOutputSpec() {
        m_subdirSpec = new ConfigResource(SUBDIR_SPEC_URI,TYPE_OUTPUT_SPEC,true);
        m_subdirSpec.setValidator(StringValidator.createNonZeroLengthStringValidator(SUBDIR_SPEC_URI));
        m_subdirSpec.setLabel(new NmxString("Default Output Subdirectory Specification"));
        m_subdirSpec.setComment(new NmxString("The default output subdirectory (relative to the base directory) to be used by the application"));
        setSubdirSpec(DEFAULT_OUTPUT_SPEC);
        addConfigurableResource(m_subdirSpec);
    }
    
    void addMaxRetrievals() {
        m_maxRetrievals = new ConfigResource(MAX_RETRIEVALS_URI,TYPE_MAX_RETRIEVALS,true);
        // Accepts 1 through Integer.MAX_VALUE, so setMaxRetrievals(0) or any negative count throws
        // IllegalArgumentException.
        m_maxRetrievals.setValidator(new RangeValidator(MAX_RETRIEVALS_URI,1,Integer.MAX_VALUE));
        m_maxRetrievals.setLabel(new NmxString("Maximum Retrieval Attempts"));
        m_maxRetrievals.setComment(new NmxString("The maximum number of retrieval attempts for a time range in a project"));
        setMaxRetrievals(DEFAULT_MAX_RETRIEVALS);
        addConfigurableResource(m_maxRetrievals);
    }

    void addNumHttpRetries() {
        m_numHttpRetries = new ConfigResource(NUM_RETRIES_URI,TYPE_NUM_RETRIES,true);
        // Uses the same bounds as the retrieval count, so zero retries cannot be stored.
        m_numHttpRetries.setValidator(new RangeValidator(NUM_RETRIES_URI,1,Integer.MAX_VALUE));
        m_numHttpRetries.setLabel(new NmxString("Number of retries per HTTP request"));
        m_numHttpRetries.setComment(new NmxString("The maximum number of attempts to retrieve data via HTTP"));
        setNumHttpRetries(DEFAULT_NUM_HTTP_RETRIES);
        addConfigurableResource(m_numHttpRetries);
    }

    void addHttpRetryInterval() {
        m_httpRetryInterval = new ConfigResource(RETRY_INTERVAL_URI,TYPE_RETRY_INTERVAL,true);
        // Only the lower bound of 1 matters in practice, since any int above it passes.
        m_httpRetryInterval.setValidator(new RangeValidator(RETRY_INTERVAL_URI,1,Integer.MAX_VALUE));
        m_httpRetryInterval.setLabel(new NmxString("HTTP Retry Interval"));
        m_httpRetryInterval.setComment(new NmxString("The interval between HTTP retries"));
        setHttpRetryInterval(DEFAULT_HTTP_RETRY_INTERVAL);
        addConfigurableResource(m_httpRetryInterval);
    }

    void addDefaultNetworkName() {
        m_defaultNetworkName = new ConfigResource(DEFAULT_NETWORK_NAME_URI,TYPE_DEFAULT_NETWORK_NAME,true);
        // The validator comes from a helper that builds a new instance on each call rather than
        // sharing one.
        m_defaultNetworkName.setValidator(getNetworkNameValidator());
        m_defaultNetworkName.setLabel(new NmxString("Default Network Name"));
        m_defaultNetworkName.setComment(new NmxString("The default network name"));
        setDefaultNetworkName(DEFAULT_NETWORK_NAME);
        addConfigurableResource(m_defaultNetworkName);
    }

    void addDefaultLocation() {
        m_defaultLocation = new ConfigResource(DEFAULT_LOCATION_URI,TYPE_DEFAULT_LOCATION,true);
        m_defaultLocation.setValidator(getLocationValidator());
        m_defaultLocation.setLabel(new NmxString("Default Location"));
        m_defaultLocation.setComment(new NmxString("The default location name"));
        //No value is set here; getDefaultLocation falls back to DEFAULT_LOCATION when empty
        addConfigurableResource(m_defaultLocation);
    }
    
    /**
     * Allows one or two characters from either letter case or digits: "NE", "ne" and "7" pass,
     * while "NET" and "N-" are rejected.
     */
    private Validator getNetworkNameValidator() {
		return new StringValidator(DEFAULT_NETWORK_NAME_URI,"^[a-zA-Z0-9]{1,2}$");
	}

	/**
	 * Allows either the empty string or exactly two uppercase letters or digits: "", "00" and "A1"
	 * pass, while "a1", "A" and two blanks are rejected.
	 */
	private Validator getLocationValidator() {
		return new StringValidator(DEFAULT_LOCATION_URI,"^$|^[A-Z0-9]{2}$");

	}
    
    void addDefaultChannel1Name() {
        m_defaultChannel1Name = new ConfigResource(DEFAULT_CHANNEL1_NAME_URI,TYPE_DEFAULT_CHANNEL1_NAME,true);
        m_defaultChannel1Name.setValidator(getChannelNameValidator(DEFAULT_CHANNEL1_NAME_URI));
        m_defaultChannel1Name.setLabel(new NmxString("Default Channel1 Name"));
        m_defaultChannel1Name.setComment(new NmxString("The default name for channel1"));
        setDefaultChannel1Name(DEFAULT_CHANNEL1_NAME);
        addConfigurableResource(m_defaultChannel1Name);
    }

    void addDefaultChannel2Name() {
        m_defaultChannel2Name = new ConfigResource(DEFAULT_CHANNEL2_NAME_URI,TYPE_DEFAULT_CHANNEL2_NAME,true);
        m_defaultChannel2Name.setValidator(getChannelNameValidator(DEFAULT_CHANNEL2_NAME_URI));
        m_defaultChannel2Name.setLabel(new NmxString("Default Channel2 Name"));
        m_defaultChannel2Name.setComment(new NmxString("The default name for channel2"));
        setDefaultChannel2Name(DEFAULT_CHANNEL2_NAME);
        addConfigurableResource(m_defaultChannel2Name);
    }

    void addDefaultChannel3Name() {
        m_defaultChannel3Name = new ConfigResource(DEFAULT_CHANNEL3_NAME_URI,TYPE_DEFAULT_CHANNEL3_NAME,true);
        m_defaultChannel3Name.setValidator(getChannelNameValidator(DEFAULT_CHANNEL3_NAME_URI));
        m_defaultChannel3Name.setLabel(new NmxString("Default Channel3 Name"));
        m_defaultChannel3Name.setComment(new NmxString("The default name for channel3"));
        setDefaultChannel3Name(DEFAULT_CHANNEL3_NAME);
        addConfigurableResource(m_defaultChannel3Name);
    }

    void addDefaultScnlTableFileName() {
        m_defaultScnlTableFileName = new ConfigResource(DEFAULT_SCNL_TABLE_FILE_NAME_URI, TYPE_DEFAULT_SCNL_TABLE_FILE_NAME, true);
        //No validator is set for this resource.
        m_defaultScnlTableFileName.setLabel(new NmxString("Default Station Table file name"));
        m_defaultScnlTableFileName.setComment(new NmxString("The default station table file name"));
        //No default value. 
        setDefaultScnlTableFileName("");
        // The value is stored through the setter like the others, even though there is no
        // validator to check it.
        addConfigurableResource(m_defaultScnlTableFileName);
    }

    /**
     * Allows one to three uppercase letters or digits, so "BHZ" and "HH" pass, while "bhz" and
     * "BHZZ" are rejected; all three channel resources share this rule but keep their own URI.
     */
    private Validator getChannelNameValidator(NmxField uri) {
		return new StringValidator(uri,"^[A-Z0-9]{1,3}$");
	}

	/**
	 * Returns the stored string as is; getDefaultLocation is the only getter with a fallback.
	 */
	public String getLogLocation() {
    	return m_logLocation.getValue().getString();
    }
    public void setLogLocation(String x) {
    	try {
			// Only the message of the ValidationException is copied into the
			// IllegalArgumentException; the original exception is not attached as its cause.
			m_logLocation.setValueIfValid(new NmxString(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	// This is reached only when the store succeeded, because a rejected value leaves the
    	// method through the throw above.
    	dumpCache();
    }

    public String getBaseDirectory() {
        return m_baseDirectory.getValue().getString();
    }
    public void setBaseDirectory(String x) {
    	try {
			m_baseDirectory.setValueIfValid(new NmxString(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }

    public String getSubdirSpec() {
        return m_subdirSpec.getValue().getString();
    }
    public void setSubdirSpec(String x) {
    	try {
			m_subdirSpec.setValueIfValid(new NmxString(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }
    
    public int getMaxRetrievals() {
    	// The cast assumes the resource holds an NmxNumber, which is the type setMaxRetrievals
    	// stores.
    	return ((NmxNumber)m_maxRetrievals.getValue()).intValue();
    }
    public void setMaxRetrievals(int x) {
    	try {
			m_maxRetrievals.setValueIfValid(new NmxNumber(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }

    public int getNumHttpRetries() {
        return ((NmxNumber)m_numHttpRetries.getValue()).intValue();
    }
    public void setNumHttpRetries(int x) {
    	try {
			m_numHttpRetries.setValueIfValid(new NmxNumber(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }

    public int getHttpRetryInterval() {
        // The value comes back exactly as stored, with no conversion applied here; the default
        // gives 15000.
        return ((NmxNumber)m_httpRetryInterval.getValue()).intValue();
    }
    public void setHttpRetryInterval(int x) {
    	try {
			m_httpRetryInterval.setValueIfValid(new NmxNumber(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }

    public String getDefaultNetworkName() {
        return m_defaultNetworkName.getValue().getString();
    }
    public void setDefaultNetworkName(String x) {
    	try {
			m_defaultNetworkName.setValueIfValid(new NmxString(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }

    public String getDefaultLocation() {
        String defaultLocation = m_defaultLocation.getValue().getString();
    	// The validator cannot store two blanks, so this two-blank result only ever comes from
    	// this fallback: stored "" returns "  ", while stored "00" returns "00".
    	return (defaultLocation.length()==0) ? DEFAULT_LOCATION:defaultLocation;
    }
    public void setDefaultLocation(String x) {
    	try {
			// Passing back the two-blank string from getDefaultLocation is rejected by the
			// validator, so callers that round-trip the value must send "" instead.
			m_defaultLocation.setValueIfValid(new NmxString(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }

    public String getDefaultChannel1Name() {
        return m_defaultChannel1Name.getValue().getString();
    }
    public void setDefaultChannel1Name(String x) {
        try {
			// Lowercase input such as "bhz" fails the channel pattern and throws
			// IllegalArgumentException, with no case conversion done here.
			m_defaultChannel1Name.setValueIfValid(new NmxString(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }

    public String getDefaultChannel2Name() {
        return m_defaultChannel2Name.getValue().getString();
    }
    public void setDefaultChannel2Name(String x) {
        try {
			m_defaultChannel2Name.setValueIfValid(new NmxString(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }

    public String getDefaultChannel3Name() {
        return m_defaultChannel3Name.getValue().getString();
    }
    public void setDefaultChannel3Name(String x) {
    	try {
			m_defaultChannel3Name.setValueIfValid(new NmxString(x));
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
    	dumpCache();
    }

    public String getDefaultScnlTableFileName() {
        // No fallback is applied here, so callers get the stored string as is, even when it is
        // empty.
        return m_defaultScnlTableFileName.getValue().getString();
    }
    public void setDefaultScnlTableFileName(String x) {
        try {
            // No validator is attached to this resource, so what setValueIfValid accepts here
            // depends on ConfigResource alone.
            m_defaultScnlTableFileName.setValueIfValid(new NmxString(x));
        } catch (ValidationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        dumpCache();
    }

}
