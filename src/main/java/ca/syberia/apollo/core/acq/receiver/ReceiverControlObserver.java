package ca.syberia.apollo.core.acq.receiver;

/**
 * Indicates that this object is interested in changes
 * to a receiver.
 */
public interface ReceiverControlObserver
{

}
