/*
 * Channel server that reports its channel name in store-timed form, wrapping the base name through
 * StoreTimedNmxField.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.apollo.core.channeldata.StoreTimedNmxField;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

public abstract class AbstractStoreTimedChannelServer extends AbstractChannelServer {
    private NmxField m_timedChannelName;

    public AbstractStoreTimedChannelServer(final InstrumentId prefix, final NmxField channelName) {
       super(prefix, channelName);
    }

    public final NmxField getChannelName() {
       // Converted on first call and cached, so later calls return the same converted field.
       if (m_timedChannelName == null) {
          m_timedChannelName = StoreTimedNmxField.getTimedField(super.getChannelName());
       }
       return m_timedChannelName;
    }
}
