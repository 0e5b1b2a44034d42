/*
 * Carries the server's overall settings as one value object that GWT RPC can serialize between
 * server and browser client: product and licence details, capacity limits, logging, output file
 * layout, retrieval and HTTP retry counts, and a network, location, three channel names and a file
 * name. Values are set through the constructors and read back through getters, and toString joins
 * all of them into one comma-separated line of label and value.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class OverallConfigUiAdapter implements IsSerializable {
	
	/**
	 * Each log level is a pair of a stored code and a label for display; nothing in this class
	 * checks m_logVerbosity against these codes.
	 */
	public static final String INFO = "INFO";
	public static final String INFO_DISPLAY_NAME = "Info";
	
	public static final String VERBOSE = "VERBOSE";
	public static final String VERBOSE_DISPLAY_NAME = "Verbose";
	
	public static final String DEBUG = "DEBUG";
	public static final String DEBUG_DISPLAY_NAME = "Debug";
	
	/**
	 * The shorter constructor leaves these three null.
	 */
	private String m_productName;
	private String m_version;
	private String m_copyright;
	
	/**
	 * The shorter constructor leaves the flag false and the three limits at 0.
	 */
	private boolean m_isLicensed;
	private int     m_maxSavedProjects;
    private int     m_maxChannelsPerProject;
    private int     m_maxConcurrentProjectRuns;
	
	private String m_logVerbosity;
	private String m_logLocation;
	
	/**
	 * Output layout is held as three separate strings: a base directory plus sub-directory and
	 * file name specs, stored and returned as given.
	 */
	private String m_baseOutputDir;
	private String m_subDirSpec;
	private String m_fileNameSpec;
	
	private int m_maxRetrievals;
	
	private int m_numHttpRetries;
	
	private int m_retryIntervalSecs;
	
	private String m_networkName;
	private String m_location;
	private String m_channel1Name;
	private String m_channel2Name;
	private String m_channel3Name;
	
	private String m_scnlFileName;

	
	/**
	 * GWT RPC needs a no-argument constructor to build the object before filling its fields; used
	 * directly, it leaves every reference null, every number 0 and the flag false.
	 */
	public OverallConfigUiAdapter() {
	}
	
	/**
	 * Stores every argument exactly as passed, with no validation or trimming; only the location
	 * is trimmed, and only when read.
	 */
	public OverallConfigUiAdapter(
			String            productName,
			String            version,
			String            copyright,
			boolean           isLicensed,
			int               maxSavedProjects,
			int               maxChannelsPerProject,
			int               maxConcurrentProjectRuns,
			String            logVerbosity,
			String            logLocation,
			String            baseOutputDir,
			String            subDirSpec,
			String            fileNameSpec,
			int               maxRetrievals,
			int               numHttpRetries,
			int               retryIntervalSecs,
			String            networkName,
			String            location,
			String            channel1Name,
			String            channel2Name,
			String            channel3Name,
			String            scnlFileName) {
		this.m_productName = productName;
		this.m_version = version;
		this.m_copyright = copyright;
		this.m_isLicensed            = isLicensed;
        this.m_maxSavedProjects      = maxSavedProjects;
        this.m_maxChannelsPerProject = maxChannelsPerProject;
		this.m_maxConcurrentProjectRuns = maxConcurrentProjectRuns;
		this.m_logVerbosity = logVerbosity;
		this.m_logLocation = logLocation;
		this.m_baseOutputDir = baseOutputDir;
		this.m_subDirSpec = subDirSpec;
		this.m_fileNameSpec = fileNameSpec;
		this.m_maxRetrievals = maxRetrievals;
		this.m_numHttpRetries = numHttpRetries;
		this.m_retryIntervalSecs = retryIntervalSecs;
		this.m_networkName = networkName;
		this.m_location = location;
		this.m_channel1Name = channel1Name;
		this.m_channel2Name = channel2Name;
		this.m_channel3Name = channel3Name;
		this.m_scnlFileName = scnlFileName;
	}
	
	/**
	 * Constructor without product, licence and capacity information.
	 */
	public OverallConfigUiAdapter(
			String            logVerbosity,
			String            logLocation,
			String            baseOutputDir,
			String            subDirSpec,
			String            fileNameSpec,
			int               maxRetrievals,
			int               numHttpRetries,
			int               retryIntervalSecs,
			String            networkName,
			String            location,
			String            channel1Name,
			String            channel2Name,
			String            channel3Name,
			String            scnlFileName) {
		this.m_logVerbosity = logVerbosity;
		this.m_logLocation = logLocation;
		this.m_baseOutputDir = baseOutputDir;
		this.m_subDirSpec = subDirSpec;
		this.m_fileNameSpec = fileNameSpec;
		this.m_maxRetrievals = maxRetrievals;
		this.m_numHttpRetries = numHttpRetries;
		this.m_retryIntervalSecs = retryIntervalSecs;
		this.m_networkName = networkName;
		this.m_location = location;
		this.m_channel1Name = channel1Name;
		this.m_channel2Name = channel2Name;
		this.m_channel3Name = channel3Name;
		this.m_scnlFileName = scnlFileName;
	}

	public String getProductName() {
		return m_productName;
	}
	
	public String getVersion() {
		return m_version;
	}

	public String getCopyright() {
		return m_copyright;
	}

	public String getLogVerbosity() {
		return m_logVerbosity;
	}

	public String getLogLocation() {
		return m_logLocation;
	}

	/**
	 * Returns m_baseOutputDir; the getter name differs from the field and constructor parameter.
	 */
	public String getBaseDirectory() {
		return m_baseOutputDir;
	}

	public String getSubdirSpec() {
		return m_subDirSpec;
	}
	
	public String getFileNameSpec() {
		return m_fileNameSpec;
	}
	
	public int getMaxRetrievals() {
		return m_maxRetrievals;
	}
	
	/**
	 * Returns the HTTP retry count from m_numHttpRetries.
	 */
	public int getNumRetries() {
		return m_numHttpRetries;
	}
	
	public int getRetryIntervalSecs() {
		return m_retryIntervalSecs;
	}
	
	public String getNetworkName() {
		return m_networkName;
	}

	/**
	 * Unlike the other getters this trims, so " A1 " comes back as "A1"; a null location throws
	 * NullPointerException here, and toString, which calls this getter, throws with it.
	 */
	public String getLocation() {
		return m_location.trim();
	}
	
	public String getChannel1Name() {
		return m_channel1Name;
	}
	
	public String getChannel2Name() {
		return m_channel2Name;
	}
	
	public String getChannel3Name() {
		return m_channel3Name;
	}

	public String getScnlFileName() {
		return m_scnlFileName;
	}
	
    /**
     * Indicates whether this installation is licensed or not.
     *
     * @return true if licensed; false if not.
     */
    public boolean isLicensed() {
        return m_isLicensed;
    }
    
    public int getMaxSavedProjects() {
        return m_maxSavedProjects;
    }

    public int getMaxChannelsPerProject() {
        return m_maxChannelsPerProject;
    }

	public int getMaxConcurrentProjectRuns() {
		return m_maxConcurrentProjectRuns;
	}

    /**
     * Builds "Label: value" pairs joined by ", " in a fixed order, with null strings appended as
     * "null" and numbers as decimal text.
     */
    public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Product: ");
		buffer.append(this.getProductName());
		buffer.append(", ");
		buffer.append("Version: ");
		buffer.append(this.getVersion());
		buffer.append(", ");
		buffer.append("Copyright: ");
		buffer.append(this.getCopyright());
		buffer.append(", ");
		buffer.append("LogVerbosity: ");
		buffer.append(this.getLogVerbosity());
		buffer.append(", ");
		buffer.append("Log Location: ");
		buffer.append(this.getLogLocation());
		buffer.append(", ");
		
		buffer.append("Base Dir: ");
		buffer.append(this.getBaseDirectory());
		buffer.append(", ");
		buffer.append("Subdir Spec: ");
		buffer.append(this.getSubdirSpec());
		buffer.append(", ");
		buffer.append("FileName Spec: ");
		buffer.append(this.getFileNameSpec());
		buffer.append(", ");
		
		buffer.append("Max Retrievals: ");
		buffer.append(this.getMaxRetrievals());
		buffer.append(", ");
		buffer.append("Number Retries: ");
		buffer.append(this.getNumRetries());
		buffer.append(", ");
		buffer.append("Retry Interval(s): ");
		buffer.append(this.getRetryIntervalSecs());
		buffer.append(", ");
		
		buffer.append("Network Name: ");
		buffer.append(this.getNetworkName());
		buffer.append(", ");
		
		buffer.append("Location: ");
		buffer.append(this.getLocation());
		buffer.append(", ");
		
		buffer.append("Channel1 Name: ");
		buffer.append(this.getChannel1Name());
		buffer.append(", ");
		
		buffer.append("Channel2 Name: ");
		buffer.append(this.getChannel2Name());
		buffer.append(", ");
		
		buffer.append("Channel3 Name: ");
		buffer.append(this.getChannel3Name());
		buffer.append(", ");
		
		buffer.append("ScnlTableFileName: ");
		buffer.append(this.getScnlFileName());
		buffer.append(", ");

		buffer.append("IsLicensed: ");
		// Reads the field directly rather than through isLicensed() and writes it as the text true
		// or false.
		buffer.append(this.m_isLicensed ? "true" : "false");
		buffer.append(", ");
        buffer.append("MaxSavedProjects: ");
		buffer.append(this.getMaxSavedProjects());
		buffer.append(", ");
        buffer.append("MaxChannelsPerProject: ");
        buffer.append(this.getMaxChannelsPerProject());
        buffer.append(", ");
		buffer.append("MaxConcurrentProjectRuns: ");
		// The last pair gets no trailing separator, so the string ends with the concurrent-run
		// limit.
		buffer.append(this.getMaxConcurrentProjectRuns());

		return buffer.toString();
    }

}
