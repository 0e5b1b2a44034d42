package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.store.RetrievalStore;

/**
 * A proxy store is a RetrievalStore that uses a backend store to do all the real work.
 */
public interface ProxyStore extends RetrievalStore
{
    /**
     *
     * @return the ip address and port of the backend store being proxied
     */
    String getIpAddressAndPort();

    /**
     * Clear all caches maintained by this proxy
     */
    void clearCaches();

    /**
     * Returns true if it is fast to search backwards in time for the most recent packet
     * @return Returns true if it is fast to search backwards in time for the most recent packet
     */
    boolean isFastSeachBackwards();

    /**
     * Store availability reports can be slow and unreliable. If true, do not check
     * whether packets exist for a time range before doing an expensive request (ie getUsingSequenceAndTime
     * if the request is not for an interactive time range or when the start time from which a packet request is requested
     * is very old.
     * @return Returns true if the getAvailabilities is known to synchronize with packet data, so this method indicates
     * whether it truly makes sense to avoid doing time expensive requests if getAvailabilities shows there are no packets
     * for that sequence/time combo.
     */
    boolean isReliableGetAvailabilities();

}
