/*
 * Sorts incoming blocks by the version field at byte offset 0. Blocks with a known NP version go
 * straight to the wrapped receiver, NC blocks are handled here when they parse, and everything
 * else is forwarded too. A valid retransmit response becomes a gap range, which is handed to the
 * band's gap-filling tracker from the store acquisition map.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.nt.BlockReceiver;
import ca.syberia.apollo.core.nt.NtBlock;
import ca.syberia.field.BandId;
import ca.syberia.packet.nc.NCPacket;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

/**
 * Routes incoming NP blocks to their appropriate destinations
 */
public class IncomingDataStreamDispatcher implements BlockReceiver
{
	BlockReceiver m_npBlockReceiver;
	
	public IncomingDataStreamDispatcher(final BlockReceiver npBlockReceiver){
		m_npBlockReceiver = npBlockReceiver;
	}

	public void receiveBlock(final NtBlock block){
		final ByteArray packet = block.getBytes();

		int version = NpPacketFactory.readVersion(packet, 0);
		
		if (NpPacketFactory.isKnownNp(version)){
			// known NP version. pass the NtBlock to the next receiver.
			m_npBlockReceiver.receiveBlock(block);
			return;
		}

		// The same leading bytes are read again under the NC layout; only the one NC version
		// tested below is handled locally.
		version = NCPacket.readVersion(packet, 0);

		// NC packet version
		if (version == 20035)
			if (dispatchNCPacket(block))
				return;

		// unknown format, pass it on to the next receiver
		m_npBlockReceiver.receiveBlock(block);
	}
	
	/**
	 * Returns true when the block is consumed here. Either it validated as a retransmit response
	 * and was dispatched, or it failed that check but still validated as a plain NC packet, in
	 * which case it is dropped after the info log. False lets receiveBlock forward it.
	 */
	private boolean dispatchNCPacket(final NtBlock block){
		final NCPacket basePacket = new NCPacket(block.getBytes());
		final ReTxNCPacket reTxNCPacket = new ReTxNCPacket(basePacket);
		try {
			// for an incoming re-transmit response
			reTxNCPacket.validateAsResponse();
			// have a gap-filling response. Dispatch to appropriate component.
			dispatchReTxResponse(reTxNCPacket);
			return true;
		}
		catch (NPException badRetx){
			if (Log.isInfo())
				Log.info(this, 1, "Invalid or unexpected NC packet received: " + basePacket);
			try {
				basePacket.validate();
				return true;
			}
			catch (NPException badNC){}
		}
		return false;
	}
	
	private void dispatchReTxResponse(final ReTxNCPacket packet)
	{
		final BandAcquisitionMap bandMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
		final GapRange gap = new GapRangeImpl(
				packet.getRequestStartTime(),
				packet.getRequestEndTime(),
				packet.getRequestFirstSeqNo(),
				packet.getRequestLastSeqNo());
		final BandId bandId = packet.getRequestBandId();
		// A response with no band id has no tracker to update and is ignored.
		if (bandId != null)
		{
			bandMap.getGapFillingStartTimeTracker(bandId, true).processRetransmitResult(
				gap, packet.getHttpStatusCode()
				);
		}
	}
}
