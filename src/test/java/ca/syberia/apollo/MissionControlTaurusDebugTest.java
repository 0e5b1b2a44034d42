package ca.syberia.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.MiniSeed;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.PacketMaker;
import ca.syberia.np.tokens.PredefinedTokens;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        File dir = s_folder.newFolder("taurus");
        // The base Linux information of a unit whose file names the boot loader only.
        StationProcess.write(new File(dir, "ppcFirmwareInfo.txt"), "U-Boot 1.1.4 (2007)\n");
        s_taurus = TaurusDebugStation.start(dir, SERIAL, true);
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
        Client tech = s_station.login("tech", "tech");
        Client client = new Client();
        Response redirect = s_station.submitLogin(client, "tech", "user");
        assertTrue(redirect.location, redirect.location.contains("message=Login%20Failed"));
        String failed = client.get(redirect.location).text();
        assertTrue(failed, failed.contains("<B ID=\"message\">Login Failed</B>"));
        String menu = client.get(s_station.url("/pages/taurus/status.page")).text();
        assertTrue(menu, menu.contains(">Log In<"));
        assertFalse(menu, menu.contains(">Configuration<"));
        // The refused attempt leaves the user's own login in place.
        assertEquals(200, tech.get(s_station.url("/pages/taurus/upgrade.page")).status);
    }

    @Test
    public void identificationShowsTheDigitizersHardware() throws Exception
    {
        Response id = new Client().get(s_station.url("/id/hardware/tdp/"));
        assertEquals(200, id.status);
        assertTrue(id.text(), id.text().contains("&lt;http://nmx.ca/04/id/serial> \"" + SERIAL + "\";"));
    }

    /**
     * The firmware page's Download link names the station as a browser reaches it, and fetches
     * the identification file.
     */
    @Test
    public void firmwarePagesDownloadLinkFetchesTheIdentification() throws Exception
    {
        String page = new Client().get(s_station.url("/pages/taurus/firmware.page")).text();
        assertTrue(page, page.contains("1.1.4"));
        Matcher link = Pattern.compile("HREF=\"(http://[^\"]*/id/download)\"").matcher(page);
        assertTrue(page, link.find());
        Response download = new Client().get(link.group(1));
        assertEquals(200, download.status);
        assertTrue(download.text(), download.text().contains("Serial Number:  " + SERIAL));
    }

    /**
     * The Sensor page shows the buttons of the ARM's control line functions, and a Centre Mass
     * click reaches the ARM.
     */
    @Test
    public void sensorPagesCentreMassReachesTheArm() throws Exception
    {
        Client client = new Client();
        String page = client.get(s_station.url("/pages/taurus/sensor.page")).text();
        assertTrue(page, page.contains("onClick=\"setSensorAction('!{sensorManager.centerMass}')\""));
        assertFalse(page, page.contains("disabled=\"true\""));
        String centred = client.get(s_station.url("/pages/taurus/sensor.page?action="
            + URLEncoder.encode("!{sensorManager.centerMass}", "UTF-8"))).text();
        assertTrue(centred, centred.contains("Mass Center Command Sent"));
        String arm = client.get(s_taurus.armUrl + "status").text();
        assertTrue(arm, arm.contains("sensor=centerMass"));
    }

    /** The data that the station grabbed at its start is acknowledged to the ARM (on its port 80). */
    @Test
    public void grabbedDataIsAcknowledgedToTheArm() throws Exception
    {
        String arm = new Client().get(s_taurus.armUrl + "status").text();
        Matcher acknowledged = Pattern.compile("acknowledged=(\\d+)").matcher(arm);
        assertTrue(arm, acknowledged.find());
        assertTrue(arm, Long.parseLong(acknowledged.group(1)) > 0);
    }

    /**
     * A MiniSEED download of 20 s of channel 1 reads back record by record, each of the length
     * that its blockette 1000 declares, with the ARM's samples: one second of its sine of period
     * 2 s a record, the sign turning each second.
     */
    @Test
    public void miniSeedDownloadReadsBackRecordByRecord() throws Exception
    {
        long end = (System.currentTimeMillis() / 1000 - 3) * 1000;
        Response download = new Client().get(s_station.url("/playback/download/?dataType=TimeSeries&dataFormat=MiniSEED"
            + "&channels=taurus_" + SERIAL + "/band/timeSeries1/&startMillis=" + (end - 20000) + "&endMillis=" + end));
        assertEquals(200, download.status);
        byte[] bytes = download.body;
        int offset = 0;
        int records = 0;
        int sign = 0;
        while (offset < bytes.length)
        {
            int size = MiniSeed.getRecordSize(bytes, offset);
            DataRecord record = MiniSeed.decodeHeader(Arrays.copyOfRange(bytes, offset, offset + size));
            int[] samples = record.decodeToInt(null);
            assertEquals(100, samples.length);
            sign = sign == 0 ? Integer.signum(samples[50]) : -sign;
            for (int i = 0; i < samples.length; i++)
            {
                assertEquals(sign * 100000 * Math.sin(Math.PI * i / 100), samples[i], 1);
            }
            offset += size;
            records++;
        }
        assertEquals(bytes.length, offset);
        assertEquals(20, records);

        // A range inside one packet, its first half second, gives that packet's first 50 samples.
        long from = end - 10000;
        bytes = new Client().get(s_station.url("/playback/download/?dataType=TimeSeries&dataFormat=MiniSEED"
            + "&channels=taurus_" + SERIAL + "/band/timeSeries1/&startMillis=" + from + "&endMillis=" + (from + 500))).body;
        assertEquals(bytes.length, MiniSeed.getRecordSize(bytes, 0));
        int[] inside = MiniSeed.decodeHeader(bytes).decodeToInt(null);
        assertEquals(50, inside.length);
        sign = Integer.signum(inside[30]);
        for (int i = 0; i < inside.length; i++)
        {
            assertEquals(sign * 100000 * Math.sin(Math.PI * i / 100), inside[i], 1);
        }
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
