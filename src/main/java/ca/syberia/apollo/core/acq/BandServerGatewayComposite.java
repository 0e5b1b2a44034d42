/*
 * Presents several band server gateways as one. The oldest packet time is the minimum across them,
 * and the internal and bus flags hold only if every gateway reports them. Packet requests go to
 * each non-internal gateway in collection order, with content lengths and packet counts summed
 * into one response.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Collection;

public class BandServerGatewayComposite implements BandServerGateway
{
	private final Collection<BandServerGateway> m_gateways;

	public BandServerGatewayComposite(Collection<BandServerGateway> gateways)
	{
		// The collection is kept as passed, so later changes to it change which gateways are
		// consulted.
		m_gateways = gateways;
	}
	
	@Override
	public long getOldestPacketTime()
	{
		// With no gateways, the result stays Long.MAX_VALUE.
		long oldestPacketTime = Long.MAX_VALUE;
		for (BandServerGateway gateway: m_gateways)
		{
			final long time = gateway.getOldestPacketTime();
			if (time < oldestPacketTime)
			{
				oldestPacketTime = time;
			}
		}
		return oldestPacketTime;
	}
	
	@Override
	public boolean isInternal()
	{
		// An empty collection yields true, as does isOnNmxBus.
		boolean internal = true;
		for (BandServerGateway gateway: m_gateways)
		{
			internal &= gateway.isInternal();
		}
		return internal;
	}
	
	@Override
	public boolean isOnNmxBus()
	{
		boolean onNmxBus = true;
		for (BandServerGateway gateway: m_gateways)
		{
			onNmxBus &= gateway.isOnNmxBus();
		}
		return onNmxBus;
	}

	@Override
	public DataResponse requestPackets(DataRequest request, ProgressMonitor monitor) 
		throws IOException, InternalServerException
	{
		// Zero marks that no response has been seen; if every gateway is internal or none exist,
		// the result has code 0, length 0 and no packets.
		int responseCode = 0;
		int contentLength = 0;
		PacketCounter numPackets = new PacketCounter();
		
		for (BandServerGateway gateway: m_gateways)
		{
			if (gateway.isInternal())
			{
				continue; // don't bother compositing internal stuff
			}
			
			DataResponse response = gateway.requestPackets(request,monitor);
			
			contentLength += response.getContentLength();
			numPackets.increment(response.getNumPackets());
			
			if (responseCode == 0) 
			{ // first one
				responseCode = response.getResponseCode();
			}
			else
			{
				// Later codes are folded pairwise, so the final code depends on all the responses.
				responseCode = BandServerPacketRetriever.chooseSuccessCodeOrLessSevereError(responseCode, response.getResponseCode());
			}
		}
		
		return new DataResponse(responseCode,contentLength,numPackets);
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		for (BandServerGateway gateway : m_gateways)
		{
			// Each gateway is followed by "; ", including the last one.
			builder.append(gateway.toString()).append("; ");
		}
		return builder.toString();
	}

}
