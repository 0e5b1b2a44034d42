/*
 * Locator view for the PacketSourceRegistry; the global service locator gets cast to it.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

public interface PacketSourceRegistryLocator
{
    PacketSourceRegistry getPacketSourceRegistry();
}
