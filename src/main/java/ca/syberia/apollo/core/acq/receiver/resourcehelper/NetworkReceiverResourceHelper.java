/*
 * Read-only view of a network receiver's configured type, port and addresses, where
 * getTheIpAddress picks one address from getIpAddresses.
 */
package ca.syberia.apollo.core.acq.receiver.resourcehelper;

import ca.syberia.apollo.core.util.templatedservices.TemplatedServiceResourceHelper;
import ca.syberia.field.NmxField;

import java.net.InetAddress;

public interface NetworkReceiverResourceHelper extends TemplatedServiceResourceHelper
{
	NmxField getType();

	int getPort();

	InetAddress[] getIpAddresses();

	InetAddress getTheIpAddress();

}
