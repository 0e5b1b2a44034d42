package ca.syberia.binder.core.memory;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.core.AbstractRecordBinder;
import ca.syberia.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A binder over records that its creator gives it. Errors reported to it are logged.
 */
public class MemoryBinder extends AbstractRecordBinder {

    private final URL m_binderUnknown;
    private final Collection<ChannelRecord> m_records;

    /**
     * @param binderUnknown where the user corrects unknown entries, or null if nowhere
     * @param records the records; copied
     */
    public MemoryBinder(URL binderUnknown, Collection<ChannelRecord> records) {
        m_binderUnknown = binderUnknown;
        m_records = Collections.unmodifiableList(new ArrayList<ChannelRecord>(records));
        update();
    }

    @Override
    protected Collection<ChannelRecord> loadRecords() {
        return m_records;
    }

    @Override
    public URL getBinderUnknown() {
        return m_binderUnknown;
    }

    @Override
    public void reportError(Exception e) {
        Log.warning(this, 1, "Binder error", e);
    }
}
