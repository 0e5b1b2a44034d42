package ca.syberia.apollo.core.acq.streaming.udp;

/**
 * Simple marker interface 
 */
public interface UdpByteReceiverConfig
{
    // marker only 
}
