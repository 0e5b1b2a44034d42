package ca.syberia.apollo.workstation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The state of health CSV that a version two proxy store downloads from a station: rows are
 * indexed by their timestamp and read back by it.
 */
public class SohCsvTest
{
    @Test
    public void aRowAfterACorruptLineIsReadFromItsOwnLine() throws Exception
    {
        SohCsv csv = new SohCsv();
        assertTrue(csv.add("soh", new StringRandomAccess("Time(longsecs),Time(UTC),Temperature\n"
            + "100,1970-01-01 00:01:40,20.5\n"
            + "x01,1970-01-01 00:01:41,99.9\n"
            + "102,1970-01-01 00:01:42,21.5\n")));

        assertEquals("20.5", csv.getDataForTimestamp(100L).get("Temperature"));
        assertEquals("21.5", csv.getDataForTimestamp(102L).get("Temperature"));
    }
}
