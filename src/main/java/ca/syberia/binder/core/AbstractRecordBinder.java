package ca.syberia.binder.core;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.CoreBinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A binder that answers from records held in memory, indexed by instrument and channel index.
 * Subclasses say where the records come from; update reads them again from there.
 */
public abstract class AbstractRecordBinder implements CoreBinder {

    private static final double NANOS_PER_SECOND = 1e9;

    /**
     * By "instrument/channel index". Replaced whole on each update.
     */
    private volatile Map<String, List<ChannelRecord>> m_index = Collections.emptyMap();

    /**
     * @return the records, read from where they come from
     * @throws IOException if they could not be read
     */
    protected abstract Collection<ChannelRecord> loadRecords() throws IOException;

    /**
     * Reads the records; when they cannot be read, keeps the records it had and reports the error.
     */
    @Override
    public void update() {
        try {
            setRecords(loadRecords());
        } catch (IOException e) {
            reportError(e);
        }
    }

    protected final void setRecords(Collection<ChannelRecord> records) {
        Map<String, List<ChannelRecord>> index = new HashMap<String, List<ChannelRecord>>();
        for (ChannelRecord record : records) {
            if (record.getInstrument() == null) {
                continue;
            }
            String key = getKey(record.getInstrument().getInstrumentId(), record.getChannelIndex());
            List<ChannelRecord> forKey = index.get(key);
            if (forKey == null) {
                forKey = new ArrayList<ChannelRecord>(1);
                index.put(key, forKey);
            }
            forKey.add(record);
        }
        m_index = index;
    }

    /**
     * A state-of-health band is looked up at ChannelRecord.SOH_CHANNEL_INDEX, any other band at its
     * time-series channel index. Where several records are valid at the time, the first read wins.
     */
    @Override
    public ChannelRecord findChannel(BandId bandId, long whenNanos) throws IOException {
        int channelIndex = bandId.isSOH() ? ChannelRecord.SOH_CHANNEL_INDEX : BandId.getTimeSeriesChannelIndex(bandId);
        List<ChannelRecord> candidates = m_index.get(getKey(bandId.getDataSource(), channelIndex));
        if (candidates != null) {
            double seconds = whenNanos / NANOS_PER_SECOND;
            for (ChannelRecord record : candidates) {
                if (record.isValidAt(seconds)) {
                    return record;
                }
            }
        }
        return null;
    }

    private static String getKey(InstrumentId instrumentId, int channelIndex) {
        return instrumentId.toString() + '/' + channelIndex;
    }
}
