package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.LookupToken;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

/**
 * Knowledge that allows the construction of an NPPacket from a ByteArray
 **/

public class NpStructure {

    /**
     * getBandId decodes only a band id whose first byte is 232, followed by a 4-byte data source
     * and a 1-byte band name. These constants are what it checks.
     */
    private final static int BAND_NAME_TOKEN_SIZE = 1;
    private final static int INSTRUMENT_ID_SIZE = 4;
    private final static int BAND_ID_TOKEN = 232;

    private long m_packetSize;
    private int m_offsetToFirstPayload;
    private int m_offsetBandId;
    private int m_lengthDataSource;
    private int m_lengthBandName;
    private AbstractPayload.Structure m_payloadStructure;

    public NpStructure(long size) {
        m_packetSize = size;
    }

    protected void setPacketSize(int size) {
        m_packetSize = size;
    }

    protected long getPacketSize() {
        return m_packetSize;
    }

    protected void setPayloadOffset(int offsetToFirstPayload) {
        m_offsetToFirstPayload = offsetToFirstPayload;
    }

    protected void setPayloadStructure(AbstractPayload.Structure structure) {
        m_payloadStructure = structure;
    }

    /**
     * Returns 0 when no payload structure has been set.
     */
    protected long getPayloadTimeSpan(ByteArray guts) {

        long time = 0;

        if (m_payloadStructure != null) {
            time = m_payloadStructure.getTimeSpan(guts, m_offsetToFirstPayload);
        }

        return time;
    }

    // a band id has four distinct fields:
    // 1 - ssn
    // 2 - instrument model code
    // 3 - instrument serial number
    // 4 - band token
    // if these four distinct fields are all that make up the band id,
    // we say the band is "native"
    public void setBandId(int offsetBandId, int dataSourceLength, int bandNameLength) {

        // Lengths are stored as given. getBandId decides later whether the layout is one it can
        // decode.
        m_offsetBandId = offsetBandId;
        m_lengthDataSource = dataSourceLength;
        m_lengthBandName = bandNameLength;
    }

    protected BandId getBandId(ByteArray guts) {

        // if band id not valid, return null
        BandId bandId = null;

        // The mask is needed because the byte is signed. Unmasked, 232 reads as -24 and never
        // matches.
        if (((guts.get(m_offsetBandId) & 0xFF) == BAND_ID_TOKEN) &&
            (m_lengthDataSource == INSTRUMENT_ID_SIZE) &&
            (m_lengthBandName == BAND_NAME_TOKEN_SIZE)) {

            // The 4-byte data source holds the 232 byte, a byte at +1, and a signed big-endian
            // short at +2 and +3.
            InstrumentId senderId = new InstrumentId(
                guts.get(m_offsetBandId + 1),
                BigEndian.readShort(guts, m_offsetBandId + 2));

            // The band token is the byte just after the data source. Masking with 0x7f keeps the
            // low seven bits, giving 0 to 127.
            LookupToken token = new LookupToken(guts.get(m_offsetBandId + m_lengthDataSource) & 0x7f, false);

            bandId = new BandId(senderId, token);
        }

        return bandId;
    }
}
