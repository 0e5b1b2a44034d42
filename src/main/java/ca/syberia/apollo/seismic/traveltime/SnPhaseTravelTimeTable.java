/*
 * Supplies the Sn table to the inherited TravelTimeTable lookup, which reads its bounds from the
 * first and last rows. This table starts at 1000000 rather than 0, so a range of 500000 is
 * rejected with IndexOutOfBoundsException.
 */
package ca.syberia.apollo.seismic.traveltime;

/**
 * Contains a lookup table relating Sn phase travel times to 
 * seismic epicentre ranges.
 */
public class SnPhaseTravelTimeTable extends TravelTimeTable
{
    /**
     * Rows ascend from 1000000 to 20000000. A range of 1500000 returns 37000, or 61740 with
     * errLonger set, while 20000000 matches the last row exactly and returns 507040.
     */
    private static final int[][] Sn_PHASE_TIMES =
    {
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

    /* (non-Javadoc)
     * @see ca.syberia.apollo.seismic.traveltime.TravelTimeTable#getMinimumDegree()
     */
    public int getMinimumDegree()
    {
        return Sn_PHASE_TIMES[0][0];
    }

    /* (non-Javadoc)
     * @see ca.syberia.apollo.seismic.traveltime.TravelTimeTable#getMaximumDegree()
     */
    public int getMaximumDegree()
    {
        return Sn_PHASE_TIMES[Sn_PHASE_TIMES.length - 1][0];
    }

    /* (non-Javadoc)
     * @see ca.syberia.apollo.seismic.traveltime.TravelTimeTable#getTravelTimeTable()
     */
    public int[][] getTravelTimeTable()
    {
        return Sn_PHASE_TIMES;
    }

}
