package ca.syberia.packet.nc;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.exception.NPException;

import java.io.IOException;

/**
 * An NC (command) packet: a command or the response to one, in the layout of
 * {@link ca.syberia.packet.nc.NCHeader NCHeader}, followed by payloads. Every NC packet is a
 * command packet in the sense of {@link NmxPacket#isCommandPacket()}, as opposed to a data packet;
 * its HTTP code tells a command from a response.
 */
public interface NcPacket extends NmxPacket
{
	/**
	 * The command, or for a response the command answered.
	 */
	public NmxField getNcCommand();

	/**
	 * True if the HTTP code is a response status.
	 */
	public boolean isNcResponse();

	/**
	 * Checks that the packet decodes and that it is a response.
	 */
	public void validateAsResponse()
		throws NPException;

	/**
	 * The bytes the packet writes, in a new array.
	 */
	public byte[] getCopyOfPacketAsBytes()
		throws IOException;
}
