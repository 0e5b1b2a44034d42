/*
 * Locator view that supplies the GlobalPacketSourceControl instance.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

public interface PacketSourceControlLocator
{
    GlobalPacketSourceControl getPacketSourceControl();
}
