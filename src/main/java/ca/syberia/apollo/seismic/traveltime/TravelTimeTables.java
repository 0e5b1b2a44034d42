package ca.syberia.apollo.seismic.traveltime;

import ca.syberia.apollo.core.seismic.traveltime.*;
import ca.syberia.apollo.core.seismic.traveltime.ScSPhaseTravelTimeTable;
import ca.syberia.apollo.core.seismic.traveltime.SdiffPhaseTravelTimeTable;
import ca.syberia.apollo.core.seismic.traveltime.SnPhaseTravelTimeTable;
import ca.syberia.apollo.core.seismic.traveltime.TravelTimeTable;
import java.util.Collection;
import java.util.HashMap;

/**
 * A utility class which contains a list of travel time tables 
 * according to user-friendly names of their corresponding 
 * seismic phases. 
 * <p>
 * Typical usage involves finding an implementation corresponding 
 * to a given phase name:
 * <pre>
 * TravelTimeTable table = TravelTimeTables.getTravelTimeTable( "S" );
 * </pre>
 *
 */
public class TravelTimeTables
{
    /**
     * Filled once in the static initializer and not modified elsewhere in this class. Every caller
     * therefore shares the same table instance per phase.
     */
    private static final HashMap PHASE_TABLES = new HashMap();
    static
    {
        PHASE_TABLES.put( "P", new PPhaseTravelTimeTable() );
        PHASE_TABLES.put( "S", new SPhaseTravelTimeTable() );
        PHASE_TABLES.put( "Pn", new PnPhaseTravelTimeTable() );
        PHASE_TABLES.put( "Sn", new SnPhaseTravelTimeTable() );
        PHASE_TABLES.put( "PKiKP", new PKiKPPhaseTravelTimeTable() );
        PHASE_TABLES.put( "SKiKS", new SKiKSPhaseTravelTimeTable() );
        PHASE_TABLES.put( "PcP", new PcPPhaseTravelTimeTable() );
        PHASE_TABLES.put( "ScS", new ScSPhaseTravelTimeTable() );
        PHASE_TABLES.put( "PKP", new PKPPhaseTravelTimeTable() );
        PHASE_TABLES.put( "SKS", new SKSPhaseTravelTimeTable() );
        // The Pdiff table is registered under the key "Pdiff", so it is found only with that exact
        // spelling.
        PHASE_TABLES.put( "Pdiff", new PdiffPhaseTravelTimeTable() );
        PHASE_TABLES.put( "Sdiff", new SdiffPhaseTravelTimeTable() );
    }

    /**
     * Returns a list of the names of seismic phases for which travel
     * times are available; includes strings such as <code>P</code> and 
     * <code>S</code>.
     * @return a list of the names of seismic phases for which travel
     *         times are available.
     */
    public static Collection getAvailablePhases()
    {
        // Returns the map's live key set. HashMap gives no fixed iteration order, so phase names
        // can come back in any order.
        return PHASE_TABLES.keySet();
    }

    /**
     * Returns a <code>TravelTimeTable</code> implementation corresponding 
     * to the supplied seismic phase name.
     * @param phase the seismic phase name (e.g., "P").
     * @return a <code>TravelTimeTable</code> implementation corresponding 
     *         to the supplied phase name.  Can be <code>null</code> if 
     *         no table could be found for the given phase. 
     */
    public static TravelTimeTable getTravelTimeTable( String phase )
    {
        // Keys are case-sensitive. An unknown or null phase name returns null, so callers must
        // check before calling getTravelTime.
        return (TravelTimeTable) PHASE_TABLES.get( phase );
    }
}
