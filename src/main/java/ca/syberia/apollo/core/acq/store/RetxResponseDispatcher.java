/*
 * Handles NC packets that answer retransmit requests. It validates each one, rebuilds the
 * requested gap from its time and sequence bounds, and reports that gap with the HTTP status code
 * to the store acquisition from StoreAcquisitionFinder. Any other NC command is logged through a
 * throttle.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.field.BandId;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketObserver;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.logging.LogMessageThrottle;

/**
 * Parses responses to retransmit requests and notifies the StoreAcquisition of the result.
 *
 */
public class RetxResponseDispatcher implements NcPacketObserver
{
	/**
	 * Limits warnings about unexpected NC commands to one report per two-minute window.
	 */
	private final LogMessageThrottle m_unexpectedNcLogger = new LogMessageThrottle(Time.minutesToMillis(2));
	
	public RetxResponseDispatcher()
	{
	}

	public void processNcPacket(NcPacket packet)
	{
		if (ReTxNCPacket.isReTxResponse(packet))
		{
			try
			{
				packet.validateAsResponse();
	            dispatchReTxResponse((ReTxNCPacket) packet);
			}				
			catch (Exception e)
			{
				// A failed validation or dispatch is logged and the packet is dropped.
				Log.warning(this, 30, "Could not process NC packet", e);
			}
		}
		else
			m_unexpectedNcLogger.report(this, 1, Log.WARNING, "Unexpected NC command received: " + packet);
	}
	
    private void dispatchReTxResponse(ReTxNCPacket reTxNCPacket)
    {
		GapRange gap = new GapRangeImpl(reTxNCPacket.getRequestStartTime(), reTxNCPacket.getRequestEndTime(), reTxNCPacket.getRequestFirstSeqNo(), reTxNCPacket.getRequestLastSeqNo());
		BandId bandId = reTxNCPacket.getRequestBandId();
		// Responses without a band id are ignored.
		if (bandId != null)
			StoreAcquisitionFinder.get().processRetransmitResult(bandId, gap, reTxNCPacket.getHttpStatusCode());
    }
}
