/*
 * Checks that two IP addresses configured on an instrument are not in the same subnet. Subclasses
 * supply the URIs of both addresses and the netmask, and ignore() decides when the check is
 * skipped. isConsistent reads each proposed-or-current value, parses it, and asks NetworkHelper
 * whether both addresses share a network under the mask. A shared subnet adds an ERROR response on
 * the second address and fails the rule. A value that does not parse adds its own error response.
 */
package ca.syberia.apollo.core.configuration.rules;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.util.IP4;
import ca.syberia.util.NetworkHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class AbstractDifferentSubnetsRule extends AbstractConfigRule {
	
	protected AbstractDifferentSubnetsRule(InstrumentId id) {
		super(id);
	}
	
	/**
	 * All responses from this rule are errors raised at propose time and carry getLabel() as their
	 * title.
	 */
	private ConfigResponse createErrorResponse(NmxField uri, String message) {
		return new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE, 
				uri, getLabel(), message);
	}
	
	protected String getLabel() {
		return "Subnet Check";
	}
	
	protected abstract NmxField getFirstIpAddressUri();
	protected abstract NmxField getSecondIpAddressUri();
	protected abstract NmxField getNetMaskUri();
	
	/**
	 * Any exception while parsing records an "Invalid IP address." error on the first URI and
	 * yields null.
	 */
	private InetAddress getFirstIpAddress() {
		try {
			InetAddress firstIpAdress = IP4.getInetAddressFromNumeric(doGetFirstIpAddress());
			return firstIpAdress;
		}
		catch (Exception e) {
			ConfigResponse response = createErrorResponse(getFirstIpAddressUri(), "Invalid IP address.");
			addMessage(response);
			return null;
		}
	}
	
	/**
	 * Overridable source of the first address string; the default reads the proposed value, or the
	 * current one when nothing is proposed.
	 */
	protected String doGetFirstIpAddress() {
		return getProposedOrCurrentValue(getFirstIpAddressUri()).getString();
	}
	
	/**
	 * Only UnknownHostException is caught here; it records the error on the second URI and yields
	 * null.
	 */
	private InetAddress getSecondIpAddress() {
		try {
			InetAddress secondIpAddress = IP4.getInetAddressFromNumeric(doGetSecondIpAddress());
			return secondIpAddress;
		}
		catch (UnknownHostException e) {
			ConfigResponse response = createErrorResponse(getSecondIpAddressUri(), "Invalid IP address.");
			addMessage(response);
			return null;
		}
	}
	
	protected String doGetSecondIpAddress() {
		return getProposedOrCurrentValue(getSecondIpAddressUri()).getString();
	}
	
	private int getNetMask() {
		return doGetNetMask();
	}
	
	/**
	 * The dotted mask string becomes the bit count shown after the slash in the error message.
	 */
	protected int doGetNetMask() {
		return NetworkHelper.convertDottedNotationToNetMaskBits(getProposedOrCurrentValue(getNetMaskUri()).getString());
	}
	
	protected abstract boolean ignore();

	protected final boolean isConsistent() {
		// Returning early means no value is read and no message is added.
		if (ignore()) {
			return true;
		}
		
		InetAddress firstIpAdress = getFirstIpAddress();
		InetAddress secondIpAddress = getSecondIpAddress();		
		int netMask = getNetMask();
		if (NetworkHelper.isSameNetwork(firstIpAdress, secondIpAddress, netMask)) {
			// The message names the second address's label, the first address's label and the
			// first address in address/bits form.
			ConfigResponse response = createErrorResponse(getSecondIpAddressUri(), 
					getLabel(MyInstrumentId.get(), getSecondIpAddressUri()).toString() + " cannot be in the same subnet as " + 
					getFirstIpAddressLabel() + "'s subnet (" + firstIpAdress.getHostAddress() + "/" + netMask + ")");
			addMessage(response);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Overridable so subclasses can word the first address differently in the message.
	 */
	protected String getFirstIpAddressLabel() {
		return getLabel(MyInstrumentId.get(), getFirstIpAddressUri()).toString();
	}

}
