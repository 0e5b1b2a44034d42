package ca.syberia.npToNmxp;

/**
 * Takes bundles requested again, each tagged with the BandServer they came from.
 */
public interface NpReTxSender
{
    /**
     * @param aTriplesBundle NPTriplesBundle requested for re-transmission
     */
    void put(AddressableTriplesBundle aTriplesBundle);
}
