/*
 * Sends packet requests to one UDP band server endpoint. Each DataRequest is turned into request
 * bytes by a retransmission serializer and handed to the inherited putRequestBytes. The serializer
 * starts in the NP two form and is switched by processPacket when a packet comes from this same
 * address and port, so later requests use the form that endpoint was last seen using. Two gateways
 * are equal when their IP address and port match.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.AddressablePacketObserver;
import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.apollo.core.acq.streaming.NpOneReTxSerializer;
import ca.syberia.apollo.core.acq.streaming.NpTwoReTxSerializer;
import ca.syberia.apollo.core.acq.streaming.ReTxSerializer;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.nt.ByteConsumer;
import ca.syberia.apollo.core.nt.DatagramEndpointsUpdater;
import ca.syberia.net.NetUtils;
import ca.syberia.util.ByteArray;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

public class BandServerGatewayUdp extends AbstractBandServerGatewayUdp implements BandServerGateway,
		AddressablePacketObserver {
	
	/**
	 * Both serializers are shared static instances; each gateway only changes which one its field
	 * points at.
	 */
	private static final NpTwoReTxSerializer RE_TX_SERIALIZER_NP_TWO = new NpTwoReTxSerializer();
	private static final NpOneReTxSerializer RE_TX_SERIALIZER_NP_ONE = new NpOneReTxSerializer();
	
	/**
	 * Read by requestPackets and getSerializerVersion and changed only in processPacket, so calls
	 * made before any packet arrives use the NP two serializer.
	 */
	private ReTxSerializer m_retxSerializer = RE_TX_SERIALIZER_NP_TWO; 

	public BandServerGatewayUdp(UdpBandServer bandServer, StreamThrottle throttle) {
		super(bandServer, throttle);
	}
	
	public BandServerGatewayUdp(UdpBandServer bandServer, ByteConsumer byteConsumer, DatagramEndpointsUpdater updater, StreamThrottle throttle) {
		super(bandServer, byteConsumer, updater, throttle);
	}
	
	@Override
	public boolean isOnNmxBus() {
		return NetUtils.isOnNmxBus(getIpAddress());
	}
	
	@Override
	public DataResponse requestPackets(DataRequest request,
			ProgressMonitor monitor) throws IOException {

		ByteArray requestBytes = getRetxSerializer()
				.getRequestPacketBytes(request, getIpAddress(), getPort());

		try {

			// The monitor is marked done in the finally block whether putRequestBytes returns or
			// throws; an IOException still reaches the caller after that.
			return putRequestBytes(requestBytes);

		} finally {
			monitor.setDone(this);
		}

	}
	
	private ReTxSerializer getRetxSerializer() {
		return m_retxSerializer;
	}

	@Override
	public long getOldestPacketTime() {
		// Every gateway returns this same fixed constant, whatever its endpoint.
		return 1097539200000000000L;
	}

	@Override
	public void processPacket(AddressableNPPacket addressablePacket) {
		
		int version = addressablePacket.getPacket().getVersion();
		//the endpoint is the same as this gateway's endpoint, so that we don't
		// update the wrong gateways
		if (addressablePacket.getInetAddress().equals(getInetAddress()) 
				&& addressablePacket.getPort() == getPort()) {
			
			// packet version markers: NP two and NP one
			if (version == 28272) {
				// After an NP two packet the gateway removes itself from the data monitor, so no
				// later packet can change the serializer. An NP one match stays registered, so a
				// later NP two packet from the endpoint can still switch it back.
				m_retxSerializer = RE_TX_SERIALIZER_NP_TWO;
				DataAcquisitionFinder.getDataMonitor().removeObserver(this);
			} else
			if (version == 20048) {
				m_retxSerializer = RE_TX_SERIALIZER_NP_ONE;
			}
			
		}

	}
	
	protected String getSerializerVersion() {
		
		return getRetxSerializer().getVersion();
		
	}

	@Override
	public int hashCode() {
		
		return getIpAddressWithPort().hashCode();
		
	}
	
	@Override
	public boolean equals(Object obj) {
		// A null or non-gateway argument gives false, since instanceof is false for null.
		if (obj instanceof BandServerGatewayUdp) {
			
			BandServerGatewayUdp that = (BandServerGatewayUdp) obj;
			
			return this.getPort() == that.getPort() 
					&& this.getIpAddress().equals(that.getIpAddress());
		} else
			return false;
	}

}
