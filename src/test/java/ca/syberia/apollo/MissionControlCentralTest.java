/*
 * Writes a store of five packets, then starts one station process on it for the whole class and
 * checks it over HTTP. The tests check that the status page shows the Central menu and the
 * read-only store, and that the ASCII download returns the packets' samples. startWithFivePackets
 * is static and package-visible, and it returns the started process to its caller.
 */
package ca.syberia.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.PacketMaker;
import ca.syberia.np.tokens.PredefinedTokens;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The station started as a Central (MissionControl without arm=true on a plain machine), on a
 * free port, over a store that holds a digitizer's packets.
 */
public class MissionControlCentralTest
{
    private static final String CHANNEL = "taurus_4321/band/timeSeries1/";
    /**
     * Nanoseconds since the epoch: 1700000000 s times 10^9 is 1.7e18, which fits in a long, and
     * the L suffixes keep the product in long arithmetic.
     */
    static final long START = 1700000000L * 1000000000L;

    /**
     * JUnit creates this folder before the class runs and deletes it after stopCentral has run.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static StationProcess s_station;

    @BeforeClass
    public static void startCentral() throws Exception
    {
        s_station = startWithFivePackets(s_folder.newFolder("central"));
    }

    /**
     * A Central in dir whose store holds five one-second packets of apollo_4321's timeSeries1 from
     * START; packet n holds 700000 + n*100 to 700000 + n*100 + 9 at 10 Hz.
     */
    static StationProcess startWithFivePackets(File dir) throws Exception
    {
        InstrumentId source = new InstrumentId(11, 4321);
        List<NPPacket> packets = new ArrayList<NPPacket>();
        for (int seqNo = 0; seqNo < 5; seqNo++)
        {
            int[] samples = new int[10];
            for (int i = 0; i < samples.length; i++)
            {
                // Packet 3's sample 7, for instance, is 700000 + 300 + 7 = 700307, so each value
                // shows its packet and its position.
                samples[i] = 700000 + seqNo * 100 + i;
            }
            // Each packet starts 10^9 ns, one second, after the one before, and its ten samples at
            // 10 Hz fill that second, so the five packets cover START to START + 5 s.
            packets.add(PacketMaker.timeSeries(source, PredefinedTokens.BAND_TIME_SERIES_1, seqNo, START + seqNo * 1000000000L, 10, samples));
        }
        StationProcess.writeStore(new File(dir, "store"), "apollo_0000", source, packets);
        return StationProcess.startCentral(dir);
    }

    @AfterClass
    public static void stopCentral() throws Exception
    {
        // s_station stays null when startWithFivePackets failed before returning.
        if (s_station != null)
        {
            s_station.stop();
        }
    }

    @Test
    public void startPageShowsTheCentralMenuAndStore() throws Exception
    {
        Response page = new Client().get(s_station.url("/pages/central/status.page?message=Logged%20Off"));
        assertEquals(200, page.status);
        String text = page.text();
        assertTrue(text, text.contains("<B ID=\"message\">Logged Off</B>"));
        assertTrue(text, text.contains("<B ID=\"menuItem_0\">Main</B>"));
        assertTrue(text, text.contains(">Store Selection</A>"));
        assertTrue(text, text.contains(">Data Availability</A>"));
        assertTrue(text, text.contains(">Data Retrieval</A>"));
        assertTrue(text, text.contains(">Exit</A>"));
        assertTrue(text, text.contains("<TD CLASS=\"DATA\">Read Only</TD>"));
    }

    @Test
    public void downloadServesTheStoredSamples() throws Exception
    {
        // The download takes milliseconds: START / 10^6 = 1700000000000, and an end 5000 ms later
        // spans all five packets.
        long startMillis = START / 1000000;
        Response download = new Client().get(s_station.url("/playback/download/?dataType=TimeSeries&dataFormat=ASCII"
            + "&channels=" + CHANNEL + "&startMillis=" + startMillis + "&endMillis=" + (startMillis + 5000)));
        assertEquals(200, download.status);
        String text = download.text();
        assertTrue(text, text.contains("Sample Rate: 10"));
        assertTrue(text, text.contains("700000,"));
        // 700000 is packet 0's first sample and 700409 is packet 4's last (700000 + 400 + 9), so
        // both ends of the range are served.
        assertTrue(text, text.contains("700409,"));
    }
}
