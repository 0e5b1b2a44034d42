package ca.syberia.apollo.info;

import ca.syberia.apollo.IdentificationManager;
import ca.syberia.rdf.TurtleException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * HardwareInformation is a singleton class that provides information about the TAURUS hardware
 * installed in the unit.
 * <br>
 *
 */

public class HardwareInformation
{
	public final static String NMX2004_URI="http://nmx.ca/04/";
	/**
	 * EXT_* values are the keys handed to IdentificationManager in loadTriples to fetch each
	 * product's or board's Turtle text. The INT_* values below are not fetched; they are subject
	 * prefixes searched for inside the parsed triples.
	 */
	public final static String EXT_TAURUS_PRODUCT_URI = "id/product/taurus/";

	public final static String EXT_TAP_HARDWARE_URI = "id/hardware/tap/";
	public final static String EXT_TBC_HARDWARE_URI = "id/hardware/tbc/";
	public final static String EXT_TCP_HARDWARE_URI = "id/hardware/tcp/";
	public final static String EXT_TDP_HARDWARE_URI = "id/hardware/tdp/";
	public final static String EXT_TUI_HARDWARE_URI = "id/hardware/tui/";

	/**
	 * Each INT_* prefix is matched against triple subjects by getSubject, which picks the shortest
	 * subject starting with it.
	 */
	public final static String INT_TAURUS_PRODUCT_URI = "http://nmx.ca/04/product/taurus/";
	public final static String INT_TAP_HARDWARE_URI = "http://nmx.ca/04/board/tap/";
	public final static String INT_TBC_HARDWARE_URI = "http://nmx.ca/04/board/tbc/";
	public final static String INT_TCP_HARDWARE_URI = "http://nmx.ca/04/board/tcp/";
	public final static String INT_TDP_HARDWARE_URI = "http://nmx.ca/04/board/tdp/";
	public final static String INT_TUI_HARDWARE_URI = "http://nmx.ca/04/board/tui/";

	/**
	 * These predicates are read for every board and for the Taurus. TYPE_URI and VERSION_URI are
	 * read only for the Taurus subject.
	 */
	public final static String ASSEMBLY_VERSION_URI = "http://nmx.ca/04/id/assemblyversion";
	public final static String BIN_URI = "http://nmx.ca/04/id/bin";
	public final static String BOM_VERSION_URI = "http://nmx.ca/04/id/bomversion";
	public final static String SERIAL_URI = "http://nmx.ca/04/id/serial";

	// The following are relevant for TAURUS only
	public final static String TYPE_URI = "http://nmx.ca/04/id/type";
	public final static String VERSION_URI = "http://nmx.ca/04/id/version";

	/**
	 * Created lazily on the first call to instance(), not at class load.
	 */
	private static HardwareInformation INSTANCE = null;

	/**
	 * All properties are null until the first refresh. Refresh resets only the serials, so the
	 * other properties of a board whose subject is absent keep the values from the previous
	 * refresh.
	 */
	private String m_tapAssemblyVersion;
	private String m_tapBin;
	private String m_tapBomVersion;
	private String m_tapSerial;

	private String m_taurusAssemblyVersion;
	private String m_taurusBin;
	private String m_taurusBomVersion;
	private String m_taurusSerial;
	private String m_taurusType;
	private String m_taurusVersion;

	private String m_tbcAssemblyVersion;
	private String m_tbcBin;
	private String m_tbcBomVersion;
	private String m_tbcSerial;

	private String m_tcpAssemblyVersion;
	private String m_tcpBin;
	private String m_tcpBomVersion;
	private String m_tcpSerial;

	private String m_tdpAssemblyVersion;
	private String m_tdpBin;
	private String m_tdpBomVersion;
	private String m_tdpSerial;

	private String m_tuiAssemblyVersion;
	private String m_tuiBin;
	private String m_tuiBomVersion;
	private String m_tuiSerial;

	/**
	 * Replaced with a new bundle on every refresh. It is null before the first refresh, so
	 * getSingleObjectForSubjectPredicate must only run after loadTriples.
	 */
	private TurtleTriplesBundle m_tripleSource;




	/**
	 * Gets the single instance of HardwareInformation.
	 *
	 * @return single instance of HardwareInformation
	 */
	public static HardwareInformation instance()
	{
		// Not synchronized, unlike refresh().
		if ( INSTANCE == null )
		{
			INSTANCE = new HardwareInformation();
		}
		return INSTANCE;
	}


	/**
	 * Constructor for HardwareInformation
	 */
	private HardwareInformation()
	{
	}


	/**
	 * Returns the value for the TAP assemblyVersion property.
	 *
	 * @return the assemblyVersion property's value or null if it hasn't been set
	 */
	public String getTapAssemblyVersion()
	{
		return m_tapAssemblyVersion;
	}


	/**
	 * Returns the value for the TAP bin property.
	 *
	 * @return the bin property's value or null if it hasn't been set
	 */
	public String getTapBin()
	{
		return m_tapBin;
	}


	/**
	 * Returns the value for the TAP bomVersion property.
	 *
	 * @return the bomVersion property's value or null if it hasn't been set
	 */
	public String getTapBomVersion()
	{
		return m_tapBomVersion;
	}


	/**
	 * Returns the value for the TAP serial number property.
	 *
	 * @return the serial property's value or null if it hasn't been set
	 */
	public String getTapSerial()
	{
		return m_tapSerial;
	}


	/**
	 * Returns the value for the Taurus assemblyVersion property.
	 *
	 * @return the assemblyVersion property's value or null if it hasn't been set
	 */
	public String getTaurusAssemblyVersion()
	{
		return m_taurusAssemblyVersion;
	}


	/**
	 * Returns the value for the Taurus bin property.
	 *
	 * @return the bin property's value or null if it hasn't been set
	 */
	public String getTaurusBin()
	{
		return m_taurusBin;
	}


	/**
	 * Returns the value for the Taurus bomVersion property.
	 *
	 * @return the bomVersion property's value or null if it hasn't been set
	 */
	public String getTaurusBomVersion()
	{
		return m_taurusBomVersion;
	}


	/**
	 * Returns the value for the Taurus serial property.
	 *
	 * @return the serial property's value or null if it hasn't been set
	 */
	public String getTaurusSerial()
	{
		return m_taurusSerial;
	}


	/**
	 * Returns the value for the Taurus type property.
	 *
	 * @return the type property's value or null if it hasn't been set
	 */
	public String getTaurusType()
	{
		return m_taurusType;
	}


	/**
	 * Returns the value for the Taurus version property.
	 *
	 * @return the version property's value or null if it hasn't been set
	 */
	public String getTaurusVersion()
	{
		return m_taurusVersion;
	}


	/**
	 * Returns the value for the TBC assemblyVersion property.
	 *
	 * @return the assemblyVersion property's value or null if it hasn't been set
	 */
	public String getTbcAssemblyVersion()
	{
		return m_tbcAssemblyVersion;
	}


	/**
	 * Returns the value for the TBC bin property.
	 *
	 * @return the bin property's value or null if it hasn't been set
	 */
	public String getTbcBin()
	{
		return m_tbcBin;
	}


	/**
	 * Returns the value for the TBC bomVersion property.
	 *
	 * @return the bomVersion property's value or null if it hasn't been set
	 */
	public String getTbcBomVersion()
	{
		return m_tbcBomVersion;
	}


	/**
	 * Returns the value for the TBC serial property.
	 *
	 * @return the serial property's value or null if it hasn't been set
	 */
	public String getTbcSerial()
	{
		return m_tbcSerial;
	}


	/**
	 * Returns the value for the TCP assemblyVersion property.
	 *
	 * @return the assemblyVersion property's value or null if it hasn't been set
	 */
	public String getTcpAssemblyVersion()
	{
		return m_tcpAssemblyVersion;
	}


	/**
	 * Returns the value for the TCP bin property.
	 *
	 * @return the bin property's value or null if it hasn't been set
	 */
	public String getTcpBin()
	{
		return m_tcpBin;
	}


	/**
	 * Returns the value for the TCP bomVersion property.
	 *
	 * @return the bomVersion property's value or null if it hasn't been set
	 */
	public String getTcpBomVersion()
	{
		return m_tcpBomVersion;
	}


	/**
	 * Returns the value for the TCP serial property.
	 *
	 * @return the serial property's value or null if it hasn't been set
	 */
	public String getTcpSerial()
	{
		return m_tcpSerial;
	}


	/**
	 * Returns the value for the TDP assemblyVersion property.
	 *
	 * @return the assemblyVersion property's value or null if it hasn't been set
	 */
	public String getTdpAssemblyVersion()
	{
		return m_tdpAssemblyVersion;
	}


	/**
	 * Returns the value for the TDP bin property.
	 *
	 * @return the bin property's value or null if it hasn't been set
	 */
	public String getTdpBin()
	{
		return m_tdpBin;
	}


	/**
	 * Returns the value for the TDP bomVersion property.
	 *
	 * @return the bomVersion property's value or null if it hasn't been set
	 */
	public String getTdpBomVersion()
	{
		return m_tdpBomVersion;
	}


	/**
	 * Returns the value for the TDP serial property.
	 *
	 * @return the serial property's value or null if it hasn't been set
	 */
	public String getTdpSerial()
	{
		return m_tdpSerial;
	}


	/**
	 * Returns the value for the TUI assemblyVersion property.
	 *
	 * @return the assemblyVersion property's value or null if it hasn't been set
	 */
	public String getTuiAssemblyVersion()
	{
		return m_tuiAssemblyVersion;
	}


	/**
	 * Returns the value for the TUI bin property.
	 *
	 * @return the bin property's value or null if it hasn't been set
	 */
	public String getTuiBin()
	{
		return m_tuiBin;
	}


	/**
	 * Returns the value for the TUI bomVersion property.
	 *
	 * @return the bomVersion property's value or null if it hasn't been set
	 */
	public String getTuiBomVersion()
	{
		return m_tuiBomVersion;
	}


	/**
	 * Returns the value for the TUI serial property.
	 *
	 * @return the serial property's value or null if it hasn't been set
	 */
	public String getTuiSerial()
	{
		return m_tuiSerial;
	}


	/**
	 * Indicate whether the TAP has been checked out.
	 *
	 * @return true if the board has been checked out, false otherwise
	 */
	public boolean isTapPopulated()
	{
		// The serial is null before the first refresh. After a refresh it is "" when the subject
		// is missing, when the serial triple is missing, or when the board's Turtle failed to
		// load. Both cases read as not populated.
		return (m_tapSerial != null && m_tapSerial.length() > 0);
	}


	/**
	 * Indicate whether the Taurus has been checked out.
	 *
	 * @return true if the Taurus has been checked out, false otherwise
	 */
	public boolean isTaurusPopulated()
	{
		return (m_taurusSerial != null && m_taurusSerial.length() > 0);
	}


	/**
	 * Indicate whether the TBC has been checked out.
	 *
	 * @return true if the board has been checked out, false otherwise
	 */
	public boolean isTbcPopulated()
	{
		return (m_tbcSerial != null && m_tbcSerial.length() > 0);
	}


	/**
	 * Indicate whether the TCP has been checked out.
	 *
	 * @return true if the board has been checked out, false otherwise
	 */
	public boolean isTcpPopulated()
	{
		return (m_tcpSerial != null && m_tcpSerial.length() > 0);
	}


	/**
	 * Indicate whether the TDP has been checked out.
	 *
	 * @return true if the board has been checked out, false otherwise
	 */
	public boolean isTdpPopulated()
	{
		return (m_tdpSerial != null && m_tdpSerial.length() > 0);
	}


	/**
	 * Indicate whether the TUI has been checked out.
	 *
	 * @return true if the board has been checked out, false otherwise
	 */
	public boolean isTuiPopulated()
	{
		return (m_tuiSerial != null && m_tuiSerial.length() > 0);
	}


	/**
	 * Get the first object for the given subject and predicate in the triples source.
	 *
	 * @param subject the subject
	 * @param predicate the predicate
	 * @param defaultValue the value to return if no object is found for the subject and predicate
	 *
	 * @return the object, or the default value
	 */
	private String getSingleObjectForSubjectPredicate( String subject, String predicate, String defaultValue )
	{
		// When several objects match, the one returned depends on the collection's iteration
		// order. The cast assumes objects are held as Strings.
		Collection objects = m_tripleSource.getObjectsForSubjectAndPredicate( subject, predicate );
		Iterator iter = objects.iterator();
		if ( iter.hasNext() )
		{
			return (String)iter.next();
		}
		return defaultValue;
	}


	/**
	 * Refresh the properties from the current identification data.
	 */
	synchronized public void refresh()
	{
		// Serials are cleared first so a board missing from this refresh's data reads as
		// unpopulated instead of keeping an old serial. loadTriples must run before any getSubject
		// call because it replaces m_tripleSource.
		clearSerials();

		loadTriples();
		String subject;

		// A null subject means no Turtle subject starts with the prefix, so this block is skipped
		// and only the cleared serial changes.
		subject = getSubject( INT_TAURUS_PRODUCT_URI, m_tripleSource );
		if ( subject != null )
		{
			// The "" default makes every property of a found subject non-null, even when its
			// predicate is missing.
			m_taurusAssemblyVersion = getSingleObjectForSubjectPredicate( subject, ASSEMBLY_VERSION_URI, "" );
			m_taurusBin = getSingleObjectForSubjectPredicate( subject, BIN_URI, "" );
			m_taurusBomVersion = getSingleObjectForSubjectPredicate( subject, BOM_VERSION_URI, "" );
			m_taurusSerial = getSingleObjectForSubjectPredicate( subject, SERIAL_URI, "" );
			m_taurusType = getSingleObjectForSubjectPredicate( subject, TYPE_URI, "" );
			m_taurusVersion = getSingleObjectForSubjectPredicate( subject, VERSION_URI, "" );
		}

		subject = getSubject( INT_TAP_HARDWARE_URI, m_tripleSource );
		if ( subject != null )
		{
			m_tapAssemblyVersion = getSingleObjectForSubjectPredicate( subject, ASSEMBLY_VERSION_URI, "" );
			m_tapBin = getSingleObjectForSubjectPredicate( subject, BIN_URI, "" );
			m_tapBomVersion = getSingleObjectForSubjectPredicate( subject, BOM_VERSION_URI, "" );
			m_tapSerial = getSingleObjectForSubjectPredicate( subject, SERIAL_URI, "" );
		}

		subject = getSubject( INT_TBC_HARDWARE_URI, m_tripleSource );
		if ( subject != null )
		{
			m_tbcAssemblyVersion = getSingleObjectForSubjectPredicate( subject, ASSEMBLY_VERSION_URI, "" );
			m_tbcBin = getSingleObjectForSubjectPredicate( subject, BIN_URI, "" );
			m_tbcBomVersion = getSingleObjectForSubjectPredicate( subject, BOM_VERSION_URI, "" );
			m_tbcSerial = getSingleObjectForSubjectPredicate( subject, SERIAL_URI, "" );
		}

		subject = getSubject( INT_TCP_HARDWARE_URI, m_tripleSource );
		if ( subject != null )
		{
			m_tcpAssemblyVersion = getSingleObjectForSubjectPredicate( subject, ASSEMBLY_VERSION_URI, "" );
			m_tcpBin = getSingleObjectForSubjectPredicate( subject, BIN_URI, "" );
			m_tcpBomVersion = getSingleObjectForSubjectPredicate( subject, BOM_VERSION_URI, "" );
			m_tcpSerial = getSingleObjectForSubjectPredicate( subject, SERIAL_URI, "" );
		}

		subject = getSubject( INT_TDP_HARDWARE_URI, m_tripleSource );
		if ( subject != null )
		{
			m_tdpAssemblyVersion = getSingleObjectForSubjectPredicate( subject, ASSEMBLY_VERSION_URI, "" );
			m_tdpBin = getSingleObjectForSubjectPredicate( subject, BIN_URI, "" );
			m_tdpBomVersion = getSingleObjectForSubjectPredicate( subject, BOM_VERSION_URI, "" );
			m_tdpSerial = getSingleObjectForSubjectPredicate( subject, SERIAL_URI, "" );
		}

		subject = getSubject( INT_TUI_HARDWARE_URI, m_tripleSource );
		if ( subject != null )
		{
			m_tuiAssemblyVersion = getSingleObjectForSubjectPredicate( subject, ASSEMBLY_VERSION_URI, "" );
			m_tuiBin = getSingleObjectForSubjectPredicate( subject, BIN_URI, "" );
			m_tuiBomVersion = getSingleObjectForSubjectPredicate( subject, BOM_VERSION_URI, "" );
			m_tuiSerial = getSingleObjectForSubjectPredicate( subject, SERIAL_URI, "" );
		}
	}


	/**
	 * Clear the serial numbers.
	 *
	 */
	private void clearSerials()
	{
		m_tapSerial = "";
		m_taurusSerial = "";
		m_tbcSerial = "";
		m_tcpSerial = "";
		m_tdpSerial = "";
		m_tuiSerial = "";
	}


	/**
	 * Search the given set of triples to find a subject that begins with the given prefix, returning the shortest subject that meets the criteria.
	 *
	 * @param prefix the prefix
	 * @param source the source triples
	 *
	 * @return the matching subject, if any
	 */
	private String getSubject( String prefix, TurtleTriplesBundle source )
	{
		// Returns null when no subject matches, and refresh uses that to skip the board. Example:
		// subjects of lengths 34 and 30 give the 30-character one.
		Collection subjects = source.getSubjectsWithPrefix( prefix );
		String ourSubject = null;
		Iterator subjIter = subjects.iterator();
		while ( subjIter.hasNext() )
		{
			String nextSubject = (String)subjIter.next();
			// The strict comparison means that among equal-length subjects the first one seen by
			// the iterator wins.
			if ( ( ourSubject == null ) || ( ourSubject.length() > nextSubject.length() ) )
			{
				ourSubject = nextSubject;
			}
		}
		return ourSubject;
	}


	/**
	 * A fresh bundle is built each time so triples from an earlier refresh cannot be matched
	 * again. Every product and board is read into this one bundle, so the INT_* prefix lookups
	 * search all of them together.
	 */
	private void loadTriples()
	{
		m_tripleSource = new TurtleTriplesBundle();
		loadTriples( EXT_TAURUS_PRODUCT_URI );
		loadTriples( EXT_TAP_HARDWARE_URI );
		loadTriples( EXT_TCP_HARDWARE_URI );
		loadTriples( EXT_TDP_HARDWARE_URI );
		loadTriples( EXT_TUI_HARDWARE_URI );
		loadTriples( EXT_TBC_HARDWARE_URI );

	}


	/**
	 * Failures are logged and not rethrown, so one bad board does not stop the others from
	 * loading. That board's subject is then usually absent from the bundle.
	 */
	private void loadTriples( String subjectUri )
	{
		try
		{
			String turtle = IdentificationManager.instance().get( subjectUri );

			if ( Log.isDebug() )
			{
				// The Turtle is wrapped in bars so empty or whitespace-only content is visible in
				// the log.
				Log.report( this, 0, 0, new StringBuffer( "Turtle for " ).append( subjectUri ).append( ": |" ).append( turtle ).append( "|" ).toString() );
			}

			// Null or empty Turtle is skipped rather than parsed, so a board with no
			// identification data adds no triples.
			if ( turtle != null && turtle.length() > 0 )
			{
				m_tripleSource.readTurtleModel( turtle );
			}
		}
		catch ( TurtleException e )
		{
			Log.error( this, 0, new StringBuffer( "Problem parsing the Turtle for " ).append( subjectUri ).toString(), e );
		}
		catch ( IOException e )
		{
			Log.error( this, 0, new StringBuffer( "Problem getting the Turtle for " ).append( subjectUri ).toString(), e );
		}
	}

}
