/*
 * Decides on each process() call whether to send a metadata packet for the generator's band to the
 * packet processor. The first call always asks the generator for a packet and keeps it only if its
 * triples differ from the most recent packet. Later calls regenerate only when no packet exists
 * yet or the generator asks for new metadata. A packet is sent when it is new or when the
 * externally incremented frequency counter reaches the configured frequency.
 */
package ca.syberia.apollo.core.meta;

import ca.syberia.apollo.core.channeldata.packetsource.PacketProcessor;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSequencerImpl;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.RdfModel;

public class MetadataSequencerImpl extends PacketSequencerImpl implements MetadataSequencer {
	private final MetadataGenerator m_generator;
	private final PacketProcessor m_packetProcessor; 
	private boolean m_checkedFirstMetaPacket = false;
	private final int m_metaFrequency;
	private int m_frequencyCounter;
	
	public MetadataSequencerImpl(
			PacketProcessor processor, 
			MetadataGenerator generator,
			int metaFrequency) {
		super(generator.getMetaBandId());
		m_metaFrequency = metaFrequency;
		m_packetProcessor = processor;
		m_generator = generator;
	}
	
	public boolean process() {
		boolean needsNew = getMostRecentPacket() == null || getGenerator().needsNewMetadata();
		NPPacket packet = getMostRecentPacket();
		if (!m_checkedFirstMetaPacket) {
			// first time through, keep the packet we have if the newly
			// generated one carries identical metadata
			m_checkedFirstMetaPacket = true;
			
			NPPacket newPacket = getGenerator().generateMetaPacket();
			// A null or identical packet leaves the existing one in place, so an unchanged startup
			// packet takes no new sequence number.
			if (newPacket != null && !isMetadataTheSame(packet, newPacket)) {
				setNextPacket(newPacket);
				packet = newPacket;
				needsNew = true;
			}
		}
		else if (needsNew) {
			packet = generateNextPacket();
		}
		// needsToProcessMetaPacket runs before needsNew is checked, so a due counter is reset even
		// when a new packet would be sent anyway; with no packet the counter is not checked and
		// keeps counting.
		if (packet != null) {
			// either it's the correct frequency or need 
			// to send it because of new metadata
			if (needsToProcessMetaPacket() || needsNew) {
				process(packet);
				return true;
			}
		}
		return false;
	}

	private boolean isMetadataTheSame(NPPacket packet1, NPPacket packet2) {
		// A missing packet on either side counts as different; size and triple counts are compared
		// first as cheap rejections before full model equality.
		if (null == packet1 || null == packet2 ) {
			return false;
		}
		if (packet1.getSize() != packet2.getSize()) {
			return false;
		}
		RdfModel triples1 = packet1.getTriples();
		RdfModel triples2 = packet2.getTriples();
		if (triples1 == null || triples2 == null) {
			return false;
		}
		if (triples1.size() != triples2.size()) {
			return false;
		}
		return triples1.equals(triples2);
	}

	private NPPacket generateNextPacket() {
		NPPacket packet = getGenerator().generateMetaPacket();
		if (packet != null) {
			setNextPacket(packet);
		}
		return packet;
	}

	/**
	 * set a new metadata packet, and don't process it. 
	 * @param packet packet to keep; its sequence number is assigned here.
	 * @return same packet. 
	 */
	private NPPacket setNextPacket(NPPacket packet) {
		if (packet != null) {
			packet.setSeqNo(getNextSeqNo());
			setMostRecentPacket(packet);
		}
		return packet;
	}

	private void process(NPPacket packet) {
		m_packetProcessor.processPacket(packet);
	}

	private MetadataGenerator getGenerator() {
		return m_generator;
	}

	@Override
	public void incrementFrequencyCounter() {
		m_frequencyCounter++;
	}

	@Override
	public int getFrequencyCounter() {
		return m_frequencyCounter;
	}
	
	@Override
	public boolean needsToProcessMetaPacket() {
		boolean needsToProcess = false;
       // With frequency 3, the third increment makes this true and resets the counter to 0; a
       // frequency of 0 or less never triggers a periodic send.
       if (m_metaFrequency > 0 && getFrequencyCounter() >= m_metaFrequency) {
           needsToProcess = true;
           m_frequencyCounter = 0;
       }
       return needsToProcess;
	}
	
	@Override
	public void resetCounter() {
		m_frequencyCounter = m_metaFrequency; // the next frequency check processes a packet
	}
	
}
