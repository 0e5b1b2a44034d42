/*
 * A caching packet source for one gateway and instrument. Reads return the cached packet for a
 * channel's payload, and queue a background refresh when that packet is missing, more than 5000 ms
 * old, or dated in the future. A worker thread started in the constructor drains the queue,
 * fetches from the gateway and stores timestamped packets in the cache. Each channel lookup first
 * compares the instrument metadata modification time and clears the cache when it has changed.
 * getCurrentPseudoPacket instead fetches straight from the gateway and leaves the cache untouched.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.finders.GlobalMetaFinder;
import ca.syberia.field.NmxField;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;
import ca.syberia.util.QueueImpl;

public class PseudoPacketSourceProxy extends PacketSourceProxy implements Runnable, PseudoPacketSource {

	/**
	 * cached packets older than this (ms) are refreshed
	 */
	private static final int MAX_PACKET_AGE = 5000;
	private final ChannelDataCache m_cache;
	private final PacketSourceGateway m_gateway;
	/**
	 * Starts at 0, so the first lookup clears the cache unless the metadata time is also 0.
	 */
	private long m_myMetadataModificationTime;
	private final QueueImpl m_payloadsToGet = new QueueImpl();
	private final Thread m_workerThread;
	private final NmxField m_instrumentId;

	public PseudoPacketSourceProxy(PacketSourceGateway gateway, NmxField instrumentId,boolean reporting) {
		this(gateway, new ChannelDataCacheImpl(instrumentId),instrumentId,reporting);
	}


	public PseudoPacketSourceProxy(PacketSourceGateway gateway, ChannelDataCache cache, NmxField instrumentId,boolean reporting) {
		super(gateway,reporting);
		if(gateway == null) {
			throw new IllegalArgumentException("Gateway must not be null");
		}
		if(cache == null) {
			throw new IllegalArgumentException("Cache must not be null");
		}
		if(instrumentId == null) {
			throw new IllegalArgumentException("Instrument id must not be null");
		}
		m_gateway = gateway;
		m_cache = cache;
		// The thread runs the endless loop in run, so every proxy keeps a live thread from
		// construction onward.
		m_workerThread = new Thread(this,"PseudoPacketSourceProxy");
		m_workerThread.start();
		m_instrumentId = instrumentId;
	}

	/**
	 * Returns whatever is cached, possibly nothing on the first call, and leaves the refresh to
	 * the worker; a later call sees the fetched packet.
	 */
	public NPPacket getPseudoPacket(NmxField channel) throws UnsupportedOperationException {
		NPPacket packet = null;
		if (channel == null) {
			return null;
		}
		NmxField payloadName = getPayload(channel);
		if (payloadName != null) {
			packet = getNPPacket(payloadName);
		}
		return packet;
	}

	/**
	 * Calls the gateway on the caller's thread and does not store the result in the cache.
	 */
	public NPPacket getCurrentPseudoPacket(NmxField channel) {
		NPPacket answer = null;
		NmxField payloadName = getPayload(channel);
		if(payloadName != null) {
			TimedPacket timedPacket = loadDataPacketFromSource(payloadName);
			if(timedPacket != null) {
				answer = timedPacket.m_packet;
			}
		}
		return answer;
	}

	private NmxField getPayload(NmxField channel) {
		checkMetadataChanged();
		NmxField payloadName = m_cache.getPayloadForChannel(channel);
		return payloadName;
	}

	protected NPPacket getNPPacket(NmxField payload) {
		TimedPacket timedPacket = loadPacketForPayload(payload);
		if (timedPacket != null) {
			return timedPacket.m_packet;
		}
		return null;
	}

	/**
	 * The cached value is returned even when a refresh is queued.
	 */
	private TimedPacket loadPacketForPayload(NmxField payload) {
		TimedPacket cachedPacket = m_cache.getPacketForPayload(payload);
		updateCache(payload, cachedPacket);
		return cachedPacket;
	}

	private void updateCache(NmxField payload, TimedPacket timedPacket) {
		long currentTime = System.currentTimeMillis();
		// Example: a packet timed at 1000 with current time 7000 has age 6000, over 5000, so it is
		// queued. At current time 900 the age is -100, so it is queued with a warning.
		long timeSinceLastRefresh = timedPacket == null ? 0 : currentTime - timedPacket.m_updateTime;
		// Refresh when nothing is cached, the packet is over 5000 ms old, or its time lies in the
		// future. The age is computed before the tests whenever a packet is cached.
		if((timedPacket == null) || packetIsOld(timedPacket,currentTime) || (timeSinceLastRefresh < 0)) {
			if((timedPacket != null) && (timeSinceLastRefresh < 0)) {
				Log.warning(this, 123, "Current time is less than packet update time -- should only happen if Apollo is running on PC");
			}
			if(Log.isDebug()) {
				Log.debug(this, 9,
						"Loading Packet: " + payload.getString() + '('+payload.getNumber()+") "+
						(timedPacket == null ? -1 : timeSinceLastRefresh) + "ms since last refresh");
			}
			addPayloadToGet(payload);
		}
	}

	/**
	 * A payload is queued on every stale read, and many reads can arrive before the worker catches
	 * up.
	 */
	private void addPayloadToGet(NmxField payload) {
		m_payloadsToGet.putNoDuplicates(payload);
	}

	private boolean packetIsOld(TimedPacket timedPacket, long currentTime) {
		return currentTime - timedPacket.m_updateTime  > MAX_PACKET_AGE;
	}

	public void run() {
		NmxField nextPayload = null;
		while(true) { //forever loop
			try {
				// Waits up to 10000 ms; a null result is skipped, and any other exception is
				// logged so the loop keeps running.
				nextPayload = (NmxField)m_payloadsToGet.get(10000); // wait 10 seconds as check
				if(nextPayload != null) {
					loadAndCacheFreshPacket(nextPayload);
				}
			}
			catch (InterruptedException e) {
				// keep looping
			}
			catch(Exception e) {
				Log.error(this, 1, "Could not get packet for payload. Skipping. " + nextPayload, e);
			}
		}
	}

	private void loadAndCacheFreshPacket(NmxField payload) {
		TimedPacket timedPacket = loadDataPacketFromSource(payload);
		m_cache.setPacketForPayload(payload, timedPacket);
	}

	private TimedPacket loadDataPacketFromSource(NmxField payload) {
		NPPacket packet = m_gateway.getPacket(payload);
		if(packet != null) {
			// The packet time is divided by 1,000,000 so that updateCache can compare it with
			// System.currentTimeMillis.
			return new TimedPacket(packet,packet.getTime()/1000000);
		}
		return null;
	}

	/**
	 * Looked up on every payload lookup, so a metadata change invalidates cached payload mappings
	 * before they are used.
	 */
	private void checkMetadataChanged() {
		InstrumentMetadata instrumentMetadata = GlobalMetaFinder.get().getInstrumentMetadata(m_instrumentId);
		long currentMetaModificationTime = instrumentMetadata.getModificationTime();
		if(m_myMetadataModificationTime != currentMetaModificationTime) {
			m_cache.clear();
			m_myMetadataModificationTime = currentMetaModificationTime;
		}
	}

	@Override
	public String toString() {
		return "PacketSourceProxy for " +  m_gateway.getBandServer();
	}
}
