package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.InstrumentId;

/**
 * Reporting cannot be changed through this proxy. Both switches are final no-ops that never throw,
 * so callers always see success.
 */
public class NonControllablePseudoPacketSourceProxy extends PseudoPacketSourceProxy
{

    /**
     * @param gateway
     */
    NonControllablePseudoPacketSourceProxy(PacketSourceGateway gateway, InstrumentId instrumentId)
    {
        super(gateway, instrumentId);
    }
    
    /**
     * Instructs the PacketSource to stop reporting data.
     */
    public final void turnOffReporting()
    {
        // no-op
    }
    
    /**
     * Instructs the PacketSource to start reporting data.
     */
    public final void turnOnReporting()
    {
        // no-op
    }
    
    public String toString()
    {
        return "NonControllable " + super.toString();
    }
    
}
