/*
 * An immutable value holding an instrument id, a channel and a time range. The hash is computed
 * once from their string forms. Equality compares the time range and channel with equals, and the
 * instrument by model and serial, so instances can act as set and map keys.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;

public final class ChannelTimeRange
{
    private final InstrumentId m_instrumentId;
    private final NmxField m_channel;
    private final TimeRange m_timeRange;

    private final int m_hashCode;

    public ChannelTimeRange(InstrumentId instrumentId, NmxField channel, TimeRange timeRange)
    {
        m_instrumentId = instrumentId;
        m_channel = channel;
        m_timeRange = timeRange;

        // Computed once in the constructor, since all three fields are final.
        m_hashCode = instrumentId.getString().hashCode() + channel.getString().hashCode() + timeRange.toString().hashCode();
    }

    public InstrumentId getInstrumentId()
    {
        return m_instrumentId;
    }

    public NmxField getChannel()
    {
        return m_channel;
    }

    public TimeRange getTimeRange()
    {
        return m_timeRange;
    }

    @Override
    public int hashCode()
    {
        return m_hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        else if (obj instanceof ChannelTimeRange)
        {
            ChannelTimeRange ctr = (ChannelTimeRange) obj;
            // The instrument is compared by model and serial with ==, not by the InstrumentId's
            // own equals.
            if (m_timeRange.equals(ctr.m_timeRange) &&
                m_channel.equals(ctr.m_channel) &&
                m_instrumentId.getModel() == ctr.m_instrumentId.getModel() &&
                m_instrumentId.getSerial() == ctr.m_instrumentId.getSerial())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString()
     {
         StringBuffer buffer = new StringBuffer();

         buffer.append("InstrumentId: ");
         buffer.append(m_instrumentId.getString());
         buffer.append(' ');
         buffer.append("Channel: ");
         buffer.append(m_channel);
         buffer.append(' ');
         buffer.append("Range: ");
         buffer.append(m_timeRange);

         return buffer.toString();
     }
}
