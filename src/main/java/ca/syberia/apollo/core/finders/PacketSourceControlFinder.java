/*
 * Static access to the global packet source control, read from the global service locator, which
 * must implement PacketSourceControlLocator; the private constructor prevents instances.
 */
package ca.syberia.apollo.core.finders;

import ca.syberia.apollo.core.channeldata.packetsource.GlobalPacketSourceControl;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceControlLocator;
import ca.syberia.util.GlobalServiceLocator;

public class PacketSourceControlFinder
{
	private PacketSourceControlFinder()
	{
	}

	public static GlobalPacketSourceControl get()
	{
		return ((PacketSourceControlLocator) GlobalServiceLocator.getServiceLocator()).getPacketSourceControl();
	}
}
