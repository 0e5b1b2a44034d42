package ca.syberia.npToNmxp;

import ca.syberia.apollo.core.acq.Addressable;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.rdf.TriplesBundle;

/**
 * Pairs a TriplesBundle with the BandServer it came from, so it can travel as an Addressable for
 * retransmission.
 */
public class AddressableTriplesBundle extends Addressable
{
    private final TriplesBundle m_bundle;

    /**
     * Constructor.
     *
     * @param aOrigin   the origin for the TriplesBundle
     * @param aTriplesBundle  the TriplesBundle to retransmit
     */
    public AddressableTriplesBundle(BandServer aOrigin, TriplesBundle aTriplesBundle)
    {
        super(aOrigin, aTriplesBundle);
        // Stored as given; a null bundle is not rejected.
        m_bundle = aTriplesBundle;
    }
    
    /**
     * @return the TriplesBundle
     */
    public TriplesBundle getBundle()
    {
        return m_bundle; 
    }
}
