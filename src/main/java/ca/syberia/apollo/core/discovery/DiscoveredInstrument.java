package ca.syberia.apollo.core.discovery;

/**
 * DiscoveredInstrument represents an instrument which has been discovered
 */
public interface DiscoveredInstrument {

    public NetworkInstrument getInstrument();

    /**
     * Redeclared so implementations define equality; by Java's contract, hashCode must agree with
     * it.
     */
    public boolean equals(Object obj); //DiscoveredInstrument

    public int hashCode();

    public long getMostRecentDiscoveredTime();
}
