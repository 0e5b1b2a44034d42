package ca.syberia.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.PacketMaker;
import ca.syberia.np.tokens.PredefinedTokens;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The station in Taurus debug mode (MissionControl arm=true) against the ARM stand-in, each on
 * free ports: the pages and servlets that show and take the digitizer's data, and the login.
 */
public class MissionControlTaurusDebugTest
{
    private static final String SERIAL = "1234";

    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static TaurusDebugStation s_taurus;
    private static StationProcess s_station;

    @BeforeClass
    public static void startStation() throws Exception
    {
        s_taurus = TaurusDebugStation.start(s_folder.newFolder("taurus"), SERIAL, true);
        s_station = s_taurus.station;
    }

    @AfterClass
    public static void stopStation() throws Exception
    {
        if (s_taurus != null)
        {
            s_taurus.stop();
        }
    }

    @Test
    public void startPageShowsTheDigitizersStateOfHealth() throws Exception
    {
        // The page asks the digitizer for each SOH payload in the background; values show once read.
        s_station.waitFor("/pages/taurus/status.page", "Time OK", 10000);
        s_station.waitFor("/pages/taurus/status.page", "Door Closed", 10000);
        Response page = new Client().get(s_station.url("/pages/taurus/status.page"));
        assertEquals(200, page.status);
        String text = page.text();
        assertTrue(text, text.contains("<span id=\"batteryVoltage\">"));
        assertTrue(text, text.contains("{\"name\": \"batteryVoltage\", \"html\" : \"12.0 V\"}"));
        assertTrue(text, text.contains("Time OK"));
        assertTrue(text, text.contains("Door Closed"));
        assertTrue(text, text.contains("/waveform/wave"));
    }

    /**
     * The digitizer's packets reach the store (grabbed and streamed): the data servlet's
     * statistics of the last 5 s of its channel 1 are those of its sine wave of amplitude 100000.
     */
    @Test
    public void digitizerDataReachesTheStore() throws Exception
    {
        Response stats = new Client().get(s_station.url("/data/stats?timeWindow=5&channel=taurus_" + SERIAL + "/band/timeSeries1/"));
        assertEquals(200, stats.status);
        String text = stats.text();
        assertTrue(text, text.contains("<http://nmx.ca/taurus_" + SERIAL + "/stats/maximum/band/timeSeries1/>\n  rdf:value \"100000.00\""));
        assertTrue(text, text.contains("<http://nmx.ca/taurus_" + SERIAL + "/stats/minimum/band/timeSeries1/>\n  rdf:value \"-100000.00\""));
    }

    @Test
    public void loginWithTheDigestOfThePasswordGivesTheMenuOfTheUsersRoles() throws Exception
    {
        Client user = s_station.login("user", "user");
        String userMenu = user.get(s_station.url("/pages/taurus/status.page")).text();
        assertTrue(userMenu, userMenu.contains(">Log Off<"));
        assertTrue(userMenu, userMenu.contains(">System Info<"));
        // The User role may not configure or upgrade the system.
        assertFalse(userMenu, userMenu.contains(">Configuration<"));
        assertFalse(userMenu, userMenu.contains(">Upgrade<"));

        Client tech = s_station.login("tech", "tech");
        String techMenu = tech.get(s_station.url("/pages/taurus/status.page")).text();
        assertTrue(techMenu, techMenu.contains(">Configuration<"));
        assertTrue(techMenu, techMenu.contains(">Upgrade<"));
    }

    @Test
    public void loginWithAWrongPasswordIsRefused() throws Exception
    {
        Client client = new Client();
        Response redirect = s_station.submitLogin(client, "tech", "user");
        assertTrue(redirect.location, redirect.location.contains("message=Login%20Failed"));
        String menu = client.get(s_station.url("/pages/taurus/status.page")).text();
        assertTrue(menu, menu.contains(">Log In<"));
        assertFalse(menu, menu.contains(">Configuration<"));
    }

    @Test
    public void identificationShowsTheDigitizersHardware() throws Exception
    {
        Response id = new Client().get(s_station.url("/id/hardware/tdp/"));
        assertEquals(200, id.status);
        assertTrue(id.text(), id.text().contains("&lt;http://nmx.ca/04/id/serial> \"" + SERIAL + "\";"));
    }

    /**
     * Packets posted to the acquisition receiver go into the store, from where the download
     * serves their samples; bytes that are no NP packet are skipped up to the next packet.
     */
    @Test
    public void postedPacketsAreStoredAndDownloaded() throws Exception
    {
        InstrumentId source = new InstrumentId(11, 4321);
        long start = 1700000000L * 1000000000L;
        NPPacket[] packets = new NPPacket[3];
        for (int seqNo = 0; seqNo < packets.length; seqNo++)
        {
            int[] samples = new int[10];
            for (int i = 0; i < samples.length; i++)
            {
                samples[i] = 700000 + seqNo * 100 + i;
            }
            packets[seqNo] = PacketMaker.timeSeries(source, PredefinedTokens.BAND_TIME_SERIES_2, seqNo, start + seqNo * 1000000000L, 10, samples);
        }
        Client client = new Client();
        byte[] junk = "not a packet".getBytes(StandardCharsets.US_ASCII);
        byte[] first = PacketMaker.bytes(packets[0]);
        byte[] junkThenFirst = new byte[junk.length + first.length];
        System.arraycopy(junk, 0, junkThenFirst, 0, junk.length);
        System.arraycopy(first, 0, junkThenFirst, junk.length, first.length);
        assertEquals(200, client.post(s_station.url("/acq/np/"), "application/dns.ca.nmx.np", junkThenFirst).status);
        assertEquals(200, client.post(s_station.url("/acq/np/"), "application/dns.ca.nmx.np", PacketMaker.bytes(packets[1], packets[2])).status);

        long startMillis = start / 1000000;
        Response download = client.get(s_station.url("/playback/download/?dataType=TimeSeries&dataFormat=ASCII"
            + "&channels=taurus_4321/band/timeSeries2/&startMillis=" + startMillis + "&endMillis=" + (startMillis + 3000)));
        assertEquals(200, download.status);
        String text = download.text();
        assertTrue(text, text.contains("700000,"));
        assertTrue(text, text.contains("700109,"));
        assertTrue(text, text.contains("700209,"));
    }

    @Test
    public void actionServletSetsTheSessionBeansProperty() throws Exception
    {
        Client client = new Client();
        // The update page creates the session's refresh bean; refresh is on by default.
        assertTrue(client.get(s_station.url("/pages/taurus/statusupdate.jsp")).text().contains("\"interval\" : \"5000\""));
        String page = client.get(s_station.url("/pages/taurus/statusupdate.page?"
            + URLEncoder.encode("!{dataRefreshBean.refreshEnabled}", "UTF-8") + "=false")).text();
        assertTrue(page, page.contains("\"interval\" : \"0\""));
        assertTrue(client.get(s_station.url("/pages/taurus/statusupdate.jsp")).text().contains("\"interval\" : \"0\""));
    }

    @Test
    public void waveformImageDrawsTheDigitizersSignal() throws Exception
    {
        Assume.assumeTrue("the X fonts of the images are not installed", StationProcess.fontsInstalled());
        Response image = new Client().get(s_station.url("/waveform/wave.png?height=120&width=300&ch0="
            + URLEncoder.encode("taurus_" + SERIAL + "/band/timeSeries1/", "UTF-8") + "&hscale0=30&vscale0=auto"));
        assertEquals(200, image.status);
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(image.body));
        // The sine wave is drawn in black across the whole height of its trace; text alone fills
        // only a few rows.
        int blackRows = 0;
        for (int y = 0; y < png.getHeight(); y++)
        {
            for (int x = 0; x < png.getWidth(); x++)
            {
                if ((png.getRGB(x, y) & 0xFFFFFF) == 0)
                {
                    blackRows++;
                    break;
                }
            }
        }
        assertTrue("black rows: " + blackRows, blackRows > png.getHeight() / 2);
    }
}
