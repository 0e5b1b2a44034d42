/*
 * Maps channels and bands to pseudo packet sources, and switches reporting on or off for every
 * registered source at once. A packet from an http band server gets one proxy per gateway, created
 * once and cached. That proxy is registered under the packet's band id. getSource then resolves a
 * channel through the channel map first and the band map second. turnOnReporting and
 * turnOffReporting record the wanted state, apply it to a snapshot of all sources, and pass any
 * failures to a timer that retries every 5000 ms. Each collection is locked on itself, while the
 * reporting flag and retry timer are changed inside the service's synchronized methods.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.finders.GlobalMetaFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps every registered packet source for global reporting control, and maps channels, bands and
 * gateways to their pseudo packet sources. Each collection is locked on itself while it is read or changed.
 */
public class PacketSourceService implements PseudoPacketSourceFactory, PacketSourceRegistry, GlobalPacketSourceControl {

	private static final String COULD_NOT_TURN_ON_REPORTING_MSG = "Could not turn ON reporting for:";
	private static final String COULD_NOT_TURN_OFF_REPORTING_MSG = "Could not turn OFF reporting for:";
	/**
	 * Every source that the global turnOnReporting and turnOffReporting reach; both
	 * registerPseudoPacketSource variants add to it.
	 */
	private final HashSet m_allSourcesControls = new HashSet();
	/**
	 * Band ids of the sources passed to internalPacketSourceDiscovered; returned as the live set
	 * by getInternalBands.
	 */
	private final HashSet m_internalBands = new HashSet();
	/**
	 * Band id to source; put replaces any earlier source for the same band.
	 */
	private final HashMap m_bandIdToSource = new HashMap();
	/**
	 * Channel to source; getSource checks this before falling back to the band map.
	 */
	private final HashMap m_channelToChannelSource = new HashMap();
	/**
	 * One proxy per gateway, so all bands served through the same gateway share a single proxy and
	 * its worker thread.
	 */
	private final HashMap m_gatewayToProxy = new HashMap();
	private final PacketSourceGatewayFactory m_packetSourceGatewayFactory;
	/**
	 * Starts false and is written by the global turn methods; createNewProxy reads it so that a
	 * proxy created while reporting is off starts off.
	 */
	private boolean m_reportingEnabled = false;
	/**
	 * The retry timer currently running, or null when no failures are pending.
	 */
	private Timer m_failureThread;

	public PacketSourceService(PacketSourceGatewayFactory gatewayFactory) {
		if(gatewayFactory == null) {
			throw new IllegalArgumentException("gatewayFactory must not be null");
		}
		m_packetSourceGatewayFactory = gatewayFactory;
	}

	public void processPacket(AddressableNPPacket addressablePacket) {
		processExternalPacket(addressablePacket);
	}

	/**
	 * gets packet source by first looking for one registered with channelID then band id
	 */
	public PseudoPacketSource getSource(NmxField channel) {
		PseudoPacketSource answer;
		synchronized(m_channelToChannelSource) {
			answer = (PseudoPacketSource)m_channelToChannelSource.get(channel);
		}
		if(answer == null && channel != null) {
			BandId band = getBandIdForChannel(channel);
			synchronized(m_bandIdToSource) {
				answer = (PseudoPacketSource)m_bandIdToSource.get(band);
			}
		}
		return answer;
	}

	/**
	 * Wraps the band field from the global metadata in a BandId, or returns null when the channel
	 * has no band.
	 */
	private BandId getBandIdForChannel(NmxField channel) {
		NmxField band = GlobalMetaFinder.get().getBandIdForChannel(channel);
		if(band == null) {
			return null;
		}
		return new BandId(band);
	}

	/**
	 * register(this) lets the source call back into this registry to add itself; its band id is
	 * then recorded for getInternalBands.
	 */
	public void internalPacketSourceDiscovered(InternalPacketSource source) {
		if(source != null) {
			source.register(this);
			m_internalBands.add(source.getMetaBandId());
		}
	}

	public void registerPacketSource(PacketSource packetSource) {
		synchronized(m_allSourcesControls) {
			m_allSourcesControls.add(packetSource);
		}
	}

	protected void unRegisterPacketSource(PacketSource packetSource) {
		synchronized(m_allSourcesControls) {
			m_allSourcesControls.remove(packetSource);
		}
	}

	/**
	 * Registers a packet source for a given channel id
	 */
	public void registerPseudoPacketSource(NmxField channelId, PseudoPacketSource source) {
		synchronized(m_channelToChannelSource) {
			m_channelToChannelSource.put(channelId, source);
		}
		registerPacketSource(source);
	}

	/**
	 * registers packet source for a given band
	 */
	public void registerPseudoPacketSource(BandId bandId,PseudoPacketSource source) {
		synchronized(m_bandIdToSource) {
			m_bandIdToSource.put(bandId, source);
		}
		registerPacketSource(source);
	}

	/**
	 * Removes the original from the global set and maps the band to the new source, which
	 * overwrites the old band entry; a null original only makes the removal a no-op.
	 */
	public void updatePseudoPacketSource(BandId bandId, PseudoPacketSource originalPacketSource , PseudoPacketSource newPacketSource) {
		if(newPacketSource == null){
			throw new IllegalArgumentException("The new packetsource could not be null." +
												"A band does not belongs to any null packetsource");
		}
		
		
		//unRegister
		unRegisterPacketSource(originalPacketSource);
		
		//Now update
		registerPseudoPacketSource(bandId, newPacketSource);
	}
	
	/**
	 * Packets whose band server protocol is not "http" are ignored. Each accepted packet
	 * re-registers its band, which is harmless because put and add simply repeat.
	 */
	public void processExternalPacket(AddressableNPPacket packet) {
		if(!"http".equals(packet.getBandServer().getProtocol())) { // only http band servers are handled
			return;
		}
		BandId bandId = packet.getPacket().getBandId();
		BandServer bandServer = packet.getBandServer();
		PacketSourceGateway gateway = getGatewayFactory().getPacketSourceGateway(bandServer);
		// Quick lookup; createNewProxy checks again under the map's lock, so one gateway
		// never gets two proxies.
		PseudoPacketSourceProxy proxy;
		synchronized(m_gatewayToProxy) {
			proxy = (PseudoPacketSourceProxy)m_gatewayToProxy.get(gateway);
		}
		if(proxy == null) {
			proxy = createNewProxy(gateway,packet.getPacket().getBandId().getDataSource(), bandServer);
		}
		registerPseudoPacketSource(bandId, proxy);
	}

	protected PacketSourceGatewayFactory getGatewayFactory() {
		return m_packetSourceGatewayFactory;
	}


	/**
	 * Builds the proxy with reporting on, then turns it off when global reporting is disabled; a
	 * failure there is only logged, and only when verbose.
	 */
	private PseudoPacketSourceProxy createNewProxy(PacketSourceGateway gateway, NmxField instrumentId,BandServer bandServer) {
		PseudoPacketSourceProxy answer;
		synchronized(m_gatewayToProxy) {
			answer = (PseudoPacketSourceProxy)m_gatewayToProxy.get(gateway);
			if(answer == null) {
				// The proxy reaches the all-sources set later, through registerPseudoPacketSource
				// in processExternalPacket.
				answer = new PseudoPacketSourceProxy(gateway,instrumentId,true);
				m_gatewayToProxy.put(gateway,answer);
				unRegisterPacketSource(answer);
				if(isReportingEnabled() == false) {
					try {
						answer.turnOffReporting();
					} catch (ReportingStateChangeException e) {
						if(Log.isVerbose()) {
							Log.verbose(this, 1, "Could not turn off reporting for " + bandServer);
						}
					}
				}
			}
		}
		return answer;
	}

	public boolean isReportingEnabled() {
		return m_reportingEnabled;
	}

	public synchronized void turnOffReporting() {
		// Set before the loop so that proxies created meanwhile by createNewProxy start off.
		m_reportingEnabled = false; // in case more are added later
		if(Log.isVerbose()) {
			Log.verbose(this, 1, "Turning off reporting for all packet sources");
		}
		// copy list
		// turn off reporting for each one
		ArrayList failures = null;
		Collection snapshot;
		synchronized(m_allSourcesControls) {
			// Cloning under the lock lets the loop call into sources without holding the set lock,
			// and lets registration continue during the loop. Example: with three sources where
			// one throws, failures holds that one and a retry timer starts.
			snapshot = (Collection)m_allSourcesControls.clone();
		}
		Iterator i = snapshot.iterator();
		while (i.hasNext()) {
			PacketSource source = (PacketSource) i.next();
			try {
				source.turnOffReporting();
			}
			catch (ReportingStateChangeException e) {
				if(failures == null) {
					failures = new ArrayList();
				}
				Log.warning(this, 5, COULD_NOT_TURN_OFF_REPORTING_MSG + " for " +  source.toString(), e);
				failures.add(source); // record failure
			}
		}
		processFailures(failures,true);
	}

	public synchronized void turnOnReporting() {
		// Set before the loop so that proxies created meanwhile do not get turned off.
		m_reportingEnabled = true;
		if(Log.isVerbose()) {
			Log.verbose(this, 1, "Turning on reporting for all packet sources");
		}
		// copy list
		// turn on reporting for each one
		List failures = null;
		Collection snapshot;
		synchronized(m_allSourcesControls) {
			snapshot = (Collection)m_allSourcesControls.clone();
		}
		Iterator i = snapshot.iterator();
		while (i.hasNext()) {
			PacketSource source = (PacketSource) i.next();
			try {
				source.turnOnReporting();
			}
			catch (ReportingStateChangeException e) {
				if(failures == null) {
					failures = new ArrayList();
				}
				Log.warning(this, 5, COULD_NOT_TURN_ON_REPORTING_MSG + " for " + source.toString(), e);
				failures.add(source);
			}
		}
		processFailures(failures,false);
	}

	/**
	 * Retries the sources on a timer, at once and then every 5000 ms, until each reaches the
	 * wanted state. new Timer() runs a non-daemon thread that lasts until the timer is
	 * cancelled.
	 */
	private void processFailures(final List failures, final boolean turnOff) {
		// Cancels any earlier retry first, so a turnOnReporting call abandons pending retries from
		// a previous turnOffReporting, and the reverse.
		stopFailureThread();
		// A null or empty list starts no timer.
		if((failures != null) && (failures.size() > 0)) {
			final Timer timer = new Timer();
			m_failureThread = timer;
			timer.schedule(new TimerTask() {
				public void run() {
					// The list belongs to this timer from here on; entries are removed as sources
					// succeed.
					Iterator it = failures.iterator();
					while(it.hasNext()) {
						PacketSource source = (PacketSource)it.next();
						// Sources already in the wanted state, perhaps changed by another path,
						// are dropped without another call.
						if((turnOff && source.isReportingEnabled()==false) || // turned off, and should be off
						   (turnOff == false && source.isReportingEnabled() == true)) { // turned on, and should be on
							it.remove();
							continue;
						}
						try {
							if(turnOff) {
								source.turnOffReporting();
							}
							else {
								source.turnOnReporting();
							}
							it.remove();
							Log.verbose(this, 6, "Success turning reporting " + (turnOff ? "OFF ":"ON ") + source);
						} catch (ReportingStateChangeException e) {
							// retry on the next run
						}
					}
					// Once every source has succeeded, the timer stops itself.
					if(failures.size() < 1) {
						timer.cancel();
						// Only clears the field if it still holds this timer, because a newer call
						// may already have installed another one.
						synchronized(PacketSourceService.this) {
							if(m_failureThread == timer) {
								m_failureThread = null;
							}
						}
					}
				}
			}, 0, 5000); // check every five seconds
		}
	}

	public Collection getInternalBands() {
		return m_internalBands;
	}

	protected boolean containsSource(PacketSource source) {
		synchronized(m_allSourcesControls) {
			return m_allSourcesControls.contains(source);
		}
	}

	/**
	 * Package-private; cancelling stops future runs, so pending failures are simply abandoned.
	 */
	void stopFailureThread() {
		if(m_failureThread != null) {
			m_failureThread.cancel();
			m_failureThread = null;
		}
	}

}
