/*
 * Supplies twenty Sn distance/time rows, 1000000 apart in scaled distance, to the inherited
 * getTravelTime lookup; the two bounds below equal the first and last rows' distances, so every
 * in-range query finds a bracketing pair.
 */
package ca.syberia.apollo.core.seismic.traveltime;

/**
 * Travel-time table for the Sn seismic phase.
 */
public class SnPhaseTravelTimeTable extends TravelTimeTable {

    private static final int[][] SN_PHASE_TIMES = new int[][]{

            {1000000, 37000},
            {2000000, 61740},
            {3000000, 86480},
            {4000000, 111210},
            {5000000, 135950},
            {6000000, 160690},
            {7000000, 185430},
            {8000000, 210170},
            {9000000, 234910},
            {10000000, 259650},
            {11000000, 284390},
            {12000000, 309130},
            {13000000, 333870},
            {14000000, 358610},
            {15000000, 383350},
            {16000000, 408080},
            {17000000, 432820},
            {18000000, 457560},
            {19000000, 482300},
            {20000000, 507040}

    };

    public int getMinimumDegree() {
        return 1000000;
    }


    public int getMaximumDegree() {
        return 20000000;
    }


    /**
     * A query of 2500000 returns 61740, or 86480 with errOnLonger; exactly 3000000 returns 86480
     * either way.
     */
    public int[][] getTravelTimeTable() {
        return SN_PHASE_TIMES;
    }
}
