/*
 * Groups ChannelTimeRange values by their instrument id. Each instrument gets a HashSet, so equal
 * ChannelTimeRange values are stored once. Sets are created on demand by
 * getModifiableRangesForInstrument, which both readers and writers go through.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.InstrumentId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChannelTimeRanges
{
    private final Map<InstrumentId,Set<ChannelTimeRange>> m_instrumentMap;

    public ChannelTimeRanges()
    {
        m_instrumentMap = new HashMap<InstrumentId,Set<ChannelTimeRange>>();
    }

    public ChannelTimeRanges(Collection<ChannelTimeRange> channelTimeRanges)
    {
        this();
        addRanges(channelTimeRanges);
    }

    public void addRanges(Collection<ChannelTimeRange> ranges)
    {
        for (ChannelTimeRange range : ranges)
            addRange(range);
    }

    public Set<ChannelTimeRange> getRangesForInstrument(InstrumentId instrumentId)
    {
        // Asking for an unknown instrument creates and stores an empty set for it, so that id then
        // appears in getInstrumentIds.
        return Collections.unmodifiableSet(getModifiableRangesForInstrument(instrumentId));
    }

    public void addRange(ChannelTimeRange range)
    {
        // The range is filed under its own instrument id.
        getModifiableRangesForInstrument(range.getInstrumentId()).add(range);
    }

    public Set<InstrumentId> getInstrumentIds()
    {
        return Collections.unmodifiableSet(m_instrumentMap.keySet());
    }

    private Set<ChannelTimeRange> getModifiableRangesForInstrument(InstrumentId instrumentId)
    {
        Set<ChannelTimeRange> channelTimeRanges = m_instrumentMap.get(instrumentId);
        if (channelTimeRanges == null)
        {
            channelTimeRanges = new HashSet<ChannelTimeRange>();
            m_instrumentMap.put(instrumentId,channelTimeRanges);
        }

        return channelTimeRanges;
    }
}
