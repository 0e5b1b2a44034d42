package ca.syberia.apollo.core.acq.streaming.udp;

/**
 * Very simple marker for the configuration (for comprehension)
 */
public interface ReTxRequestHandlerConfig
{
    // for syntactic comprehension only
}
