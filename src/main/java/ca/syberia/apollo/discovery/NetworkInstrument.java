package ca.syberia.apollo.discovery;

import ca.syberia.field.InstrumentId;

import java.io.Serializable;

/**
 * <pre>
 * Each NetworkInstrument is identified by an InstrumentId and has an associated
 * Java InetAddress. The method isAlive is used to determine whether the instrument
 * may be considered off-line or not. The method isProxiedInstrument will return
 * true if this NetworkInstrument is being proxied through another address.
 * </pre>
 */
public interface NetworkInstrument extends NetworkInstrumentIP, Serializable
{
    /**
     * The key AbstractDiscovery stores this instrument under. A second instrument with the same id
     * replaces the first.
     */
    InstrumentId getInstrumentId();

    /** returns the timestamp of the last packet received for this instrument */
    long getTime();

    /**
     * used to keep track of when the last packet was received for this
     * instrument
     */
    void setTime(long time);

    /** returns the boot time for this instrument */
    long getBootTime();

    /**
     * returns true if the instrument may be considered alive
     */
    boolean isAlive();

    /**
     * returns true if the instrument may have gone away
     */
    boolean isPossiblyGone();

    /**
     * equals, hashCode and toString are part of this contract. toString appears in the discovery
     * log messages.
     */
    boolean equals(Object dupe);

    int hashCode();

    String toString();

    long getTimeToLive();

    void setTimeToLive(long timeToLive);

    /** returns the http port used to contact the instrument */
    int getHttpPort();

    /**
     * determines if the NetworkInstrument object is proxied rather than
     * found directly
     */
    boolean isProxiedInstrument();

    public String getUrl();
}
