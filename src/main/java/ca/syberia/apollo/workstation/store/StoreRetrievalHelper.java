/*
 * Looks up the newest value of a given type on an instrument's BAND_SOH_ARM band, no newer than a
 * time limit. The helper asks the store for the most recent packet that a matcher accepts. For
 * each packet, the matcher merges the instrument's metadata with the packet's own triples and
 * keeps any value found as a side effect. The helper reads that value back after the search.
 */
package ca.syberia.apollo.workstation.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.meta.MetadataException;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.io.IOException;

public class StoreRetrievalHelper
{
    private StoreRetrievalHelper()
    {
    }

    public static NmxField getMostRecentArmSohValueOfTypeNotNewerThan(RetrievalStore store,
            InstrumentId instrumentId, Token valueForFirstRelationship, long maxTime) throws IOException
    {
        BandId bandId = BandId.get(instrumentId, PredefinedTokens.BAND_SOH_ARM);

        GetMostRecentValueMatcher matcher = new GetMostRecentValueMatcher(store.getId(), bandId, valueForFirstRelationship, maxTime);
        NPPacket associatedPacket = null;

        try
        {
            // The range is inclusive-exclusive, so maxTime + 1 keeps maxTime itself in range. With
            // maxTime 1000, time 1000 is included and 1001 is not.
            associatedPacket = store.getMostRecentMatchingPacket(bandId, matcher, new InclusiveExclusiveTimeRange(0L, maxTime + 1L));
        }
        catch (StoreException e)
        {
            // A StoreException is only logged. associatedPacket stays null and the method goes on
            // to return null, while an IOException still propagates to the caller.
            Log.error(StoreRetrievalHelper.class, 1,
                    "Could not get the associated arm soh packet from Store " + store.getId(), e);
        }

        NmxField value = matcher.getValue();

        // Null is returned unless a packet came back and the matcher recorded a value.
        if (associatedPacket == null || value == null)
        {
            Log.error(StoreRetrievalHelper.class, 2,
                    "Could not find an arm soh packet with a value for type " + valueForFirstRelationship);
            return null;
        }
        return value;
    }

    private static class GetMostRecentValueMatcher implements NpPacketMatcher
    {
        private final String m_storeId;
        private final long m_maxTime;
        private final BandId m_band;
        private final Token m_type;
        private NmxField m_value = null;

        public GetMostRecentValueMatcher(String storeId, BandId band, Token type, long maxTime)
        {
            m_storeId = storeId;
            m_maxTime = maxTime;
            m_band = band;
            m_type = type;
        }

        public NmxField getValue()
        {
            return m_value;
        }

        @Override
        public boolean matches(NPPacket packet)
        {
            // Rejects by end time, so a packet that starts at or before maxTime but ends after it
            // is refused.
            if (packet.getEndTime() > m_maxTime)
            {
                return false;
            }

            MetaBundle metaBundle;
            try
            {
                // The instrument's metadata packet for this packet supplies the base triples. The
                // packet's own triples are added next, so the type lookup sees both.
                metaBundle = new MetaBundle(MetadataFinder.getUniversal().getAllMetadata(m_storeId)
                    .getInstrumentMetadata(m_band.getDataSource()).getMetadataPacketFor(packet).getTriples());
            }
            catch (MetadataException e)
            {
                Log.error(this, 3, "Error getting instrument metadata", e);
                return false;
            }

            ((NmxRdfModel) metaBundle).addTriples(packet.getTriples());
            NmxField value = ((NmxRdfModel) metaBundle).getValueOfPartOfType(m_band.getDataSource(), m_type);
            if (value != null)
            {
                // The value is not cleared on later non-matching packets, so getValue reports the
                // value from the last packet accepted.
                m_value = value;
                return true;
            }
            return false;
        }
    }

}
