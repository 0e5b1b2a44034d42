/*
 * Supplies the Pdiff phase's rows of great-circle angle in microdegrees against travel time,
 * covering 99° to 155°.
 */
package ca.syberia.apollo.core.seismic.traveltime;

public class PdiffPhaseTravelTimeTable
        extends TravelTimeTable
{
    /**
     * Rows ascend by angle in 1° then 5° steps; each 5° step adds about 22190 to 22200, e.g. 100°
     * gives 826750 and 105° gives 848940.
     */
    private static final int[][] PDIFF_PHASE_TIMES = {
            {99000000, 822310},
            {100000000, 826750},
            {105000000, 848940},
            {110000000, 871130},
            {115000000, 893330},
            {120000000, 915520},
            {125000000, 937720},
            {130000000, 959910},
            {135000000, 982110},
            {140000000, 1004300},
            {145000000, 1026500},
            {150000000, 1048690},
            {155000000, 1070890},
    };

    @Override
    public int getMinimumDegree()
    {
        // Equals the first row's angle; keep the bounds matching the rows when editing them.
        return 99000000;
    }

    @Override
    public int getMaximumDegree()
    {
        return 155000000;
    }

    @Override
    public int[][] getTravelTimeTable()
    {
        // Returns the static array itself, so changes made by a caller are seen by every user of
        // this table.
        return PDIFF_PHASE_TIMES;
    }
}
