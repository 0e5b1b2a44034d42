/*
 * Receiver manager for NP UDP receivers that builds UdpReceiverResourceHelper objects from
 * instrument entries of the UDP receiver library type. The constructor is private, so instances
 * come only from create, which calls initialize right after construction.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

public class NpUdpReceiverManager extends AbstractUdpReceiverManager {

	public static NpUdpReceiverManager create(UdpReceiverServiceFactory serviceFactory) {
		
		NpUdpReceiverManager manager = new NpUdpReceiverManager(serviceFactory);
		manager.initialize();
		return manager;
	}
	
	private NpUdpReceiverManager(UdpReceiverServiceFactory serviceFactory) {
		super(serviceFactory);
	}

	@Override
	public NetworkReceiverResourceHelper createUdpReceiverResourceHelper(InstrumentId instrumentId, NmxField entry) {
		return UdpReceiverResourceHelper.create(instrumentId, entry);
	}

	@Override
	protected NmxField getReceiverLibraryType() {
		return UdpReceiverLibrary.TYPE_UDP_RECEIVER_LIBRARY;
	}

	
	
}
