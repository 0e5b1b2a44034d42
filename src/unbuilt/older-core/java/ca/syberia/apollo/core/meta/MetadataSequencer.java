package ca.syberia.apollo.core.meta;

import ca.syberia.apollo.core.channeldata.packetsource.PacketProcessor;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSequencer;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSource;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;

/**
 * A sequencer that generates metadata packets.
 *
 */
public class MetadataSequencer extends PacketSequencer
{
    /**
     * The generator supplies the band id at construction, and later supplies every meta packet.
     */
    private final MetadataGenerator m_generator;
    private final PacketSource m_packetSource;
    private final PacketProcessor m_packetProcessor;
    /**
     * Set on the first pass with reporting enabled. That first pass compares freshly generated
     * metadata with the last recorded packet instead of trusting needsNewMetadata().
     */
    private boolean m_checkedFirstMetaPacket = false;
    
    /**
     * constructor
     * @param processor packet processor
     * @param control packet control
     * @param generator metadata generator
     * @param metaFrequency the metadata publish frequency
     */
    public MetadataSequencer(PacketProcessor processor,
                             PacketSource control,
                             MetadataGenerator generator,
                             int metaFrequency)
    {
        // The band id and publish frequency go to PacketSequencer, which keeps the most recent
        // packet and hands out sequence numbers.
        super(generator.getMetaBandId(), metaFrequency);
        m_packetProcessor = processor;
        m_generator = generator;
        m_packetSource = control;
    }
    
    
    /**
     * Checks the metadata generator and sends out meta packets if they
     * need to be sent out. The meta packet gets processed as well.
     * @return true if a meta packet was processed
     */
    public boolean process()
    {
        // See if the packet source has metadata reporting enabled
        if (m_packetSource.isReportingEnabled())
        {
            // Ask the generator if they need to generate new metadata.
            boolean needsNew = getMostRecentPacket() == null ||
                               getGenerator().needsNewMetadata();
            // Holds the last recorded packet, or null if none has been recorded. It is sent again
            // unchanged when only needsToProcessMetaPacket() asks for it.
            NPPacket packet = getMostRecentPacket();
            if (!m_checkedFirstMetaPacket)
            {
                // Set before generating, so the first-pass check runs only once even if generation
                // yields the same metadata.
                m_checkedFirstMetaPacket = true;
                NPPacket newPacket = getGenerator().generateMetaPacket();
                // A null recorded packet never counts as the same, so the first pass with no
                // history always records the generated packet and gets a new sequence number. If
                // the metadata matches, the old packet and its sequence number are kept. In that
                // case needsNew keeps the generator's own answer.
                if (!isMetadataTheSame(packet, newPacket))
                {
                    // The metadata has changed.
                    setNextPacket(newPacket);
                    packet = newPacket;
                    needsNew = true;
                }
            }
            else if (needsNew)
            {
                // Need to generate new metadata
                packet = generateNextPacket();
            }
            // A packet is sent either when the base sequencer says it is due or when new metadata
            // was just recorded.
            if (needsToProcessMetaPacket() || needsNew)
            {
                // A packet has been generated/updated. Process it.
                process(packet);
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Determines if 2 packets carry the same metadata triples.
     * @param packet1 first packet
     * @param packet2 second packet
     * @return true if the packets are the same
     */
    private boolean isMetadataTheSame(NPPacket packet1, NPPacket packet2)
    {
        if (packet1 == null || packet2 == null)
        {
            return false;
        }
        TriplesBundle triples1 = packet1.getTriples();
        TriplesBundle triples2 = packet2.getTriples();
        if (triples1 == null || triples2 == null || triples1.size()  != triples2.size())
        {
            return false;
        }
        return triples1.equals(triples2);
    }


    /**
     * Generate the next meta packet.
     * @return the generated packet
     */
    private NPPacket generateNextPacket()
    {
        // Generate a new meta data packet
        NPPacket packet = getGenerator().generateMetaPacket();
        // Set the packet to this new packet
        setNextPacket(packet);
        return packet;
    }
    
    
    /**
     * Set the next packet.
     * @param packet new packet
     * @return the packet
     */
    private NPPacket setNextPacket(NPPacket packet)
    {
        // A null packet is returned as is. It takes no sequence number and leaves the most recent
        // packet unchanged.
        if (packet != null)
        {
            // The sequence number is assigned before the packet becomes the most recent one. The
            // packet carries it from then on.
            packet.setSeqNo(getNextSeqNo());
            setMostRecentPacket(packet);
        }
        return packet;
    }
    
    
    /**
     * Send the packet to the configured processor.
     * @param packet the packet to be sent
     */
    private void process(NPPacket packet)
    {
        m_packetProcessor.processPacket(packet);
    }
    
    
    /**
     * Gets the generator for the metadata.
     * @return the metadata generator
     */
    private MetadataGenerator getGenerator()
    {
        return m_generator;
    }
}
