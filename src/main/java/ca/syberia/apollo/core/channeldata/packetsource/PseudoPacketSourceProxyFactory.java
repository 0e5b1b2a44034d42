package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;

/**
 * Define a factory to create pseudo packet source proxies.
 * <p>
 * Subclasses may override {@link #isControllable(PacketSourceGateway, InstrumentId)} to change
 * which kind of proxy is created.
 * 
 */
public class PseudoPacketSourceProxyFactory {

    /**
     * Create a new proxy for an Apollo instance.
     * <p>
     * A ControllablePseudoPacketSourceProxy instance is created for :
     * <ul>
     * <li> Any Apollo instances on the NMX bus.
     * <li> Any local data source.
     * </ul>
     * 
     * Else, a NonControllablePseudoPacketSourceProxy is created.
     * 
     * @param gateway
     *            - the gateway to the packet source
     * @param instrumentId
     *            - the target instrument ID
     * 
     */
    public final PseudoPacketSourceProxy create(PacketSourceGateway gateway,
            InstrumentId instrumentId) {

        PseudoPacketSourceProxy packetSource;
        // create is final; subclasses change the kind of proxy only through isControllable.
        if (isControllable(gateway, instrumentId)) {
            packetSource = new ControllablePseudoPacketSourceProxy(gateway, instrumentId);
        } else {
            packetSource = new NonControllablePseudoPacketSourceProxy(gateway, instrumentId);
        }
        return packetSource;
    }

    protected boolean isControllable(PacketSourceGateway gateway, InstrumentId instrumentId) {

        // Controllable when the band server is on the NMX bus or the instrument is this
        // instrument's own ID.
        return gateway.getBandServer().isOnNmxBus() || instrumentId.equals(MyInstrumentId.get());
    }
}
