/*
 * Supplies the Sdiff table to the inherited TravelTimeTable lookup, which takes its bounds from
 * the first and last rows: ranges 100000000 to 155000000 in steps of 5000000. Any range outside
 * these throws IndexOutOfBoundsException. A range of 102500000 lies between the first two rows and
 * yields 1522510, or 1564130 when errLonger is true.
 */
package ca.syberia.apollo.seismic.traveltime;

/**
 * Contains a lookup table relating Sdiff phase
 * travel times to seismic epicentre ranges.
 */
public class SdiffPhaseTravelTimeTable extends TravelTimeTable
{
    /**
     * Must stay in ascending range order, because both the bounds and the adjacent-row scan depend
     * on it.
     */
    private static final int[][] Sdiff_PHASE_TIMES =
    {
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
        {155000000, 1980290},
    };

    /* (non-Javadoc)
     * @see ca.syberia.apollo.seismic.traveltime.TravelTimeTable#getMinimumDegree()
     */
    public int getMinimumDegree()
    {
        return Sdiff_PHASE_TIMES[0][0];
    }

    /* (non-Javadoc)
     * @see ca.syberia.apollo.seismic.traveltime.TravelTimeTable#getMaximumDegree()
     */
    public int getMaximumDegree()
    {
        return Sdiff_PHASE_TIMES[Sdiff_PHASE_TIMES.length - 1][0];
    }

    /* (non-Javadoc)
     * @see ca.syberia.apollo.seismic.traveltime.TravelTimeTable#getTravelTimeTable()
     */
    public int[][] getTravelTimeTable()
    {
        return Sdiff_PHASE_TIMES;
    }

}
