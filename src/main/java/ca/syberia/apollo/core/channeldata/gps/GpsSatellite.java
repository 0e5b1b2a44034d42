/*
 * Represents one numbered GPS satellite slot of a data source. It reads the slot's PRN, azimuth,
 * elevation, signal level and acquisition flag from DataGuruFinder, using each channel's URI with
 * the slot index appended. Channel lookups are cached only once they succeed, so a missing channel
 * is looked up again on every later call. The formatted degree and signal strings are likewise
 * recomputed until they stop being "N/A". Integer getters return NULL_INTEGER when a value is
 * missing, blank or unparseable, and hasData relies on the PRN alone; clear drops every cached
 * lookup and string so the next reads fetch fresh values.
 */
package ca.syberia.apollo.core.channeldata.gps;

import ca.syberia.apollo.core.channeldata.ChannelInfo;
import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.apollo.core.channeldata.DataValueFormatter;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.util.Log;
import ca.syberia.util.NumberFormatter;

public class GpsSatellite
{
	private final int m_index;
	private final InstrumentId m_dataSource;
	private NmxField m_acquisitionFlag = null;
	private ChannelInfo m_azimuth = null;
	private ChannelInfo m_elevation = null;
	private ChannelInfo m_signalLevel = null;
	private ChannelInfo m_prn = null;

	/**
	 * Sentinel meaning "no value" for all integer getters, kept distinct from any real reading
	 * such as an azimuth of 0.
	 */
	public static final int NULL_INTEGER = Integer.MIN_VALUE;

	/**
	 * "N/A" doubles as the "not yet computed" marker that the string getters test before trying
	 * again.
	 */
	private String m_azimuthInDegree = "N/A";
	private String m_elevationInDegree = "N/A";
	private String m_signalLevelWithUnits = "N/A";

	public GpsSatellite(InstrumentId dataSource, int index)
	{
		m_index = index;
		m_dataSource = dataSource;
	}

	/**
	 * Resets the slot to its freshly constructed state while keeping the final index and data
	 * source, so the same object can serve the next batch of data.
	 */
	public void clear()
	{
		m_acquisitionFlag = null;
		m_azimuth = null;
		m_elevation = null;
		m_prn = null;
		m_signalLevel = null;
		m_azimuthInDegree = "N/A";
		m_elevationInDegree = "N/A";
		m_signalLevelWithUnits = "N/A";
	}

	public NmxField getAcquisitionFlag()
	{
		if (m_acquisitionFlag == null)
		{
			// A null result is stored as null, which leaves the field unset, so the lookup is
			// retried on the next call.
			m_acquisitionFlag = getValueAsField(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_ACQFLAG);
		}
		return m_acquisitionFlag;
	}

	public String getAcquisitionFlagLabel()
	{
		return DataValueFormatter.getLabel(getAcquisitionFlag());
	}

	/**
	 * Combines channel and index into an IndexedToken and appends it to the instrument's URI;
	 * GpsSatelliteCache uses it to build the slot-1 PRN URI.
	 */
	static NmxField createIndexedChannelUri(InstrumentId iid, NmxField channel, int index)
	{
		return NmxFieldFactory.addSuffixToUri(iid, IndexedToken.get(channel, index));
	}

	/**
	 * A slot counts as populated only when its PRN resolves to an integer, whatever the other
	 * channels hold.
	 */
	public boolean hasData()
	{
		return getPrn() != NULL_INTEGER;
	}

	public int getAzimuth()
	{
		return getValueAsInteger(getAzimuthInfo());
	}

	private ChannelInfo getAzimuthInfo()
	{
		if (m_azimuth == null)
		{
			ChannelInfo info = getChannelInfo(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_AZIMUTH);
			if (info == null)
			{ // not cached until data is available
				return null;
			}
			else
			{
				m_azimuth = info;
			}
		}
		return m_azimuth;
	}

	public int getElevation()
	{
		return getValueAsInteger(getElevationInfo());
	}

	private ChannelInfo getElevationInfo()
	{
		if (m_elevation == null)
		{
			ChannelInfo info = getChannelInfo(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_ELEVATION);
			if (info == null)
			{ // not cached until data is available
				return null;
			}
			else
			{
				m_elevation = info;
			}
		}
		return m_elevation;
	}

	public int getPrn()
	{
		return getValueAsInteger(getPrnInfo());
	}

	private ChannelInfo getPrnInfo()
	{
		if (m_prn == null)
		{
			ChannelInfo info = getChannelInfo(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_PRN);
			if (info == null)
			{ // not cached until data is available
				return null;
			}
			else
			{
				m_prn = info;
			}
		}
		return m_prn;
	}

	public int getSignalLevel()
	{
		return getValueAsInteger(getSignalLevelInfo());
	}

	private ChannelInfo getSignalLevelInfo()
	{
		if (m_signalLevel == null)
		{
			ChannelInfo info = getChannelInfo(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_SIGNAL_LEVEL);
			if (info == null)
			{ // not cached until data is available
				return null;
			}
			else
			{
				m_signalLevel = info;
			}
		}
		return m_signalLevel;
	}

	private InstrumentId getDataSource()
	{
		return m_dataSource;
	}

	protected int getIndex()
	{
		return m_index;
	}

	public String getAzimuthInDegrees()
	{
		//If azimuth string is null or unavailable, attempt to update it.
		if(m_azimuthInDegree == null || m_azimuthInDegree.equals("N/A"))
		{
			ChannelInfo info = getAzimuthInfo();
			NmxField valueUnit;
			if(info != null && getAzimuth() != NULL_INTEGER)
			{
				valueUnit = info.getUnits();
				// If the channel's units cannot be converted to degrees, the exception is
				// swallowed and the string stays "N/A", so the conversion is attempted again on
				// the next call.
				try 
				{
					// Converts from the channel's own units to degrees, then rounds to a whole
					// number; for example 44.6 degrees becomes "45" followed by the degrees label.
					double valueInDeg = DataValueFormatter.getValueInUnits(NmxNumber.get(getAzimuth()),valueUnit,
							PredefinedTokens.NMX_UNIT_DEGREES);
					//round to zero decimal place
					m_azimuthInDegree = ((int)NumberFormatter.round(valueInDeg,0))  + DataValueFormatter.getLabel(PredefinedTokens.NMX_UNIT_DEGREES,"");
				}
				catch(IncompatibleUnitsException e)
				{
				}
			}

		}
		return m_azimuthInDegree;
	}

	public String getElevationInDegrees()
	{
		if(m_elevationInDegree == null || m_elevationInDegree.equals("N/A"))
		{
			ChannelInfo info = getElevationInfo();
			NmxField valueUnit;
			if(info != null && getElevation() != NULL_INTEGER)
			{
				valueUnit = info.getUnits();
				try 
				{
					// Same conversion and rounding as the azimuth; a failed conversion leaves
					// "N/A" for a later retry.
					double valueInDeg = DataValueFormatter.getValueInUnits(NmxNumber.get(getElevation()),valueUnit,
							PredefinedTokens.NMX_UNIT_DEGREES);
					//convert double to int and round to zero decimal place
					m_elevationInDegree = ((int)NumberFormatter.round(valueInDeg,0)) + DataValueFormatter.getLabel(PredefinedTokens.NMX_UNIT_DEGREES,"");
				}
				catch(IncompatibleUnitsException e)
				{
				}
			}

		}
		return m_elevationInDegree;
	}

	public String getSignalLevelInAMU()
	{
		if(m_signalLevelWithUnits == null || m_signalLevelWithUnits.equals("N/A"))
		{
			ChannelInfo info = getSignalLevelInfo();
			NmxField valueUnit;
			if(info != null && getSignalLevel() != NULL_INTEGER)
			{
				valueUnit = info.getUnits();
				// The signal level is not converted: it is shown as the raw integer followed by
				// the label of whatever units the channel reports.
				m_signalLevelWithUnits = getSignalLevel() + DataValueFormatter.getLabel(valueUnit,"");
			}
		}
		return m_signalLevelWithUnits;
	}

	private NmxField getValueAsField(NmxField channel)
	{

		ChannelInfo info = getChannelInfo(channel);

		if (info == null )
		{
			return null;
		}
		else
		{
			return info.getValue();
		}
	}

	private ChannelInfo getChannelInfo(NmxField channel)
	{
		// Every call queries DataGuruFinder afresh, using this slot's data source and its
		// index-suffixed URI; any caching is done by the callers.
		ChannelInfo info = DataGuruFinder.get().getValue(getDataSource(),createIndexedChannelUri(getDataSource(), channel, getIndex()));
		return (info);
	}

	/**
	 * Maps a channel value to an int. Null info, a null value or the blank token give
	 * NULL_INTEGER, and numeric fields use intValue. Text is parsed only if it starts with a digit
	 * or sign, so "-12" gives -12, "12.5" is logged and gives NULL_INTEGER, and "abc" gives
	 * NULL_INTEGER without logging.
	 */
	private int getValueAsInteger(ChannelInfo info)
	{

		if (info == null )
		{
			return NULL_INTEGER;
		}
		NmxField value = info.getValue();

		if (value == null || value.equals(TokenConstants.BLANK_TOKEN))
		{
			return NULL_INTEGER;
		}
		else if (value.isNumber() )
		{
			return ((NmxNumber)value).intValue();
		}
		else
		{
			String valueString = value.toString();

			if (valueString.length() > 0)
			{
				char firstChar = valueString.charAt(0);
				if (Character.isDigit(firstChar) || firstChar == '+' || firstChar == '-')
				{
					try
					{
						return  Integer.parseInt(valueString);
					}
					catch (NumberFormatException e)
					{
						Log.debug(this, 1, "Cannot parse integer value for " + info.getChannel() + ":" + valueString);
						return  NULL_INTEGER;
					}
				}
				else
				{
					return NULL_INTEGER; // no leading digit or sign, possible error packet, return NULL
				}
			}

		}
		// Reached only when the value's text form is empty.
		return NULL_INTEGER;
	}
}
