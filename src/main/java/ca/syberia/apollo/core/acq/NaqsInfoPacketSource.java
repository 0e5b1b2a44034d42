/*
 * Supplies pseudo packets for the NAQS info band. Its metadata comes from NaqsInfoCommonMetadata,
 * and its band and meta band names are predefined tokens. For each band index it builds two
 * channel servers, one for the oldest sequence number and one for the oldest time. Packet
 * generation is left to inherited methods.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.channeldata.MetadataFactory;
import ca.syberia.apollo.core.channeldata.NaqsInfoCommonMetadata;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.OldestSeqNoChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.OldestTimeChannelServer;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Adds pseudo packets that correspond to info provided by NAQS.
 */
public class NaqsInfoPacketSource extends AbstractBandBasedPacketSource {

	/**
	 * Empty body, so no channel table entries are created here.
	 */
	protected void createChannelTable() {
	}
	
	protected MetadataFactory createMetadataFactory() {
		return new NaqsInfoCommonMetadata();
	}

	protected NmxField getBandName() {
		return PredefinedTokens.BAND_NAQSINFO;
	}
	
	protected NmxField getMetaBandName() {
		return PredefinedTokens.BAND_NAQSINFO_META;
	}
	
	/**
	 * A null channel gives null rather than a packet or an exception; any other channel goes to
	 * the inherited generatePacket.
	 */
	public NPPacket getPseudoPacket(NmxField channel) throws UnsupportedOperationException {

		if (channel == null) {
			return null;
		} else {
			return generatePacket(channel);
		}
	}
	/**
	 * Returns the local host's IP as text, and throws UnknownHostException if the local host name
	 * can't be resolved.
	 */
	protected String getLocalhostAddress() throws UnknownHostException {
			return InetAddress.getLocalHost().getHostAddress();
	}

	protected Collection<ChannelServer> getBandBasedChannelServers(
			int index,
			BandId bandId) 	{
			
		// The sequence-number server comes first, then the time server. Arrays.asList gives a
		// fixed-size list.
		return Arrays.asList(addOldestSeqNo(index, bandId),
				addOldestTime(index, bandId));
	}

	private ChannelServer addOldestTime(
			int index,
			BandId bandId) {
				
		ChannelServer oldestTime =
			new OldestTimeChannelServer(
				MyInstrumentId.get(),
				index,
				bandId);
				
		// Only servers created after initialization are flagged as having changed server metadata.
		if (isInitialized()) {
			oldestTime.setServerMetaChanged(true);
		}
		return oldestTime;
	}

	private ChannelServer addOldestSeqNo(
			int index,
			BandId bandId) {
				
		ChannelServer oldestSeqNo =
			new OldestSeqNoChannelServer(
				MyInstrumentId.get(),
				index,
				bandId);
				
		if (isInitialized()) {
			oldestSeqNo.setServerMetaChanged(true);
		}
		return oldestSeqNo;
	}

	public NPPacket getCurrentPseudoPacketByPayload(NmxField payload) {

		return generateCurrentPseudoPacketByPayload(payload);
	}


}
