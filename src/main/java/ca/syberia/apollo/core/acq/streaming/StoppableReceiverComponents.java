package ca.syberia.apollo.core.acq.streaming;

/**
 * Marker interface for receiver components that can be stopped.
 *
 */
public interface StoppableReceiverComponents {

}
