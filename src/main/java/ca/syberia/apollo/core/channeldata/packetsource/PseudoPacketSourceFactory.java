package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

/**
 * Defines a Service facade for pseudo packet sources.
 * <p>
 * This is the primary interface that a client should interact with to obtain pseudo packet
 * sources. There are 2 lookup methods:
 * <ol>
 * <li> by channel
 * <li> by payload
 * </ol>
 */
public interface PseudoPacketSourceFactory {

    /**
     * Retrieve a pseudo packet source for the given channel
     * 
     * @param channel
     *            the channel
     * @return PseudoPacketSource object
     */
    PseudoPacketSource getSourceByChannel(NmxField channel);

    /**
     * Retrieve a pseudo packet source for the given channel, ID
     * 
     * @param channel
     *            the channel
     * @param id
     *            instrument ID
     * @return PseudoPacketSource object
     */
    PseudoPacketSource getSourceByChannel(InstrumentId id, NmxField channel);

    /**
     * Retrieve a pseudo packet source for a given payload and instrument Id.
     * 
     * @param instrumentId
     *            instrument ID
     * @param payload
     *            the payload
     * @return PseudoPacketSource object
     */
    PseudoPacketSource getSourceByPayload(InstrumentId instrumentId, NmxField payload);
}
