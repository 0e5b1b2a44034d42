package ca.syberia.apollo.info;

import ca.syberia.apollo.configuration.ArmResourceOwner;
import ca.syberia.apollo.configuration.DSPResourceOwner;
import ca.syberia.util.Log;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * SensorInformation is a singleton class that provides information about the sensor installed in the unit.
 * <br>
 *
 */

public class SensorInformation
{
	/**
	 * Keys must equal the strings returned by getInputRange exactly. Any other range makes refresh
	 * log an error and leave every property cleared. Each value is multiplied by the software
	 * gain: "8 Vpp" with gain "2" gives 4.
	 */
	private static HashMap INPUT_RANGE_TO_SENSITIVITY_MAP = new HashMap();
	private static SensorInformation INSTANCE = null;
	/**
	 * System sensitivity = digitizer × sensor × this factor. Example: "8 Vpp", gain "1" and sensor
	 * sensitivity "750" give 2 × 750 × 1000000 = 1500000000.
	 */
	private static final BigDecimal SCALING_FACTOR = new BigDecimal( "1000000");	// applied to the system sensitivity
	private static final String UNKNOWN = "?";
	private static final String DIGITIZER_UNITS_NUMERATOR = "cnt";

	/**
	 * Both owners are fetched once at class initialization and reused by every refresh.
	 */
	private static DSPResourceOwner m_DSPResourceOwner = DSPResourceOwner.instance();
	private static ArmResourceOwner m_ArmResourceOwner = ArmResourceOwner.instance();


	// static initializer
	static
	{
		INPUT_RANGE_TO_SENSITIVITY_MAP.put( "40 Vpp", new BigDecimal( ".4" ) );
		INPUT_RANGE_TO_SENSITIVITY_MAP.put( "16 Vpp", new BigDecimal( "1" ) );
		INPUT_RANGE_TO_SENSITIVITY_MAP.put( "8 Vpp", new BigDecimal( "2" ) );
		INPUT_RANGE_TO_SENSITIVITY_MAP.put( "4 Vpp", new BigDecimal( "4" ) );
		INPUT_RANGE_TO_SENSITIVITY_MAP.put( "2 Vpp", new BigDecimal( "8" ) );
	}


	private BigDecimal m_digitizerSensitivity;
	private BigDecimal m_massPositionLowThreshold;
	private BigDecimal m_massPositionHighThreshold;
	private BigDecimal m_sensorSensitivity;
	private String m_sensorSensitivityUnits = UNKNOWN;
	private BigDecimal m_systemSensitivity;
	private String m_systemSensitivityUnits = UNKNOWN;


	/**
	 * Gets the single instance of SensorInformation.
	 *
	 * @return single instance of SensorInformation
	 */
	public static SensorInformation instance()
	{
		// Created lazily on the first call and not synchronized, unlike refresh().
		if ( INSTANCE == null )
		{
			INSTANCE = new SensorInformation();
		}
		return INSTANCE;
	}


	/**
	 * Constructor for SensorInformation
	 */
	private SensorInformation()
	{
	}


	/**
	 * Returns digitizer sensitivity in cnt/V, or null if no valid information is available.
	 *
	 * @return the digitizerSensitivity
	 */
	public BigDecimal getDigitizerSensitivity()
	{
		return m_digitizerSensitivity;
	}

	
	/**
	 * Returns the mass position low threshold, or null if no valid information is available.
	 *
	 * @return the mass position low threshold
	 */
	public BigDecimal getMassPositionLowThreshold()
	{
		return m_massPositionLowThreshold;
	}
	

	/**
	 * Returns the mass position high threshold, or null if no valid information is available.
	 *
	 * @return the mass position high threshold
	 */
	public BigDecimal getMassPositionHighThreshold()
	{
		return m_massPositionHighThreshold;
	}
	
	
	/**
	 * Returns the sensor sensitivity in the sensor units, or null if no valid information is available.
	 *
	 * @return the sensorSensitivity
	 */
	public BigDecimal getSensorSensitivity()
	{
		return m_sensorSensitivity;
	}


	/**
	 * Return the sensor units.
	 * @return the sensor units
	 */
	public String getSensorSensitivityUnits()
	{
		return m_sensorSensitivityUnits;
	}
	

	/**
	 * Returns the system sensitivity in digitizer units, or null if no valid information is available.
	 *
	 * @return the systemSensitivity
	 */
	public BigDecimal getSystemSensitivity()
	{
		return m_systemSensitivity;
	}


	/**
	 * Return the system units.
	 * @return the system units
	 */
	public String getSystemSensitivityUnits()
	{
		return m_systemSensitivityUnits;
	}
	

	/**
	 * Refresh the properties from the current configuration.
	 */
	synchronized public void refresh()
	{
		// Clearing first means an early return or a NumberFormatException leaves nulls and "?"
		// rather than values from the previous refresh.
		clear();
	
		String inputRange = m_DSPResourceOwner.getInputRange();
		if ( ! INPUT_RANGE_TO_SENSITIVITY_MAP.containsKey( inputRange ) )
		{
			Log.error( this, 0, new StringBuffer( "Invalid input range: " ).append( inputRange ).toString() );
			return;  // not much else we can do
		}
		
		// Figure out the digitizer sensitivity
		BigDecimal recommendedSensitivity = (BigDecimal)INPUT_RANGE_TO_SENSITIVITY_MAP.get( inputRange );
		
		try
		{
			// Fields are assigned in order, so when a later value is not numeric, the ones already
			// set keep their new values and the rest stay null.
			BigDecimal softwareGain = new BigDecimal( m_DSPResourceOwner.getSoftwareGain() );
			m_digitizerSensitivity = recommendedSensitivity.multiply( softwareGain );
			
			m_massPositionLowThreshold = new BigDecimal( m_ArmResourceOwner.getMassPositionLowThreshold() );
			m_massPositionHighThreshold = new BigDecimal( m_ArmResourceOwner.getMassPositionHighThreshold() );
			m_sensorSensitivity = new BigDecimal( m_ArmResourceOwner.getSensorSensitivityThreshold() );
			m_sensorSensitivityUnits = m_ArmResourceOwner.getSensorSensitivityUnits();
			if (m_sensorSensitivityUnits == null)
			{
				m_sensorSensitivityUnits = UNKNOWN;
			}
			else if (m_sensorSensitivityUnits.startsWith( "V" ))
			{
				// Worry about standard units
				m_systemSensitivityUnits = new StringBuffer(DIGITIZER_UNITS_NUMERATOR).append( m_sensorSensitivityUnits.substring( 1 ) ).toString(); // strip off numerator
			}
			else
			{
				// non-standard units - system units stay unknown
				Log.error( this, 0, new StringBuffer( "Unrecognized sensor sensitivity units: " ).append( m_sensorSensitivityUnits ).toString() );
			}
			
			// This is computed even when the units were unrecognized; only the system units string
			// then stays "?".
			m_systemSensitivity = m_digitizerSensitivity.multiply( m_sensorSensitivity ).multiply( SCALING_FACTOR );
		}
		catch (NumberFormatException e)
		{
			Log.error( this, 0, new StringBuffer( "Value not a valid number: " ).append( e ).toString() );
		} 
	}


	/**
	 * Clear the properties.
	 */
	public void clear()
	{
		m_digitizerSensitivity = null;
		m_massPositionLowThreshold = null;
		m_massPositionHighThreshold = null;
		m_sensorSensitivity = null; 
		m_systemSensitivity = null; 
		m_sensorSensitivityUnits = UNKNOWN;
		m_systemSensitivityUnits = UNKNOWN;
	}
}
