/*
 * Holds one fixed table of ScS travel times keyed by epicentral range and hands it to the lookup
 * logic inherited from TravelTimeTable. Each row is a {range, time} pair, and the rows run in
 * ascending range from 0 to 99000000 in steps of 1000000. The inherited getTravelTime checks the
 * range against the first and last rows, then scans adjacent rows to choose a time.
 */
package ca.syberia.apollo.seismic.traveltime;

/**
 * Contains a lookup table relating ScS phase
 * travel times to seismic epicentre ranges.
 */
public class ScSPhaseTravelTimeTable extends TravelTimeTable
{
    /**
     * Rows must stay sorted by ascending range in column 0, because the inherited lookup pairs row
     * i-1 with row i and takes its bounds from the end rows. For example, a range of 1500000 falls
     * between the rows for 0 and 1000000, so getTravelTime returns 935560, or 935650 when
     * errLonger is true. A range of exactly 1000000 returns 935650 either way.
     */
    private static final int[][] ScS_PHASE_TIMES =
    {
        {0, 935560},
        {1000000, 935650},
        {2000000, 935920},
        {3000000, 936360},
        {4000000, 936980},
        {5000000, 937780},
        {6000000, 938750},
        {7000000, 939890},
        {8000000, 941210},
        {9000000, 942710},
        {10000000, 944370},
        {11000000, 946210},
        {12000000, 948220},
        {13000000, 950390},
        {14000000, 952730},
        {15000000, 955230},
        {16000000, 957900},
        {17000000, 960730},
        {18000000, 963710},
        {19000000, 966860},
        {20000000, 970150},
        {21000000, 973610},
        {22000000, 977210},
        {23000000, 980960},
        {24000000, 984850},
        {25000000, 988890},
        {26000000, 993070},
        {27000000, 997390},
        {28000000, 1001840},
        {29000000, 1006430},
        {30000000, 1011150},
        {31000000, 1015990},
        {32000000, 1020960},
        {33000000, 1026050},
        {34000000, 1031260},
        {35000000, 1036589},
        {36000000, 1042030},
        {37000000, 1047579},
        {38000000, 1053250},
        {39000000, 1059020},
        {40000000, 1064890},
        {41000000, 1070860},
        {42000000, 1076930},
        {43000000, 1083100},
        {44000000, 1089360},
        {45000000, 1095710},
        {46000000, 1102150},
        {47000000, 1108670},
        {48000000, 1115270},
        {49000000, 1121960},
        {50000000, 1128720},
        {51000000, 1135560},
        {52000000, 1142470},
        {53000000, 1149460},
        {54000000, 1156510},
        {55000000, 1163630},
        {56000000, 1170800},
        {57000000, 1178050},
        {58000000, 1185350},
        {59000000, 1192710},
        {60000000, 1200120},
        {61000000, 1207590},
        {62000000, 1215110},
        {63000000, 1222670},
        {64000000, 1230290},
        {65000000, 1237950},
        {66000000, 1245660},
        {67000000, 1253400},
        {68000000, 1261200},
        {69000000, 1269010},
        {70000000, 1276870},
        {71000000, 1284770},
        {72000000, 1292690},
        {73000000, 1300650},
        {74000000, 1308640},
        {75000000, 1316660},
        {76000000, 1324700},
        {77000000, 1332780},
        {78000000, 1340870},
        {79000000, 1348980},
        {80000000, 1357120},
        {81000000, 1365280},
        {82000000, 1373450},
        {83000000, 1381650},
        {84000000, 1389860},
        {85000000, 1398080},
        {86000000, 1406320},
        {87000000, 1414570},
        {88000000, 1422840},
        {89000000, 1431110},
        {90000000, 1439390},
        {91000000, 1447680},
        {92000000, 1455980},
        {93000000, 1464280},
        {94000000, 1472590},
        {95000000, 1480900},
        {96000000, 1489220},
        {97000000, 1497540},
        {98000000, 1505860},
        {99000000, 1514190},
    };

    /**
     * @see ca.syberia.apollo.seismic.traveltime.TravelTimeTable#getMinimumDegree()
     */
    public int getMinimumDegree()
    {
        // Taken from the first row, so adding a row with a lower range widens the accepted range.
        // Ranges below this value make getTravelTime throw IndexOutOfBoundsException.
        return ScS_PHASE_TIMES[0][0];
    }

    /**
     * @see ca.syberia.apollo.seismic.traveltime.TravelTimeTable#getMaximumDegree()
     */
    public int getMaximumDegree()
    {
        // Taken from the last row, here 99000000; getTravelTime rejects larger ranges before any
        // scan.
        return ScS_PHASE_TIMES[ScS_PHASE_TIMES.length - 1][0];
    }

    /**
     * @see ca.syberia.apollo.seismic.traveltime.TravelTimeTable#getTravelTimeTable()
     */
    public int[][] getTravelTimeTable()
    {
        // Returns the static array itself, so every instance and every lookup reads the same rows.
        return ScS_PHASE_TIMES;
    }

}
