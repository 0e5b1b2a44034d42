package ca.syberia.packet.nc;

import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Time;

/**
 * Creates NC packets. A retransmission request or response comes back as a {@link ReTxNCPacket}.
 */
public class NcPacketFactory
{
	private static final NcPacketFactory s_instance = new NcPacketFactory();

	private NcPacketFactory()
	{
	}

	public static NcPacketFactory get()
	{
		return s_instance;
	}

	/**
	 * The packet at the start of data.
	 */
	public NcPacket create(ByteArray data)
	{
		return wrap(new NcPacketImpl(data));
	}

	/**
	 * The packet of length bytes at offset in buffer.
	 */
	public NcPacket create(byte[] buffer, int offset, int length)
	{
		return wrap(new NcPacketImpl(buffer, offset, length));
	}

	/**
	 * A new packet from this instrument, stamped now, without payloads.
	 *
	 * @param seqNo sequence number
	 * @param httpCode a method code for a command, a status for a response
	 * @param command the command, or the one answered
	 */
	public NcPacket create(short seqNo, short httpCode, NmxField command)
	{
		return wrap(new NcPacketImpl(seqNo, Time.nowNanos(), httpCode, command, MyInstrumentId.get()));
	}

	private NcPacket wrap(NcPacketImpl packet)
	{
		if (PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST.equals(packet.getCommand()))
			return new ReTxNCPacket(packet);
		return packet;
	}
}
