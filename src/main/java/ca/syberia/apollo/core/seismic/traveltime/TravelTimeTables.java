package ca.syberia.apollo.core.seismic.traveltime;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to the travel-time tables.
 */
public class TravelTimeTables {

    /**
     * A map of tables.
     */
    private static final Map<String, TravelTimeTable> PHASE_TABLES;

    static {
        // The map is filled only in this class initializer, and every caller shares these single
        // table instances.
        PHASE_TABLES = new HashMap<String, TravelTimeTable>();
        PHASE_TABLES.put("P", new PPhaseTravelTimeTable());
        PHASE_TABLES.put("S", new SPhaseTravelTimeTable());
        PHASE_TABLES.put("Pn", new PnPhaseTravelTimeTable());
        PHASE_TABLES.put("Sn", new SnPhaseTravelTimeTable());
        PHASE_TABLES.put("PKiKP", new PKiKPPhaseTravelTimeTable());
        PHASE_TABLES.put("SKiKS", new SKiKSPhaseTravelTimeTable());
        PHASE_TABLES.put("PcP", new PcPPhaseTravelTimeTable());
        PHASE_TABLES.put("ScS", new ScSPhaseTravelTimeTable());
        PHASE_TABLES.put("PKP", new PKPPhaseTravelTimeTable());
        PHASE_TABLES.put("SKS", new SKSPhaseTravelTimeTable());
        PHASE_TABLES.put("Pdiff", new PdiffPhaseTravelTimeTable());
        PHASE_TABLES.put("Sdiff", new SdiffPhaseTravelTimeTable());
    }

    /**
     * Preventing construction.
     */
    private TravelTimeTables() {
        // nothing to do -- all static methods
    }

    /**
     * Returns a collection of the phases which have associated travel-time tables.
     *
     * @return collection of phases
     */
    public static Collection<String> getAvailablePhases() {
        // This is a live view of the map's keys in no set order; removing a name from it removes
        // that table.
        return PHASE_TABLES.keySet();
    }

    /**
     * Returns the travel-time table associated with a phase.
     *
     * @param phaseName phase identifier
     * @return travel-time table, or null if the phase has none
     */
    public static TravelTimeTable getTravelTimeTable(String phaseName) {
        // Names must match exactly and case-sensitively; an unknown or null name returns null.
        return PHASE_TABLES.get(phaseName);
    }

}
