/*
 * Marker extending PacketSource with no added methods; returned by PacketSourceControlLocator.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

public interface GlobalPacketSourceControl extends PacketSource
{
}
