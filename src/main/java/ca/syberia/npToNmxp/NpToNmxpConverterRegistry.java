package ca.syberia.npToNmxp;

import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.npToNmxp.converters.NpToNmxpConverter;
import ca.syberia.npToNmxp.converters.SohArmNpToNmxpConverter;
import ca.syberia.npToNmxp.converters.TimeSeriesNpToNmxpConverter;
import ca.syberia.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages a collection of {@link NpToNmxpConverter} objects. When converting
 * a packet, this class will create and return a new converter for that packet
 * type if one has not yet been created.
 */
class NpToNmxpConverterRegistry
{

	/**
	 * There is one converter per BandId. The SOH ARM band and its metadata band map to the same
	 * instance.
	 */
	private final Map<BandId, NpToNmxpConverter> m_converters = new HashMap<BandId, NpToNmxpConverter>();

	/**
	 * Get the correct converter for this BandId.
	 */
    NpToNmxpConverter get(BandId bandId)
    {
        // containsKey is used, not a null check, so a band stored with a null converter is not
        // created again and its warning is logged only once.
        if (!m_converters.containsKey(bandId))
        {
			m_converters.put(bandId, create(bandId));
        }
        return m_converters.get(bandId);
    }

    /**
     * Report status on all packets being processed.
     */
    void reportStatus(boolean reset)
    {
		for(NpToNmxpConverter converter : m_converters.values())
		{
			converter.reportStatus(reset);
		}
	}

	/**
	 * Create and return a new converter for the specified band ID.
	 */
    private NpToNmxpConverter create(BandId bandId)
    {
		// Whichever of ARM or ARM_META arrives first, the shared converter is built with the ARM
		// band id and registered under both ids.
		NpToNmxpConverter converter = null;
		if (bandId.isTimeSeries())
		{
			converter = new TimeSeriesNpToNmxpConverter(bandId);
		}
		else if (bandId.getBandName().equals(PredefinedTokens.BAND_SOH_ARM))
		{
			converter = new SohArmNpToNmxpConverter(bandId);
			m_converters.put(new BandId(bandId.getDataSource(),
					PredefinedTokens.BAND_SOH_ARM_META), converter);
		}
		else if (bandId.getBandName().equals(PredefinedTokens.BAND_SOH_ARM_META))
		{
			BandId sohArm = new BandId(bandId.getDataSource(), PredefinedTokens.BAND_SOH_ARM);
			converter = new SohArmNpToNmxpConverter(sohArm);
			m_converters.put(sohArm, converter);
		}

		if ( converter != null && Log.isVerbose())
			Log.verbose(this, 1,
					      "Creating new converter band " + bandId + " - "
					      + converter.getClass().getSimpleName() );
		else if ( converter == null )
			Log.warning(this, 2,
					        "Unconvertible data in band " + bandId);
		// Null is stored for unconvertible bands too, so get returns null for them from then on.
		m_converters.put(bandId, converter);
		return converter;
    }
}
