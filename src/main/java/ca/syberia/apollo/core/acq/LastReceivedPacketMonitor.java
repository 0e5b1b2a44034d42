/*
 * Records, per instrument data source, a monotonic time mark each time an NP or NC packet from
 * that source arrives, and reports how long ago the latest one came. create() registers the
 * instance with the global service locator so that init() later subscribes it to the data
 * monitor's all-data and NC observer lists; until that subscription no marks are recorded. The
 * packet callbacks write the marks into a concurrent map that callers on other threads read.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketObserver;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class LastReceivedPacketMonitor implements AddressablePacketObserver, NcPacketObserver, Service
{
	/**
	 * Returned instead of an elapsed time when no packet has been recorded for the source.
	 */
	public static final long DATASOURCE_NOT_RECEIVED = -1;
	private final Map<InstrumentId, Long> m_lastReceivedPacketTimeMark = new ConcurrentHashMap<>();

	public static LastReceivedPacketMonitor create()
	{
		LastReceivedPacketMonitor monitor = new LastReceivedPacketMonitor();
		GlobalServiceLocator.registerServiceForInit(monitor);
		return monitor;
	}

	public long getTimeSinceLastReceivedPacketMillis(InstrumentId dataSource)
	{
		// A missing key means no packet from this source has been seen since the monitor
		// subscribed.
		Long mark = m_lastReceivedPacketTimeMark.get(dataSource);
		if (mark == null)
		{
			return DATASOURCE_NOT_RECEIVED;
		}
		return MonotonicTime.elapsedMillis(mark);
	}

	public void init()
	{
		DataMonitor dataMonitor = DataAcquisitionFinder.getDataMonitor();
		dataMonitor.registerAllDataObserver(this);
		dataMonitor.registerNcObserver(this);
	}

	public void initAfterSystemStartupComplete()
	{
	}

	public String getServiceName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public void processNcPacket(NcPacket packet)
	{
		receivedFrom(packet.getHeader().getDataSource());
	}

	@Override
	public void processPacket(AddressableNPPacket addressablePacket)
	{
		receivedFrom(addressablePacket.getPacket().getHeader().getDataSource());
	}

	private void receivedFrom(InstrumentId dataSource)
	{
		// Overwrites the earlier mark, so only the latest arrival per source is kept and the map
		// holds one entry per source.
		m_lastReceivedPacketTimeMark.put(dataSource, MonotonicTime.mark());
	}
}
