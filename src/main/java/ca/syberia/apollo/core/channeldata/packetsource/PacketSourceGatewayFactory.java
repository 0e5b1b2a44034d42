package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.BandServer;

public interface PacketSourceGatewayFactory
{

    /**
     * Returns a gateway for the specified band server. It will return the same gateway 
     * for each band server. Each PacketSourceProxy will have it's own gateway. 
     * Used by the registry and proxies to maintain state of the data buffer on the band servers.
     * @param bandServer
     * @return
     */
    public abstract PacketSourceGateway getPacketSourceGateway(BandServer bandServer);

    /**
     * Register the packetsource gateway.
     * @param gateway
     */
    void registerPacketSourceGateway(PacketSourceGateway gateway);

}
