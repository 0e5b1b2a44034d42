package ca.syberia.packet.core;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.rdf.TriplesBundle;

import java.util.List;

/**
 * A packet of the NP family (NP data packets and NC command packets): a header followed by
 * payloads.
 */
public interface NmxPacket extends Packet
{
	public NmxHeader getHeader();

	/**
	 * True for a command (NC) packet, false for a data packet.
	 */
	public boolean isCommandPacket();

	/**
	 * The band of the data this packet carries, or null for a command packet.
	 */
	public BandId getDataBandId();

	public List getPayloads();

	public List getTypes();

	public List getPayloadNames();

	public List getPayloadsByName(NmxField name);

	public List getPayloadsByType(NmxField type);

	public void addPayload(Payload payload);

	public void resetPayloads();

	public boolean isMultiplexed();

	public TriplesBundle getTriples();

	public List getTriplesList();

	public TokenDictionary getTokens();

	public int getHeaderSize();

	public int getPayloadsSize();
}
