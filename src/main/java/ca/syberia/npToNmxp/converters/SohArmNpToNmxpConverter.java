package ca.syberia.npToNmxp.converters;

import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.InternalServerException;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.npToNmxp.NpToNmxpServiceLocator;
import ca.syberia.npToNmxp.PacketSaver;
import ca.syberia.npToNmxp.bundleCreators.FastExternalSohBundleCreator;
import ca.syberia.npToNmxp.bundleCreators.GpsLocationBundleCreator;
import ca.syberia.npToNmxp.bundleCreators.InstrumentSohBundleCreator;
import ca.syberia.npToNmxp.bundleCreators.LibraGpsTimeQualityBundleCreator;
import ca.syberia.npToNmxp.bundleCreators.MultiGpsSatelliteInformationBundleCreator;
import ca.syberia.npToNmxp.bundleCreators.NmxpBundleCreator;
import ca.syberia.npToNmxp.bundleCreators.SlowExternalSohBundleCreator;
import ca.syberia.npToNmxp.bundleCreators.TimeServerPllBundleCreator;
import ca.syberia.packet.NmxPacket;
import ca.syberia.packet.SohPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.InvalidInputException;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.IOException;

/**
 * A class to convert Syberia Packets containing SOH ARM
 * data into Syberia Miniseed Packets.
 * <p>
 * When the SOH ARM meta is received, then the data will be processed.
 *
 * @see NPPacket
 * @see ca.syberia.packet.payload.core.SohArmMetaPayload
 */
public class SohArmNpToNmxpConverter extends AbstractSohNpToNmxpConverter
{
    /**
     * The minimum time between successive requests for metadata
     */
    private static final int METADATA_REQUEST_INTERVAL = 60000;  // once per minute
    /**
     * Root name of the file which will be used to store one SOH ARM Metadata packet.
     */
    static final String SOH_ARM_METADATA_PACKET_FILENAME = "_npToNmxpSohArmMeta.np";
    /**
     * The objects which convert Soh Arm pay loads into Nmxp bundles.
     */
    private final NmxpBundleCreator[] m_bundleCreators;
    /**
     * An object to save Syberia Packets to files and read them back.
     */
    private final PacketSaver m_packetSaver = new PacketSaver();
    /**
     * The last SOH ARM metadata packet that was received and processed.
     */
    private NPPacket m_lastMetadataPacket;
    /**
     * The time of the last request for SOH ARM metadata.
     */
    private long m_lastMetadataRequest = 0L;

    /**
     * Create a new converter for a particular band.
     *
     * @param bandId The band for which the data will be converted.
     */
    public SohArmNpToNmxpConverter( BandId bandId )
    {
        super( bandId );
        m_bundleCreators = getNmxpBundleCreators();
    }

    /**
     * Create the objects to convert Tim Payloads into Nmxp Bundles
     *
     * @return NmxpBundleCreator[]
     */
    private NmxpBundleCreator[] getNmxpBundleCreators()
    {
        // The order here is the order of bundles in each outbound SOH packet, since each creator
        // appends after the one before it.
        return new NmxpBundleCreator[]{
            new FastExternalSohBundleCreator()
            , new SlowExternalSohBundleCreator()
            , new InstrumentSohBundleCreator()
            , new GpsLocationBundleCreator()
            , new LibraGpsTimeQualityBundleCreator()
            , new TimeServerPllBundleCreator()
            , new MultiGpsSatelliteInformationBundleCreator()};
    }

    /**
     * Create one or more Nmxp Packets from a Syberia Packet.
     * This implementation checks whether the packet is metadata and either saves the metadata or creates Nmxp bundles.
     *
     * @param packet          The Syberia Packet that will be converted into Nmxp.
     * @param oldestSeqNumber The sequence number being used for the oldest packet.
     *                        This is used when deciding whether a Nmxp bundle is new (more recent) or old (less recent).
     * @return One or more Nmxp Packets contain data from this packet and other saved packets.
     * @throws InvalidInputException When the packet cannot be converted
     */
    @Override
    NmxPacket[] createNmxPackets( NPPacket packet, int oldestSeqNumber ) throws InvalidInputException
    {
        // A metadata packet yields no Nmxp output. It is saved, handed to every creator and kept
        // as the current metadata, and callers get null rather than an empty array.
        if( packet.getBandId().isMeta() )
        {
            processMetaPacket( packet );
            return null;
        }
        else if( haveMetadata( packet ) )
        {
            return processDataPacket( packet, oldestSeqNumber );
        }
        else
        {
            // A data packet without matching metadata is dropped, not queued. Only a throttled
            // request for the metadata numbered getMetaSeqNo() is sent.
            requestSohArmMetadata( packet.getBandId(), packet.getMetaSeqNo() );
            return null;
        }
    }

    /**
     * Check whether there is SOH ARM metadata which corresponds to packet described by this header
     *
     * @param dataPacket The Nmxp packet to check the metadata for.
     * @return <code>true</code> When the most recent metadata sequence number equals the metadata sequence
     *         number in the header of the packet.
     *         <code>false</code> When the most recent metadata sequence number does not equal the metadata sequence number
     *         in the header of the packet.
     */
    private boolean haveMetadata( NPPacket dataPacket )
    {
        // Memory is checked first, and the file is read only on a miss.
        boolean result = doesMetaPacketMatch( dataPacket );
        if( !result )
        {
            // if it is not already loaded then maybe it has been sent to disk.
            loadMetadataPacketFromFile( dataPacket );
            // The file holds one metadata packet per data source, so this can still fail when that
            // packet has a different sequence number.
            result = doesMetaPacketMatch( dataPacket );
        }
        return result;
    }

    /**
     * Does the last SOH ARM metadata packet match the data packet
     *
     * @param dataPacket The Nmxp packet to check the metadata for.
     * @return <code>true</code> When the most recent metadata sequence number equals the metadata sequence
     *         number in the header of the packet.
     *         <code>false</code> When the most recent metadata sequence number does not equal the metadata sequence number
     *         in the header of the packet.
     */
    private boolean doesMetaPacketMatch( NPPacket dataPacket )
    {
        // Matching is by number only: the data packet's metadata sequence number must equal the
        // stored metadata packet's sequence number. This is false until any metadata has been
        // processed.
        return m_lastMetadataPacket != null && dataPacket.getMetaSeqNo() == m_lastMetadataPacket.getSeqNo();
    }

    /**
     * Load the SOH ARM metadata so that it can be used to process the data packets.
     *
     * @param packet The packet which is being processed.
     */
    private void loadMetadataPacketFromFile( NPPacket packet )
    {
        NPPacket metaPacket = m_packetSaver.loadPacket( getMetadataPacketFilename( packet ) );
        if( metaPacket != null )
        {
            // A loaded packet is processed even if it does not match. It replaces the current
            // metadata and rewrites the same file.
            processMetaPacket( metaPacket );
        }
    }

    /**
     * A request for SOH ARM meta data will be sent to the data acquisition module.
     * The request will be sent only once per METADATA_REQUEST_INTERVAL
     * milliseconds.
     */
    private void requestSohArmMetadata( BandId sohArmBand, int metaSeqNo )
    {
        // m_lastMetadataRequest starts at 0, so the first request always goes out; after that, at
        // most one goes out per 60000 ms.
        if( System.currentTimeMillis() - m_lastMetadataRequest > METADATA_REQUEST_INTERVAL )
        {
            // The request targets the SOH ARM metadata band of the same data source.
            BandId sohArmMetadataBand = new BandId( sohArmBand.getDataSource(), PredefinedTokens.BAND_SOH_ARM_META );
            // The time range spans all times, and both ends of the sequence range are metaSeqNo,
            // narrowing the request to that one metadata number.
            DataRequest request = new DataRequest( InstrumentId.UNKNOWN, sohArmMetadataBand,
                new InclusiveExclusiveTimeRange( 0, Long.MAX_VALUE ), new SequenceRange( metaSeqNo, metaSeqNo ) );
            try
            {
                if( Log.isVerbose() )
                {
                    Log.verbose( this, 1, "Requesting Metadata #" + metaSeqNo + " for SOH ARM " + sohArmMetadataBand );
                }
                getDataAcquisition().requestPackets( request );
                // This is stamped only after a successful request, so after an IOException or
                // InternalServerException the next unmatched data packet retries at once.
                m_lastMetadataRequest = System.currentTimeMillis();
            }
            catch( IOException e )
            {
                Log.error( this, 100, "Could not request SOH ARM metadata", e );
            }
            catch( InternalServerException e )
            {
                Log.error( this, 100, "Could not request SOH ARM metadata", e );
            }
        }
    }

    /**
     * Get the object which will provide access to waveform data and metadata
     *
     * @return DataAcquisition
     */
    private DataAcquisition getDataAcquisition()
    {
        // Assumes the global service locator is an NpToNmxpServiceLocator; any other type throws
        // ClassCastException.
        return ( (NpToNmxpServiceLocator)GlobalServiceLocator.getServiceLocator() ).getDataAcquisition();
    }

    /**
     * Process the packet and create an NMXP bundle
     *
     * @param npPacket        The most recent data packet which has been received.
     * @param oldestSeqNumber Sequence number of the oldest packet in the Ring.
     * @return The Nmxp packet which contains bundles made from this packet and other saved packets.
     */
    private NmxPacket[] processDataPacket( NPPacket npPacket, int oldestSeqNumber ) throws InvalidInputException
    {
        // This builds one 272-byte SOH packet. The header goes first, each creator appends at the
        // running offset, and the rest is padded with null bundles, so the creators together must
        // fit in what the header leaves.
        byte[] guts = new byte[ 272 ];
        int offset = createSohPacketHeader( npPacket, guts );    // we create one outbound packet and keep adding
        long timeInSeconds = Time.nanosToSeconds( npPacket.getTime() );
        TriplesBundle triples = npPacket.getTriples();
        for( NmxpBundleCreator creator : m_bundleCreators )
        {
            int bytesUsed = creator.makeBundle( npPacket, triples, timeInSeconds, guts, offset );
            // A result below 1 means the creator wrote nothing for this packet.
            if( bytesUsed < 1 && Log.isDebug() )
            {
                Log.debug( this, 5, "Creator: " + creator.getClass().getSimpleName() + " had no data for " + npPacket.getBandId() );
            }
            offset += bytesUsed;
        }

        if( Log.isDebug() )
        {
            Log.debug( this, 6, "Made " + offset + "bytes of new bundles for " + npPacket.getBandId() + " #" + npPacket.getSeqNo() );
        }
        fillPacketWithNullBundles( guts, offset );
        SohPacket sohPacket = new SohPacket( guts, oldestSeqNumber );   // make a Nmxp packet from the byte array
        return new NmxPacket[]{sohPacket};
    }

    /**
     * A new metadata packet has been received. So save it and process it.
     *
     * @param packet A packet which contains SOH ARM metadata.
     */
    private void processMetaPacket( NPPacket packet )
    {
        // The packet is saved before processing and overwrites this data source's file, so the
        // file holds the latest metadata seen. m_lastMetadataPacket is set only after every
        // creator has the metadata.
        m_packetSaver.savePacket( getMetadataPacketFilename( packet ), packet );
        MetaBundle metadata = new MetaBundle( packet.getTriples() );
        for( NmxpBundleCreator creator : m_bundleCreators )
        {
            creator.processMetadata( metadata );
        }
        m_lastMetadataPacket = packet;
    }

    /**
     * Make the name of the file which will contain a SOH ARM metadata packet.
     *
     * @param packet An incoming SOH ARM metadata packet
     * @return The name of the file in which the SOH ARM metadata packet might be saved.
     */
    private String getMetadataPacketFilename( NPPacket packet )
    {
        // The name is keyed only by data source, so every SOH ARM metadata packet of a source
        // shares one file.
        return packet.getBandId().getDataSource() + SOH_ARM_METADATA_PACKET_FILENAME;
    }
}
