/*
 * Extends the NP/NT UDP receiver so that on start it also registers a RetxResponseDispatcher as an
 * NC observer on the data monitor, and removes it on stop. Before starting it asks the optional
 * UdpReceiverManager whether a live receiver already uses the same resource helper or would clash
 * on address and port; if so the start is skipped and only a warning is logged. Start and stop
 * notify the manager's observers with true and false. Without a manager there is no conflict check
 * and no notification.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.AddressableNpDataBlockConsumer;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;
import ca.syberia.apollo.core.acq.store.RetxResponseDispatcher;
import ca.syberia.apollo.core.nt.NtFactory;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.util.List;

public class NcAndNpNtUdpDataReceiverService extends NpNtUdpDataReceiverService {

	private static final String CANNOT_START_UDP_RECEIVER = "Cannot start UDP receiver ";
	
	private RetxResponseDispatcher m_retxResponseDispatcher;
	/**
	 * Stays null when one of the first two constructors is used, which turns off the conflict
	 * check and the notifications.
	 */
	private UdpReceiverManager m_manager = null;

	public NcAndNpNtUdpDataReceiverService(NetworkReceiverResourceHelper receiverConfig,
			AddressableNpDataBlockConsumer consumer,
			DataMonitor monitor,
			NtFactory ntFactory) {

		super(receiverConfig, consumer, monitor, ntFactory);
	}

	public NcAndNpNtUdpDataReceiverService(NetworkReceiverResourceHelper receiverConfig,
			AddressableNpDataBlockConsumer consumer,
			DataMonitor monitor,
			NtFactory ntFactory,
			int receiveBufferSize) {

		super(receiverConfig, consumer, monitor, ntFactory, receiveBufferSize);
	}

	public NcAndNpNtUdpDataReceiverService(NetworkReceiverResourceHelper receiverConfig,
			AddressableNpDataBlockConsumer consumer,
			DataMonitor monitor,
			NtFactory ntFactory,
			UdpReceiverManager manager) {
		
		this(receiverConfig, consumer, monitor, ntFactory);
		m_manager = manager;
	}

	public NcAndNpNtUdpDataReceiverService(NetworkReceiverResourceHelper receiverConfig,
			AddressableNpDataBlockConsumer consumer,
			DataMonitor monitor,
			NtFactory ntFactory,
			UdpReceiverManager manager, 
			int receiveBuffereSize) {
		
		this(receiverConfig, consumer, monitor, ntFactory, receiveBuffereSize);
		m_manager = manager;
	}

	@Override
	protected String getUdpDataReceiverName() {
		return "NcAndNpNtUdpDataReceiverService";
	}

	@Override
	protected void doStart() {
		
		// On a conflict nothing starts, no dispatcher is registered and no add notification is
		// sent; a later doStop still sends the false notification.
		if (!willThisServiceConflictWithOthers(this)){
			
			manageRunningSericesList(true, this);
			super.doStart();
			if (getDataMonitor() != null) {
				// A new dispatcher on each start, kept in the field so doStop removes the same
				// instance it registered.
				m_retxResponseDispatcher = new RetxResponseDispatcher();
				getDataMonitor().registerNcObserver(m_retxResponseDispatcher);
			}
			
		}
		
	}

	@Override
	protected void doStop() {
		super.doStop();
		if (getDataMonitor() != null) {
			if(m_retxResponseDispatcher != null) {
				getDataMonitor().removeNcObserver(m_retxResponseDispatcher);
				// Cleared so that a second doStop does not try to remove it again.
				m_retxResponseDispatcher = null;
			}
		}
		manageRunningSericesList(false, this);
	}

	private boolean willThisServiceConflictWithOthers(NcAndNpNtUdpDataReceiverService actualService) {

		NetworkReceiverResourceHelper actual = actualService.getResourceHelper();
		boolean conflict = false;
		
		if(m_manager == null) {
			return conflict;
		}
		
		List<UdpDataReceiverService> receivers = m_manager.getUdpReceiverServices();

		// The scan stops at the first live receiver that matches or conflicts; receivers that are
		// not alive are skipped.
		for (UdpDataReceiverService receiver : receivers
				) {

			NetworkReceiverResourceHelper running = ((NcAndNpNtUdpDataReceiverService) receiver).getResourceHelper();

			if(receiver.isAlive()) { 
				// An equal resource helper is reported as already started; this path logs but does
				// not call setConflicting, unlike the overlap path below.
				if(actual.equals(running)) {
					Log.warning(this, 505, CANNOT_START_UDP_RECEIVER + actual.getName() + " because it is already started.");
					conflict = true;
					return conflict;
				} 
				else { 

					conflict = checkIfConflict(actual, running);
					
					if(conflict) {
						Log.warning(this, 505, CANNOT_START_UDP_RECEIVER + actual.getName() + " because it conflicts with " + running.getName());
						actualService.setConflicting();
						return conflict;
					}

				}

			}

		}

		return conflict;

	}

	/**
	 * Two single multicast addresses conflict only when both the group and the port match. With a
	 * single address that is not multicast on either side, or with several addresses on either
	 * side, the same port alone is a conflict. For example, a unicast candidate on port 32004
	 * conflicts with a running multicast receiver on 32004.
	 */
	private boolean checkIfConflict(NetworkReceiverResourceHelper candidate, NetworkReceiverResourceHelper running) {
		
		InetAddress[] candidateAddresses = candidate.getIpAddresses();
		InetAddress[] runningAddresses = running.getIpAddresses();
		int candidatePort = candidate.getPort();
		int runningPort = running.getPort();
		
		if(candidateAddresses.length == 1 && runningAddresses.length == 1) {
			 
			if(candidateAddresses[0].isMulticastAddress() && runningAddresses[0].isMulticastAddress()) {
				
				if(candidateAddresses[0].equals(runningAddresses[0]) && candidatePort == runningPort) {
					return true;
				}
				
			}
			else if(candidatePort == runningPort) {
				return true;
			}
			
		}
		//if one or both have more than one iP then they could have the same address
		else if(candidatePort == runningPort) {
			return true;
		}
		
		return false;
	}

	@SuppressWarnings("unused")
	private void manageRunningSericesList(boolean addService, NcAndNpNtUdpDataReceiverService service) {
		
		if(m_manager != null)
			m_manager.notifyObservers(addService);
		
	}

}
