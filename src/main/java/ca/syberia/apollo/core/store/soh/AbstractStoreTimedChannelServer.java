package ca.syberia.apollo.core.store.soh;

import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.apollo.core.channeldata.StoreTimedNmxField;
import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

/**
 * Base class for store channels that use the {@link StoreTimedNmxField}
 */
public abstract class AbstractStoreTimedChannelServer extends AbstractChannelServer {

    // Some channels have an index that must be forced into
    // the type parameter of the generated channel.
    // If index is not set, do not use it
    private final int m_index;

    /**
     * Lines up the store channel name, the optional index and registration with DataGuruFinder.
     * Subclasses hand in the bare channel name, not the timed one.
     */
    public AbstractStoreTimedChannelServer(
            InstrumentId prefix,
            NmxField channelName,
            int index)
    {
        // The channel id is built from the timed form of channelName, not the name as passed in.
        super(
                prefix,
                StoreTimedNmxField.getTimedField(channelName),
                false);
        m_index = index;

        // This runs before any subclass constructor body, so subclass fields are still unset when
        // the server is registered.
        DataGuruFinder.get().registerChannelServer(
                getChannelId(),
                this);
    }

    public AbstractStoreTimedChannelServer(
            InstrumentId prefix,
            NmxField channelName)
    {
        // An index of -1 marks "no index".
        this(prefix, channelName, -1);
    }

    /**
     * Returns -1 for servers built with the two-argument constructor.
     */
    public final int getIndex() {
        return m_index;
    }

}
