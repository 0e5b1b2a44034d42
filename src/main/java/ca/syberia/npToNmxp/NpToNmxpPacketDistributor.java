/*
 * Receives NP packets as an observer, turns them into NMXP packets and hands them to a
 * PacketHandler. SOH controller data packets go to the tracker and SOH controller metadata packets
 * go to the per-source SourceData; each of these is also saved to a file named after its data
 * source. Any other packet is converted only once the tracker has oldest sequence numbers for it.
 * Until then, the saved controller files are replayed and the packet is cached in its SourceData.
 * Counters on processed and sent packets are logged by a status report at most every two minutes.
 */
package ca.syberia.npToNmxp;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.npToNmxp.converters.NpToNmxpConverter;
import ca.syberia.packet.NmxPacket;
import ca.syberia.packet.PacketHandler;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.util.InvalidInputException;
import ca.syberia.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts NP packets to NMXP packets and distributes them, using the
 * oldest sequence numbers provided by the tracker for each band.
 */
class NpToNmxpPacketDistributor implements NpPacketObserver, SourceDataRegistry
{
	/**
	 * Each saved file name is the data source followed by one of these suffixes, so every source
	 * keeps its own latest controller metadata and controller data packet.
	 */
	final static String SOH_CONTROLLER_METADATA_PACKET_FILENAME = "_npToNmxpSohControllerMeta.np";
	final static String SOH_CONTROLLER_DATA_PACKET_FILENAME = "_npToNmxpSohControllerData.np";

	/**
	 * One SourceData per data source, created on first use by getSourceData.
	 */
	private final Map<NmxField, SourceData> m_sourceData = new HashMap<NmxField, SourceData>();
	private final NpToNmxpConverterRegistry m_registry = new NpToNmxpConverterRegistry();
	private final OldestSeqNumberTracker m_tracker;
	private final PacketSaver m_packetSaver = new PacketSaver();

	private final NmxpBandIdConverterImpl m_nmxpBandIdConverterImpl;
	private final PacketHandler m_nmxpPacketSender;

    /** Interval in milliseconds before status report is logged */
    private static final int STATUS_REPORT_INTERVAL = 2 * 60 * 1000;

	/**
	 * The metadata and received counters are not cleared by resetCounters; only processed and sent
	 * counts and the reset time are.
	 */
	private int m_metadataReceived = 0;
    private int m_nmxpPacketsSent = 0;
    private int m_npPacketsProcessed = 0;
    private int m_npPacketsReceived;
    private long m_lastStatusTime = 0;
    private long m_timeOfLastReset = System.currentTimeMillis();

    public NpToNmxpPacketDistributor(
            NmxpBandIdConverterImpl nmxpBandIdConverterImpl,
            OldestSeqNumberTracker tracker,
            PacketHandler packetSender)
    {
        m_nmxpBandIdConverterImpl = nmxpBandIdConverterImpl;
        m_tracker = tracker;
        m_nmxpPacketSender = packetSender;
    }

	/**
	 * The controller data test comes first, then metadata, then ordinary packets; any exception is
	 * logged as warning 9 so the next packet is still handled.
	 */
	public void processPacket(NPPacket packet)
	{
		try
		{
        	SourceData sourceData = getSourceData(packet.getBandId().getDataSource());

			if (isSohControllerData(packet))
			{
				processSohControllerDataPacket(packet, sourceData);
			}
			else if (isSohControllerMeta(packet))
			{
				processSohControllerMetaPacket(packet);
				incrementMetadataReceived();
			}
			else
			{
				processOrCachePacket(packet);
			}
		}
		catch (Exception e)
		{
			Log.warning(this, 9, "Error distributing packet", e);
		}
	}
	
	/**
	 * Saving before the tracker sees the packet means the file holds the latest controller data
	 * even if tracker processing throws.
	 */
	private void processSohControllerDataPacket(NPPacket packet, SourceData sourceData)
	{
		m_packetSaver.savePacket(packet.getBandId().getDataSource() + SOH_CONTROLLER_DATA_PACKET_FILENAME, packet);
		getTracker().processSohController(packet, sourceData);
	}

	private void processSohControllerMetaPacket(NPPacket packet)
	{
		m_packetSaver.savePacket(packet.getBandId().getDataSource() + SOH_CONTROLLER_METADATA_PACKET_FILENAME, packet);
		getSourceData(packet.getBandId().getDataSource()).processSohControllerMetaPacket(packet);
	}

	private boolean isSohControllerData(NPPacket npPacket)
	{
		return npPacket.getBandId().getBandName().equals(PredefinedTokens.BAND_SOH_CONTROLLER);
	}
	
	private boolean isSohControllerMeta(NPPacket npPacket)
	{
		return npPacket.getBandId().getBandName().equals(PredefinedTokens.BAND_SOH_CONTROLLER_META);
    }

    /**
     * Lazily creates and registers the SourceData, giving it this object and the tracker.
     */
    public SourceData getSourceData(NmxField dataSrc)
    {
        SourceData sData = m_sourceData.get(dataSrc);
        if (sData == null)
        {
            sData = new SourceDataImpl(dataSrc, this, getTracker());
            m_sourceData.put(sData.getDataSource(), sData);
        }
        return sData;
    }

	/**
	 * Determines if the data source of the specified band is version two.
	 * Precondition: source data for the band's data source already exists,
	 * which is only certain once a packet from that source has been processed.
	 */
	public boolean isVersionTwo(BandId band)
	{
		return m_sourceData.get(band.getDataSource()).isVersionTwo();
	}

	OldestSeqNumberTracker getTracker()
	{
		return m_tracker;
	}
	
	/**
	 * Flow: count the packet, then check the tracker; if numbers are missing, replay the saved
	 * files and ask the tracker again with the controller request; if still missing, cache and
	 * stop.
	 */
	private void processOrCachePacket(NPPacket packet)
	{
		if ( Log. isDebug() )
			Log.debug(this, 230, "NPPacket received; " + packet);

		incrementNpPacketsReceived();
		
		SourceData sData = getSourceData(packet.getBandId().getDataSource());
		
		if ( !getTracker().haveOldestSeqNumbers(packet) )
		{
			// no oldest sequence numbers yet for this packet; try the saved files
			loadOldestSeqNumbersFromFiles(packet.getBandId().getDataSource());
			getTracker().requestSohController(packet, sData);

			if ( ! getTracker().haveOldestSeqNumbers(packet) )
			{
				// cache packet while awaiting the oldest sequence numbers
				sData.cachePacket(packet);
				return;
			}	
		}
		
		// Cached packets for the source are handled before the current one so output stays in time
		// order.
		sData.processCache();  // enforce time sequence 

		distributePacket(packet);
	}

	/**
	 * Metadata is replayed first; the saved controller data packet is then sent back through
	 * processPacket, and only when the tracker already has oldest numbers for that packet.
	 */
	private void loadOldestSeqNumbersFromFiles( NmxField dataSource )
	{
		NPPacket packet = m_packetSaver.loadPacket(dataSource + SOH_CONTROLLER_METADATA_PACKET_FILENAME);

		if ( packet != null )
			processSohControllerMetaPacket( packet );

		packet = m_packetSaver.loadPacket(dataSource + SOH_CONTROLLER_DATA_PACKET_FILENAME);
		if ( packet != null && getTracker().haveOldestSeqNumbers(packet) )
			processPacket( packet );
	}

	private NpToNmxpConverter getConverter(NPPacket packet)
	{
		return m_registry.get(packet.getBandId());
	}

	/**
	 * A band with no converter is not counted at all; a conversion that throws or returns null
	 * still counts as one processed NP packet.
	 */
	void distributePacket(NPPacket packet)
	{
		NpToNmxpConverter converter = getConverter(packet);
        if (converter != null)
        {
			NmxPacket[] nmxPackets = null;
			try
			{
				nmxPackets = converter.convertPacket(packet, getTracker().getOldestSeqNumber(packet));
		    }
			catch (InvalidInputException e)
			{
				Log.error(this, 234, "NPPacket was unable to parse to Nmxp Packets.  Band: " + packet.getBandId(), e);
			}
			if (nmxPackets == null)
			{
				if ( Log.isDebug())
					Log.debug(this, 31, packet.getBandId() + " not translatable to NaqsServer.");
			}
			else
			{
				distributePacket(nmxPackets);
				// The sent counter grows by the array length, e.g. a conversion yielding 3 NMXP
				// packets adds 3.
				incrementNmxpPacketsSent(nmxPackets.length);
				for (int i=0; i<nmxPackets.length; i++)
					updateBandIdMap(nmxPackets[i], packet);
			}
			incrementNpPacketsProcessed();
		}
	}

	private void updateBandIdMap(NmxPacket nmxPacket, NPPacket npPacket)
	{
		m_nmxpBandIdConverterImpl.updateBandIdMap(nmxPacket, npPacket);
	}

    private void distributePacket(NmxPacket[] packets)
    {
		 // The status check is made on each batch before sending, so reports appear only while
		 // batches are being sent.
		 statusReport();
		 if(packets == null)
		 {
		 	return;
		 }
		 for(int i = 0; i < packets.length; ++i)
		 {
		 	if(packets[i] != null)
		 	{
		 		getNmxpPacketSender().put(packets[i]);
		 	}
		 }
    }

    private PacketHandler getNmxpPacketSender()
	{
		return m_nmxpPacketSender;
	}

	private void statusReport()
	{
        // m_lastStatusTime starts at 0, so the first batch triggers a report at once; after that a
        // report with reset runs when more than 120000 ms have passed.
        if (System.currentTimeMillis() - getLastStatusTime() > STATUS_REPORT_INTERVAL)
        {
            reportStatus(true);
			setLastStatusTime(System.currentTimeMillis());
		}
	}

    /**
     * Converter reports run first, then the totals since the last reset are logged, and only then
     * are counters reset when asked.
     */
    public void reportStatus(boolean reset)
    {
		m_registry.reportStatus(reset);

        if ( Log.isInfo() )
        {
			String dateString = "Since " + NpToNmxp.TIME_FORMAT.format(getTimeOfLastReset());
			Log.info(this, 235, dateString + " Packets processed: " +
								getNpPacketsProcessed() + ", sent: " + getNmxpPacketsSent());
		}

        if ( reset )
            resetCounters();
    }

	private long getLastStatusTime()
	{
		return m_lastStatusTime;
	}

	private void setLastStatusTime( long time )
	{
		m_lastStatusTime = time;
	}

	public void incrementMetadataReceived()
	{
		setMetadataReceived(getMetadataReceived() + 1);
	}

	private int getMetadataReceived()
	{
		return m_metadataReceived;
	}

	private void setMetadataReceived(int i)
	{
		m_metadataReceived = i;
	}

	public void incrementNpPacketsReceived()
	{
		m_npPacketsReceived++;
	}

	public int getNpPacketsProcessed()
	{
		return m_npPacketsProcessed;
	}

	public int getNmxpPacketsSent()
	{
		return m_nmxpPacketsSent;
	}

    
    public void resetNpPacketsReceived()
    {
        m_npPacketsReceived = 0;
    }
    
    public int getNpPacketsReceived()
    {
        return m_npPacketsReceived;
    }


	public long getTimeOfLastReset()
	{
		return m_timeOfLastReset;
	}

	public void incrementNmxpPacketsSent(int numberOfPackets)
	{
		m_nmxpPacketsSent += numberOfPackets;
	}

	public void incrementNpPacketsProcessed()
	{
		m_npPacketsProcessed ++;
	}

    public void resetCounters()
    {
		setTimeOfLastReset(System.currentTimeMillis());
		resetNpPacketsProcessed();
		resetNmxpPacketsSent();
    }

    public void resetNmxpPacketsSent()
    {
        m_nmxpPacketsSent = 0;
    }

    public void resetNpPacketsProcessed()
    {
        m_npPacketsProcessed = 0;
    }

	private void setTimeOfLastReset(long l)
	{
		m_timeOfLastReset = l;
	}

}
