/*
 * Supplies twelve Sdiff distance/time rows, 5000000 apart in scaled distance, to the inherited
 * getTravelTime lookup, which range-checks against the bounds below and returns a row's time
 * without interpolating.
 */
package ca.syberia.apollo.core.seismic.traveltime;

/**
 * Travel-time table of the Sdiff seismic phase.
 */
public class SdiffPhaseTravelTimeTable extends TravelTimeTable {

    // each entry is a {scaled distance, scaled travel time} pair
    private static final int[][] SDIFF_PHASE_TIMES = new int[][]{

            {100000000, 1522510},
            {105000000, 1564130},
            {110000000, 1605740},
            {115000000, 1647360},
            {120000000, 1688970},
            {125000000, 1730590},
            {130000000, 1772210},
            {135000000, 1813820},
            {140000000, 1855440},
            {145000000, 1897060},
            {150000000, 1938670},
            {155000000, 1980290}

    };


    /**
     * Matches the first row's distance.
     */
    public int getMinimumDegree() {
        return 100000000;
    }

    public int getMaximumDegree() {
        return 155000000;
    }

    /**
     * A query of 102000000 returns 1522510, or 1564130 when errOnLonger is set.
     */
    public int[][] getTravelTimeTable() {
        return SDIFF_PHASE_TIMES;
    }
}
