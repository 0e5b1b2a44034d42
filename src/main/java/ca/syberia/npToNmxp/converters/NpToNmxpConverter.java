package ca.syberia.npToNmxp.converters;

import ca.syberia.packet.NmxPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.InvalidInputException;

/**
 * Converts Syberia Packets into Nmxp packets that are tagged with the oldest sequence number.
 */
public interface NpToNmxpConverter
{
    public abstract NmxPacket[] convertPacket( NPPacket packet, int oldestSeqNumber ) throws InvalidInputException;

    public abstract void reportStatus( boolean b );
}
