/*
 * Produces the alert meta packet for the data source fixed at construction. AlertPacketSource
 * creates one through createMetadataGenerator. The meta band it reports is the same alert-meta
 * band that the packet it builds uses.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Time;

public class AlertMetadataGenerator implements MetadataGenerator {

    private final InstrumentId m_dataSource;

    public AlertMetadataGenerator(final InstrumentId dataSource) {
        super();
        m_dataSource = dataSource;
    }

    @Override
    public NPPacket generateMetaPacket() {
        // Metadata packet doesn't need a seq. no. or metadata seq. no.
        long timeInNanosecs = Time.nowNanos();
        // Both sequence numbers are -1 and the time is the current time, so each call yields a
        // fresh packet.
        return new AlertMetaNPPacket(-1, -1, timeInNanosecs, getDataSource());
    }

    @Override
    public boolean needsNewMetadata() {
        // Always false, whatever has happened before.
        return false;
    }

    private InstrumentId getDataSource() {
        return m_dataSource;
    }

    @Override
    public BandId getMetaBandId() {
        return BandId.get(getDataSource(), PredefinedTokens.BAND_ALERT_META);
    }
}
