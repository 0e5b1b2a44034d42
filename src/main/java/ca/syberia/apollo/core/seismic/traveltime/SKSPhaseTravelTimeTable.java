/*
 * Supplies the SKS phase's rows of great-circle angle in microdegrees against travel time,
 * covering 63° to 140°.
 */
package ca.syberia.apollo.core.seismic.traveltime;

public class SKSPhaseTravelTimeTable
        extends TravelTimeTable
{
    /**
     * Rows ascend by angle: every degree from 63° to 100°, then every 5° up to 140°.
     */
    private static final int[][] SKS_PHASE_TIMES = {
            {63000000, 1222670},
            {64000000, 1230260},
            {65000000, 1237850},
            {66000000, 1245430},
            {67000000, 1253000},
            {68000000, 1260570},
            {69000000, 1268120},
            {70000000, 1275660},
            {71000000, 1283170},
            {72000000, 1290660},
            {73000000, 1298120},
            {74000000, 1305540},
            {75000000, 1312910},
            {76000000, 1320230},
            {77000000, 1327480},
            {78000000, 1334660},
            {79000000, 1341760},
            {80000000, 1348760},
            {81000000, 1355670},
            {82000000, 1362480},
            {83000000, 1369180},
            {84000000, 1375760},
            {85000000, 1382240},
            {86000000, 1388600},
            {87000000, 1394850},
            {88000000, 1400990},
            {89000000, 1407030},
            {90000000, 1412950},
            {91000000, 1418770},
            {92000000, 1424490},
            {93000000, 1430100},
            {94000000, 1435620},
            {95000000, 1441040},
            {96000000, 1446360},
            {97000000, 1451600},
            {98000000, 1456740},
            {99000000, 1461790},
            {100000000, 1466760},
            {105000000, 1490330},
            {110000000, 1511930},
            {115000000, 1531720},
            {120000000, 1549820},
            {125000000, 1566340},
            {130000000, 1581360},
            {135000000, 1594950},
            {140000000, 1607150},
    };

    @Override
    public int getMinimumDegree()
    {
        // Equals the first row's angle; the table has no row below it.
        return 63000000;
    }

    @Override
    public int getMaximumDegree()
    {
        // Equals the last row's angle; keep both bounds matching the rows when editing them.
        return 140000000;
    }

    @Override
    public int[][] getTravelTimeTable()
    {
        // Returns the static array itself, so a change made by any caller alters the table for all
        // callers.
        return SKS_PHASE_TIMES;
    }
}
