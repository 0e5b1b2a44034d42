/*
 * Supplies the PKP phase's rows of great-circle angle in microdegrees against travel time,
 * covering 145° to 175°.
 */
package ca.syberia.apollo.core.seismic.traveltime;

public class PKPPhaseTravelTimeTable
        extends TravelTimeTable
{
    /**
     * At 145°, 150° and 155° the angle appears twice with distinct times; how a lookup picks
     * between them is left to TravelTimeTable.
     */
    private static final int[][] PKP_PHASE_TIMES = {
            {145000000, 1177580},
            {145000000, 1177700},
            {150000000, 1191940},
            {150000000, 1197580},
            {155000000, 1203600},
            {155000000, 1218640},
            {160000000, 1240240},
            {165000000, 1262150},
            {170000000, 1284240},
            {175000000, 1306410},
    };

    @Override
    public int getMinimumDegree()
    {
        // Equals the first row's angle; keep the bounds matching the rows when editing them.
        return 145000000;
    }

    @Override
    public int getMaximumDegree()
    {
        return 175000000;
    }

    @Override
    public int[][] getTravelTimeTable()
    {
        return PKP_PHASE_TIMES;
    }
}
