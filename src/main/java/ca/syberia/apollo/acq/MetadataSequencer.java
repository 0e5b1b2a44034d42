package ca.syberia.apollo.acq;

import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.BandId;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

/**
 * Metadata sequence number incrementor. Stores last packet so that it can detect changes in future packets.
 */
public class  MetadataSequencer {
    private int m_seqNo = -1;
    private BandId m_bandId;
    private NPPacket m_metaPacket;
    private TriplesBundle m_triples;

    public MetadataSequencer(BandId metadataBandId) {
        m_bandId = metadataBandId;
    }

    /**
     * Determines whether this meta data has changed. If so, the sequence number is incremented,
     * set on the packet and the packet is stored.
     *
     * @param metaPacket    new metadata packet
     * @param alwaysProcess true if the current packet should be stored even if there is no seq no change
     * @return true if the seq no was updated
     */
    public boolean processMetaPacket(NPPacket metaPacket, boolean alwaysProcess) {
        // A change bumps the sequence number, stamps it on the new packet, caches that packet and
        // stores it.
        if (hasChanged(metaPacket)) {
            incrementSeqNo();
            metaPacket.setSeqNo(getSeqNo());
            setPacket(metaPacket);
            storePacket(metaPacket);
            return true;
        }
        else if (alwaysProcess) {
            // With no change, it stores the cached packet again, not the new one, and the new
            // packet is discarded.
            storePacket(getPacket());
        }
        return false;
    }

    /**
     * With nothing cached or found in the store, the packet always counts as changed. Sizes are
     * compared first so unequal bundles skip the full equals.
     */
    protected boolean hasChanged(NPPacket metaPacket) {
        if (getTriples() == null)
            return true;
        TriplesBundle newTriples = metaPacket.getTriples();
        return !(getTriples().size() == newTriples.size() &&
               getTriples().equals(newTriples));
    }

    private void storePacket(NPPacket packet) {
        AcquisitionManager.instance().processNPPacket(packet, false);
    }

    /**
     * -1 means no number is known yet, so the first change gets 0. A number loaded from the store
     * with value 7 makes the next change 8.
     */
    private void incrementSeqNo() {
        if (m_seqNo < 0)
            m_seqNo = 0;
        else {
            if (m_seqNo == 0 && getPacket() == null)
                // no packet has been set yet, so keep the seq no at 0
                return;
            m_seqNo++;
        }
    }

    /**
     * The first call loads the last stored packet. If the store has nothing, it starts at 0.
     */
    public int getSeqNo() {
        if (m_seqNo < 0) {
            init();
            if (m_seqNo < 0)
                m_seqNo = 0;
        }
        return m_seqNo;
    }

    protected TriplesBundle getTriples() {
        if (m_triples == null)
            init();
        return m_triples;
    }

    public NPPacket getPacket() {
        if (m_metaPacket == null)
            init();
        return m_metaPacket;
    }

    /**
     * The counter is taken from the packet, so the cache, the triples and the sequence number
     * always describe the same packet.
     */
    private void setPacket(NPPacket packet) {
        m_metaPacket = packet;
        m_triples = packet.getTriples();
        m_seqNo = packet.getSeqNo();
    }

    /**
     * A failure here is only logged and the fields stay unset. The next getter that finds them
     * null tries the store again.
     */
    private void init() {
        try {
            NPPacket lastPacket = NPStore.instance().getMostRecentPacket(getBandId());
            if (lastPacket != null)
                setPacket(lastPacket);
        }
        catch (Exception e) {
            if (Log.isWarning())
                Log.warning(this, 1, "Problem getting the most recent packet for " + getBandId(), e);
        }
    }

    private BandId getBandId() {
        return m_bandId;
    }
}
