package ca.syberia.npToNmxp;

/**
 * Interface for generating NmxpPackets.  Provides encapsulation of data
 * requirements into pkt format.
 * 
 */
public interface NmxpPacketGenerator
{
}
