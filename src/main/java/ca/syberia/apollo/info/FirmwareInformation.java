package ca.syberia.apollo.info;

import ca.syberia.apollo.ApolloVersion;
import ca.syberia.apollo.IdentificationManager;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TurtleException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collects the firmware versions together
 */
public class FirmwareInformation
{
	/**
	 * Each type constant is NMX_TYPE_URI followed by firmware/tdp/ and a part name. getSubject
	 * compares these exactly against the objects of rdf:type triples.
	 */
	public static final String NMX2004_URI = "http://nmx.ca/04/";
	public static final String NMX_TYPE_URI = "http://nmx.ca/04/type/";

	/**
	 * Relative identifiers passed to IdentificationManager.get. Each one yields a Turtle document
	 * that is merged into the shared bundle.
	 */
	public static final String EXT_ARM_FIRMWARE_URI = "id/firmware/arm/";
	public static final String EXT_BROWSER_FIRMWARE_URI = "id/firmware/browser/";
	public static final String EXT_COEFF_FIRMWARE_URI = "id/firmware/coeff/";
	public static final String EXT_DSP_FIRMWARE_URI = "id/firmware/dsp/";
	public static final String EXT_FPGA_FIRMWARE_URI = "id/firmware/fpga/";
	public static final String EXT_POWER_FIRMWARE_URI = "id/firmware/power/";
	public static final String EXT_TAURUS_FIRMWARE_URI = "id/firmware/taurus/";
	
	public static final String ARM_FIRMWARE_TYPE = NMX_TYPE_URI+"firmware/tdp/arm";
	public static final String COEFF_FIRMWARE_TYPE = NMX_TYPE_URI+"firmware/tdp/coeff";
	public static final String DSP_FIRMWARE_TYPE = NMX_TYPE_URI+"firmware/tdp/dsp";
	public static final String FPGA_FIRMWARE_TYPE = NMX_TYPE_URI+"firmware/tdp/fpga";
	public static final String POWER_FIRMWARE_TYPE = NMX_TYPE_URI+"firmware/tdp/power";
	public static final String BROWSER_FIRMWARE_TYPE = NMX_TYPE_URI+"firmware/tdp/browser";
	public static final String TAURUS_FIRMWARE_TYPE = NMX_TYPE_URI+"firmware/tdp/taurus";
	
	/**
	 * Predicates read from each firmware subject to fill in its creation date and version.
	 */
	public static final String CREATION_PREDICATE = NMX2004_URI + "id/creation-date";
	public static final String VERSION_PREDICATE = NMX2004_URI + "id/version";
	/**
	 * The standard RDF type predicate. getSubject considers only triples that use it.
	 */
	public static final String TYPE_PREDICATE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

	private static FirmwareInformation INSTANCE;
	
	public static FirmwareInformation instance()
	{
		// Created on first call and holds no data until refresh runs.
		if (INSTANCE == null)
		{
			INSTANCE = new FirmwareInformation();
		}
		
		return INSTANCE;
	}
	
	/**
	 * Version fields are null before the first refresh, and refresh empties them before reading.
	 * For that reason the is*Populated checks treat both null and empty as missing.
	 */
	private String m_armVersion;
	private String m_armCreationDate;
	private String m_browserVersion;
	private String m_browserCreationDate;
	private String m_coeffVersion;
	private String m_coeffCreationDate;
	private String m_dspVersion;
	private String m_dspCreationDate;
	private String m_fpgaVersion;
	private String m_fpgaCreationDate;
	
	private String m_kernelVersion;
	
	private String m_powerVersion;
	private String m_powerCreationDate;
	private String m_rfsVersion;

	private TurtleTriplesBundle m_tripleSource;

	private String m_apolloVersion;
	
	private String m_taurusProductVersion;
	private String m_taurusCreationDate;
	private String m_ubootVersion;
	
	
	private FirmwareInformation()
	{
	}
	
	/**
	 * Get the Creation Date for ARM Firmware
	 * @return String
	 */
	public String getArmCreationDate()
	{
		return m_armCreationDate;
	}

	/**
	 * Get the Version Number for ARM Firmware
	 * @return String
	 */
	public String getArmVersion()
	{
		return m_armVersion;
	}

	/**
	 * Get the Creation Date for the Browser
	 * @return String
	 */
	public String getBrowserCreationDate()
	{
		return m_browserCreationDate;
	}

	/**
	 * Get the Version Number for the Browser
	 * @return String
	 */
	public String getBrowserVersion()
	{
		return m_browserVersion;
	}

	/**
	 * Get the Creation Date for COEFF Firmware
	 * @return String
	 */
	public String getCoeffCreationDate()
	{
		return m_coeffCreationDate;
	}

	/**
	 * Get the Version Number for COEFF Firmware
	 * @return String
	 */
	public String getCoeffVersion()
	{
		return m_coeffVersion;
	}

	/**
	 * Get the Creation Date for DSP Firmware
	 * @return String
	 */
	public String getDspCreationDate()
	{
		return m_dspCreationDate;
	}

	/**
	 * Get the Version Number for DSP Firmware
	 * @return String
	 */
	public String getDspVersion()
	{
		return m_dspVersion;
	}

	/**
	 * Get the Creation Date for FPGA Firmware
	 * @return String
	 */
	public String getFpgaCreationDate()
	{
		return m_fpgaCreationDate;
	}

	/**
	 * Get the Version Number for FPGA Firmware
	 * @return String
	 */
	public String getFpgaVersion()
	{
		return m_fpgaVersion;
	}

	/**
	 * Get the Version Number for the Kernel
	 * @return String
	 */
	public String getKernelVersion()
	{
		return m_kernelVersion;
	}

	/**
	 * Get the Creation Date for Power Firmware
	 * @return String
	 */
	public String getPowerCreationDate()
	{
		return m_powerCreationDate;
	}

	/**
	 * Get the Version Number for Power Firmware
	 * @return String
	 */
	public String getPowerVersion()
	{
		return m_powerVersion;
	}
	
	/**
	 * Get the version number for the RootFS
	 * @return String
	 */
	public String getRfsVersion()
	{
		return m_rfsVersion;
	}

	/**
	 * Get the Creation Date for the Taurus firmware
	 * @return String
	 */
	public String getTcpCreationDate()
	{
		return m_taurusCreationDate;
	}

	/**
	 * Get the Apollo Firmware Version.
	 * @return Apollo Firmware Version
	 */
	public String getApolloVersion()
	{
		return m_apolloVersion;
	}

	public String getTaurusProductVersion()
	{
		return m_taurusProductVersion;
	}
	
	/**
	 * Get the Version Number for the U-Boot
	 * @return String
	 */
	public String getUbootVersion()
	{
		return m_ubootVersion;
	}

	/**
	 * Determine if the ARM firmware information has been populated.  Since the data is
	 * from another URI, it may not have been retrieved yet.
	 * @return boolean
	 */
	public boolean isArmPopulated()
	{
		return m_armVersion != null && m_armVersion.length() > 0;
	}

	/**
	 * Determine if the Browser information has been populated.  Since the data is
	 * from another URI, it may not have been retrieved yet.
	 * @return boolean
	 */
	public boolean isBrowserPopulated()
	{
		return m_browserVersion != null && m_browserVersion.length() > 0;
	}

	/**
	 * Determine if the Coeff firmware information has been populated.  Since the data is
	 * from another URI, it may not have been retrieved yet.
	 * @return boolean
	 */
	public boolean isCoeffPopulated()
	{
		return m_coeffVersion != null && m_coeffVersion.length() > 0;
	}

	/**
	 * Determine if the DSP firmware information has been populated.  Since the data is
	 * from another URI, it may not have been retrieved yet.
	 * @return boolean
	 */
	public boolean isDspPopulated()
	{
		return m_dspVersion != null && m_dspVersion.length() > 0;
	}

	/**
	 * Determine if the FPGA firmware information has been populated.  Since the data is
	 * from another URI, it may not have been retrieved yet.
	 * @return boolean
	 */
	public boolean isFpgaPopulated()
	{
		return m_fpgaVersion != null && m_fpgaVersion.length() > 0;
	}

	/**
	 * Determine if the Kernel information has been populated.  Since the data is
	 * from another URI, it may not have been retrieved yet.
	 * @return boolean
	 */
	public boolean isKernelPopulated()
	{
		return m_kernelVersion != null && m_kernelVersion.length() > 0;
	}

	/**
	 * Determine if the RootFS information has been populated.  Since the data is
	 * from another URI, it may not have been retrieved yet.
	 * @return boolean
	 */
	public boolean isRfsPopulated()
	{
		return m_rfsVersion != null && m_rfsVersion.length() > 0;
	}
	
	/**
	 * Determine if the Power information has been populated.  Since the data is
	 * from another URI, it may not have been retrieved yet.
	 * @return boolean
	 */
	public boolean isPowerPopulated()
	{
		return m_powerVersion != null && m_powerVersion.length() > 0;
	}

	/**
	 * Determine if the Apollo information has been populated.
	 * @return boolean
	 */
	public boolean isApolloPopulated()
	{
		return m_apolloVersion != null && m_apolloVersion.length() > 0;
	}

	/**
	 * Determine if the Taurus product information has been populated.
	 * @return boolean
	 */
	public boolean isTaurusProductPopulated()
	{
		return m_taurusProductVersion != null && m_taurusProductVersion.length() > 0;
	}
	
	/**
	 * Determine if the U-Boot information has been populated.
	 * @return boolean
	 */
	public boolean isUbootPopulated()
	{
		return m_ubootVersion != null && m_ubootVersion.length() > 0;
	}
	
	
	/**
	 * Refreshes all the firmware information
	 */
	public synchronized void refresh()
	{
		// Order matters. Versions are emptied before the triples are reloaded, so a part with no
		// matching subject reads as unpopulated instead of keeping its previous version.
		clearVersions();
		loadTriples();
		String subject = getSubject(ARM_FIRMWARE_TYPE, m_tripleSource);
		if (subject != null)
		{
			m_armVersion = m_tripleSource.getObjectForSubjectAndPredicate(subject, VERSION_PREDICATE, "");
			m_armCreationDate = cleanDate(m_tripleSource.getObjectForSubjectAndPredicate(subject, CREATION_PREDICATE, ""));
		}
		subject = getSubject(BROWSER_FIRMWARE_TYPE, m_tripleSource);
		if (subject != null)
		{
			m_browserVersion = m_tripleSource.getObjectForSubjectAndPredicate(subject, VERSION_PREDICATE, "");
			m_browserCreationDate = cleanDate(m_tripleSource.getObjectForSubjectAndPredicate(subject, CREATION_PREDICATE, ""));
		}
		subject = getSubject(COEFF_FIRMWARE_TYPE, m_tripleSource);
		if (subject != null)
		{
			m_coeffVersion = m_tripleSource.getObjectForSubjectAndPredicate(subject, VERSION_PREDICATE, "");
			m_coeffCreationDate = cleanDate(m_tripleSource.getObjectForSubjectAndPredicate(subject, CREATION_PREDICATE, ""));
		}
		subject = getSubject(DSP_FIRMWARE_TYPE, m_tripleSource);
		if (subject != null)
		{
			m_dspVersion = m_tripleSource.getObjectForSubjectAndPredicate(subject, VERSION_PREDICATE, "");
			m_dspCreationDate = cleanDate(m_tripleSource.getObjectForSubjectAndPredicate(subject, CREATION_PREDICATE, ""));
		}
		subject = getSubject(FPGA_FIRMWARE_TYPE, m_tripleSource);
		if (subject != null)
		{
			m_fpgaVersion = m_tripleSource.getObjectForSubjectAndPredicate(subject, VERSION_PREDICATE, "");
			m_fpgaCreationDate = cleanDate(m_tripleSource.getObjectForSubjectAndPredicate(subject, CREATION_PREDICATE, ""));
		}
		subject = getSubject(POWER_FIRMWARE_TYPE, m_tripleSource);
		if (subject != null)
		{
			m_powerVersion = m_tripleSource.getObjectForSubjectAndPredicate(subject, VERSION_PREDICATE, "");
			m_powerCreationDate = cleanDate(m_tripleSource.getObjectForSubjectAndPredicate(subject, CREATION_PREDICATE, ""));
		}
		
		// These are defaults. If a Taurus firmware subject exists, its version replaces
		// m_apolloVersion below. The Taurus product version always comes from ApolloVersion.
		m_apolloVersion = ApolloVersion.getVersion();
		m_taurusProductVersion = ApolloVersion.getTaurusProductVersion();
		
		subject = getSubject(TAURUS_FIRMWARE_TYPE, m_tripleSource);
		if (subject != null)
		{
			m_apolloVersion = m_tripleSource.getObjectForSubjectAndPredicate(subject, VERSION_PREDICATE, "");
			m_taurusCreationDate = cleanDate(m_tripleSource.getObjectForSubjectAndPredicate(subject, CREATION_PREDICATE, ""));
		}
		
		// Kernel, root filesystem and U-Boot versions come straight from IdentificationManager,
		// not from the triples.
		m_kernelVersion = IdentificationManager.instance().getKernelVersion();
		m_rfsVersion = IdentificationManager.instance().getRootfsVersion();
		
		m_ubootVersion = IdentificationManager.instance().getUbootVersion();
		
	}
	
	/**
	 * Replaces only the first 'T' with a space, so 'xTy' becomes 'x y'. Null, or a value without
	 * 'T', is returned unchanged.
	 */
	private String cleanDate(String date)
	{
		if (date != null)
		{
			int timeDelimeterIndex = date.indexOf("T");
			if (timeDelimeterIndex != -1)
			{
				return date.substring(0, timeDelimeterIndex) + " " + date.substring(timeDelimeterIndex+1);
			}
		}
		return date;
	}
	
	private void clearVersions()
	{
		m_armVersion = "";
		m_browserVersion = "";
		m_coeffVersion = "";
		m_dspVersion = "";
		m_fpgaVersion = "";
		m_kernelVersion = "";
		m_powerVersion = "";
		m_rfsVersion = "";
		m_apolloVersion = "";
		m_ubootVersion = "";
		m_armCreationDate = "";
		m_browserCreationDate = "";
		m_coeffCreationDate = "";
		m_dspCreationDate = "";
		m_fpgaCreationDate = "";
		m_powerCreationDate = "";
		m_taurusCreationDate = "";
	}

	/**
	 * Get the subject of the first triple with the given firmware type.  Return null if not found
	 * @param objectSearchValue					eg. NMX_TYPE_URI+"firmware/tdp/coeff"
	 * @return SubjectURI
	 */
	private String getSubject(String objectSearchValue, TurtleTriplesBundle source)
	{
		String subject = null;
		Collection triples = source.getTriplesForPrediate(TYPE_PREDICATE);
		Iterator iter = triples.iterator();
		while (iter.hasNext())
		{
			Triple triple = (Triple)iter.next();
			String tripleObjectString = triple.getObject();
			if (tripleObjectString.equals(objectSearchValue))
			{
				return triple.getSubject();
			}
		}
		return subject;
	}
	
	private void loadTriples()
	{
		// A fresh bundle on each refresh drops triples from earlier loads. All sources share this
		// one bundle, so getSubject searches every document at once.
		m_tripleSource = new TurtleTriplesBundle();
		loadTriples(EXT_ARM_FIRMWARE_URI);
		loadTriples(EXT_BROWSER_FIRMWARE_URI);
		loadTriples(EXT_COEFF_FIRMWARE_URI);
		loadTriples(EXT_DSP_FIRMWARE_URI);
		loadTriples(EXT_FPGA_FIRMWARE_URI);
		loadTriples(EXT_POWER_FIRMWARE_URI);
		loadTriples(EXT_TAURUS_FIRMWARE_URI);
	}
	
	/**
	 * A null or empty response is skipped. A fetch or parse failure is logged, and the remaining
	 * identifiers still load.
	 */
	private void loadTriples(String subjectUri)
	{
		try
		{
			String turtle = IdentificationManager.instance().get(subjectUri);
			if (turtle != null && turtle.length() > 0)
			{
				m_tripleSource.readTurtleModel(turtle);
			}
		}
		catch (TurtleException te)
		{
			Log.error(this, 0, "Problem parsing the Turtle for " + subjectUri, te);
		}
		catch (IOException ioe)
		{
			Log.error(this, 0, "Problem getting the Turtle for " + subjectUri, ioe);
		}
	}

}
