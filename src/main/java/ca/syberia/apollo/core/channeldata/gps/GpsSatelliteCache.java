/*
 * Singleton holding one GpsSatellite per GPS satellite channel of the local instrument and keeping
 * them in step with new data. Each getGpsSatellites call first runs ensureUpToDate. On the first
 * call it builds the slots; on later calls it compares the time of the latest slot-1 PRN packet
 * with the last time seen and clears every slot when the time changed, so their lazy lookups
 * refetch. The returned list is a copy, but the GpsSatellite objects inside it are shared.
 */
package ca.syberia.apollo.core.channeldata.gps;

import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.packet.np.core.NPPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GpsSatelliteCache
{
	/**
	 * Fallback slot count, used when metadata lists no GPS satellite channels.
	 */
	private final static int DEFAULT_NUM_SATELLITE_CHANNELS = 12;

	private final List<GpsSatellite> m_gpsSatellites = new ArrayList<GpsSatellite>(DEFAULT_NUM_SATELLITE_CHANNELS);

	private int m_numSatelliteChannels = 0;

	private long m_lastGpsPacketTime = 0; 

	private static GpsSatelliteCache s_instance = new GpsSatelliteCache();

	private final NmxField m_satelliteDetailsUri;

	public static GpsSatelliteCache get()
	{
		return s_instance;
	}
	
	private GpsSatelliteCache()
	{
		// The slot-1 PRN channel serves as the marker whose packet time signals a new batch of
		// satellite data.
		m_satelliteDetailsUri = GpsSatellite.createIndexedChannelUri(MyInstrumentId.get(), PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_PRN, 1);
	}

	private void ensureUpToDate()
	{
		NPPacket packet = null;
		
		if ( m_gpsSatellites.isEmpty() )
		{
			// On first use the slots are built and the current packet's time recorded; no clear is
			// needed because new slots hold nothing cached.
			packet = DataGuruFinder.get().getCurrentPacket(m_satelliteDetailsUri);
			buildSatellites();
		}
		else
		{
			// look for new packet
			packet = DataGuruFinder.get().getPacket(m_satelliteDetailsUri);
			if ( packet != null )
			{
				if (packet.getTime() != m_lastGpsPacketTime)
				{
					clearAllSatellites();
				}
			}
		}
		// A missing packet leaves the stored time unchanged, so the next packet is compared with
		// the last one actually seen.
		m_lastGpsPacketTime = packet == null ? m_lastGpsPacketTime : packet.getTime();
	}


	private void clearAllSatellites()
	{
		for ( GpsSatellite satellite : m_gpsSatellites)
		{
			satellite.clear();
		}
	}
	
	private void buildSatellites()
	{
		final int numSatellites = getNumGpsSatelliteChannels();
		
		for(int i = 0; i < numSatellites; i++)
		{
			// Indices are 1-based to match the slot URIs; for example 12 channels give satellites
			// 1 to 12.
			GpsSatellite satellite = new GpsSatellite(MyInstrumentId.get(), (i + 1));
			m_gpsSatellites.add(satellite);
		}
	}

	public synchronized List<GpsSatellite> getGpsSatellites()
	{
		ensureUpToDate();
		return new ArrayList<GpsSatellite>(m_gpsSatellites);
	}
	
	public int getNumGpsSatelliteChannels()
	{
		// Zero means "not yet known". When metadata lists no satellite channels, the default 12 is
		// returned without being stored, so the metadata is consulted again next time. When there
		// is no instrument metadata, 0 is returned.
		if (m_numSatelliteChannels == 0 )
		{
			InstrumentMetadata instrMetadata = MetadataFinder.getGlobal().getInstrumentMetadata(MyInstrumentId.get());
			if (instrMetadata != null)
			{
				final Collection<NmxField> satelliteChannels = instrMetadata.getChannels(PredefinedTokens.NMX_TYPE_SATELLITE, PredefinedTokens.NMX_TYPE_GPS); 
				if ( satelliteChannels == null || satelliteChannels.isEmpty() )
				{
					return DEFAULT_NUM_SATELLITE_CHANNELS;
				}
				m_numSatelliteChannels = satelliteChannels.size();
			}
		}
		return m_numSatelliteChannels;
	}

}
