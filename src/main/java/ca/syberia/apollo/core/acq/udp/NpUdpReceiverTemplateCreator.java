/*
 * Describes the NP UDP receiver template: its display label, resource key, and the field types and
 * resource tokens for the name, IP address and port. The default port comes from
 * NpNtUdpDataReceiverService. The constructor is private, and create runs init(true, factory) on
 * the new instance before returning it.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;

public class NpUdpReceiverTemplateCreator extends AbstractUdpReceiverTemplateCreator {

	public static final NmxField RESOURCE_UDP_RECEIVER = NmxString.get("udpReceiver", null, false);

	/**
	 * Wraps DEFAULT_UDP_DATA_RECEIVER_PORT as a field, so the template default and the service
	 * constant stay the same value.
	 */
	public static final NmxField DEFAULT_UDP_RECEIVER_PORT_NUMBER = NmxNumber.get((long) NpNtUdpDataReceiverService.DEFAULT_UDP_DATA_RECEIVER_PORT);

	public static NpUdpReceiverTemplateCreator create(ResourceOwnerFactory factory) {

		NpUdpReceiverTemplateCreator owner = new NpUdpReceiverTemplateCreator();
		owner.init(true, factory);
		return owner;
	}

	private NpUdpReceiverTemplateCreator() {

		super("NP UDP Receiver", 
				RESOURCE_UDP_RECEIVER, 
				PredefinedTokens.NMX_TYPE_UDP_RECEIVER);

	}

	@Override
	protected NmxField getDefaultUdpReceiverPortNumber() {
		return DEFAULT_UDP_RECEIVER_PORT_NUMBER;
	}

	@Override
	protected NmxField getUdpReceiverIpaddressType() {
		return PredefinedTokens.NMX_TYPE_IPADDRESS;
	}

	@Override
	protected NmxField getUdpReceiverPortType() {
		return PredefinedTokens.NMX_TYPE_NETWORK_PORT;
	}

	@Override
	protected NmxField getNameResource() {
		return PredefinedTokens.RESOURCE_UDP_RECEIVER_NAME;
	}

	@Override
	protected NmxField getResourceUdpReceiverIpAddress() {
		return PredefinedTokens.RESOURCE_UDP_RECEIVER_IPADDRESS;
	}

	@Override
	protected NmxField getResourceUdpReceiverPort() {
		return PredefinedTokens.RESOURCE_UDP_RECEIVER_PORTNUMBER;
	}

	@Override
	protected NmxField getNameType() {
		return PredefinedTokens.NMX_TYPE_LABEL;
	}
	
	
}
