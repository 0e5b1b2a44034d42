/*
 * Publishes the instrument's configuration commit state as a channel named
 * RESOURCE_CONFIG_COMMITSTATE. Each getValue call looks up the config service for the instrument
 * id through ConfigServiceFinder and maps isUncommitted to one of two tokens. Nothing is cached,
 * so the value reflects the service at the moment of the call. The instrument id serves both as
 * the channel's parent name and as the metadata subject that is typed with its instrument type.
 */
package ca.syberia.apollo.core.configuration;

import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.payload.core.MetadataPayload;

/**
 * Channel server reporting whether the instrument configuration is committed
 *
 */
public class ConfigurationUncommittedChannelServer extends AbstractChannelServer {


    public static final NmxField CHANNEL_NAME = PredefinedTokens.RESOURCE_CONFIG_COMMITSTATE;

    private static final NmxField TYPE_CONFIG_COMMIT_STATE = PredefinedTokens.NMX_TYPE_CONFIG_COMMITSTATE;

    private static final NmxField PAYLOAD_CONFIG_COMMITSTATE = PredefinedTokens.PAYLOAD_CONFIG_COMMITSTATE;

    private static final NmxField VALUE_UNCOMMITTED = PredefinedTokens.NMX_COMMITSTATE_UNCOMMITTED;

    private static final NmxField VALUE_COMMITTED = PredefinedTokens.NMX_COMMITSTATE_COMMITTED;

    private final InstrumentId m_instrumentId;


    public ConfigurationUncommittedChannelServer(InstrumentId instrumentId) {
        super(instrumentId, CHANNEL_NAME);
        // The superclass also receives the id, but a copy is kept here because getParentName,
        // getValue and addMoreMetaDataTriples all read it.
        m_instrumentId = instrumentId;

    }

    @Override
    public NmxField getPayloadNameForData() {
        return PAYLOAD_CONFIG_COMMITSTATE;
    }

    @Override
    public NmxField getType() {
        return TYPE_CONFIG_COMMIT_STATE;
    }


    @Override
    protected NmxField getParentName() {
        // The instrument id itself is returned as the parent resource name, which works because
        // InstrumentId is usable as an NmxField.
        return m_instrumentId;
    }

    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_CONFIG_STATE;
    }

    /**
     * Return the state of the configuration - uncommitted or committed
     * @return the commit state as an NMX field, or null if there is no config service
     */
    @Override
    public NmxField getValue() {
        InstrumentConfigService configService = ConfigServiceFinder.get(m_instrumentId);
        if (configService == null) {
            // When no service is registered for the id, this returns null rather than a committed
            // or uncommitted token, so callers must handle a missing value.
            return null;
        }
        // A true result yields VALUE_UNCOMMITTED, and a false result yields VALUE_COMMITTED.
        if (configService.isUncommitted()) {
            return VALUE_UNCOMMITTED;
        } else {
            return VALUE_COMMITTED;
        }
    }

    @Override
    protected void addMoreMetaDataTriples(MetadataPayload payload) throws ChannelServerException {
        // Adds one extra metadata triple that gives the parent, the instrument id, its instrument
        // type.
        payload.addType(getParentName(), m_instrumentId.getInstrumentType());
    }
}
