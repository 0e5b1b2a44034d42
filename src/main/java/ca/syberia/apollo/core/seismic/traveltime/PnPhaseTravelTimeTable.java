/*
 * Supplies the Pn phase's rows of great-circle angle in microdegrees against travel time, covering
 * 1° to 20°.
 */
package ca.syberia.apollo.core.seismic.traveltime;

public class PnPhaseTravelTimeTable
        extends TravelTimeTable
{
    /**
     * One row per whole degree, ascending; each degree adds about 13750 to 13760, e.g. 1° gives
     * 21270 and 2° gives 35030.
     */
    private static final int[][] PN_PHASE_TIMES = {
            {1000000, 21270},
            {2000000, 35030},
            {3000000, 48780},
            {4000000, 62540},
            {5000000, 76290},
            {6000000, 90040},
            {7000000, 103800},
            {8000000, 117550},
            {9000000, 131310},
            {10000000, 145060},
            {11000000, 158820},
            {12000000, 172570},
            {13000000, 186320},
            {14000000, 200080},
            {15000000, 213830},
            {16000000, 227590},
            {17000000, 241340},
            {18000000, 255100},
            {19000000, 268850},
            {20000000, 282600},
    };

    @Override
    public int getMinimumDegree()
    {
        // Matches the first row, so angles below 1°, including 0, fall outside this phase.
        return 1000000;
    }

    @Override
    public int getMaximumDegree()
    {
        // Matches the last row's angle; keep both bounds in step with the rows when adding or
        // removing them.
        return 20000000;
    }

    @Override
    public int[][] getTravelTimeTable()
    {
        // Returns the static array itself, not a copy.
        return PN_PHASE_TIMES;
    }
}
