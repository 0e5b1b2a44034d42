/*
 * Forwards the reporting switches to its PacketSourceGateway and turns a false result into a
 * ReportingStateChangeException naming the gateway's band server.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.InstrumentId;

public class ControllablePseudoPacketSourceProxy extends PseudoPacketSourceProxy
{

    /**
     * @param gateway
     */
    ControllablePseudoPacketSourceProxy(PacketSourceGateway gateway, InstrumentId instrumentId)
    {
        super(gateway, instrumentId);
    }
    
    /**
     * Instructs the PacketSource to stop reporting data.
     */
    public void turnOffReporting() throws ReportingStateChangeException
    {
        // The gateway also returns true when the band server is already in the requested state, so
        // no exception is thrown then.
        boolean success = getPacketSourceGateway().turnOffReporting();
        if (!success)
        {
            throw new ReportingStateChangeException("Could not turn off reporting for " + 
                                                    getPacketSourceGateway().getBandServer());
        }
    }

    /**
     * Instructs the PacketSource to start reporting data.
     */
    public void turnOnReporting() throws ReportingStateChangeException
    {
        boolean success = getPacketSourceGateway().turnOnReporting();
        if (!success)
        {
            throw new ReportingStateChangeException("Could not turn on reporting for " + 
                                                    getPacketSourceGateway().getBandServer());
        }
    }

    public String toString()
    {
        // The prefix tells this variant apart from the NonControllable one in logs.
        return "Controllable " + super.toString();
    }
    
}
