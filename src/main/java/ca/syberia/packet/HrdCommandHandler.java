package ca.syberia.packet;

/**
 * Takes HRD command packets, such as retransmission requests.
 */
public interface HrdCommandHandler
{
    public void put(HrdCommandPacket command);
}
