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

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Store Tools and Data Availability pages of the Taurus menu, on the station in Taurus debug
 * mode against the ARM stand-in, its store on the IDE media directory and no licence.
 */
public class StationStoreToolsPagesTest
{
    private static final String SERIAL = "3456";
    private static final String WIZARDS = "/pages/taurus/wizards/";

    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static TaurusDebugStation s_taurus;
    private static StationProcess s_station;

    @BeforeClass
    public static void startStation() throws Exception
    {
        s_taurus = TaurusDebugStation.start(s_folder.newFolder("taurus"), SERIAL, false);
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

    private static String get(Client client, String path) throws Exception
    {
        Response page = client.get(s_station.url(path));
        assertEquals(path, 200, page.status);
        return page.text();
    }

    /** The menu's month page shows this month, today coloured and linked to its day timeline. */
    @Test
    public void dataAvailabilityShowsThisMonthWithTodaysData() throws Exception
    {
        String page = get(new Client(), "/pages/taurus/availability/availabilityMonth.page");
        assertTrue(page, page.contains("<B ID=\"menuItem_4\">Data Availability</B>"));
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        month.setTimeZone(TimeZone.getTimeZone("GMT"));
        long today = System.currentTimeMillis() / 86400000L * 86400000L;
        assertTrue(page, page.contains("<B>" + month.format(new Date(today)) + "</B>"));
        assertTrue(page, page.contains("<TD id=\"day" + today + "\""));
        assertTrue(page, page.contains("availabilityTimeline.page?!{availabilityBean.milliseconds}=" + today + "&"));
    }

    /**
     * The menu shows the store and offers the tools an unlicensed station has: no resize,
     * substore or merge, which refuse on their own pages too.
     */
    @Test
    public void storeToolsOfferTheUnlicensedToolsOnly() throws Exception
    {
        Client client = new Client();
        String page = get(client, WIZARDS + "storeTools.page");
        assertTrue(page, page.contains("<TD CLASS=\"DATA\">IDE</TD>"));
        assertTrue(page, page.contains("<TD CLASS=\"DATA\">media/ide/store/</TD>"));
        assertTrue(page, page.contains(">Switch Media</A>"));
        assertTrue(page, page.contains("<A HREF=\"/pages/taurus/wizards/mediaFormat.page\">Format Compact Flash</A>"));
        assertTrue(page, page.contains("<A HREF=\"/pages/taurus/wizards/storeReindex.page\">Reindex Store</A>"));
        assertTrue(page, page.contains("<A HREF=\"/pages/taurus/wizards/storeRecreate.page\">Delete Store</A>"));
        assertFalse(page, page.contains("storeResize"));
        assertFalse(page, page.contains("storeTask"));
        assertTrue(get(client, WIZARDS + "storeResize.page").contains("Your licence does not allow you to resize"));
    }

    /** Formatting is offered only for media that is there; this machine has no Compact Flash. */
    @Test
    public void mediaFormatRefusesMediaThatIsNotThere() throws Exception
    {
        String page = get(new Client(), WIZARDS + "mediaFormat.page");
        assertTrue(page, page.contains("<SPAN id=\"message\">Compact Flash does not currently exist.</SPAN>"));
        assertFalse(page, page.contains("formatMedia"));
    }

    /** Delete Store, confirmed, replaces the store with an empty one on the same media. */
    @Test
    public void deleteStoreReplacesTheStoreWithAnEmptyOne() throws Exception
    {
        Client client = new Client();
        InstrumentId source = new InstrumentId(11, 7654);
        NPPacket packet = PacketMaker.timeSeries(source, PredefinedTokens.BAND_TIME_SERIES_2, 0, 1700000000L * 1000000000L, 10, new int[10]);
        assertEquals(200, client.post(s_station.url("/acq/np/"), "application/dns.ca.nmx.np", PacketMaker.bytes(packet)).status);
        assertTrue(get(client, "/pages/taurus/availability/availabilityText.page").contains("taurus_7654/band/timeSeries2/"));

        String form = get(client, WIZARDS + "storeRecreate.page");
        assertTrue(form, form.contains("<OPTION value=\"1000\" selected>1000</OPTION>"));
        assertTrue(form, form.contains("value=\"!{recreateStoreBean.recreateStore}\""));
        String done = get(client, WIZARDS + "storeRecreate.page?%21%7BrecreateStoreBean.newStoreSize%7D=1000"
            + "&action=%21%7BrecreateStoreBean.recreateStore%7D");
        assertTrue(done, done.contains("<SPAN id=\"message\">Store created and is now running on IDE</SPAN>"));
        assertFalse(done, done.contains("<FORM name=\"storeRecreateForm\""));
        assertFalse(get(client, "/pages/taurus/availability/availabilityText.page").contains("taurus_7654"));
        // The done bean is gone: the next visit asks again.
        assertTrue(get(client, WIZARDS + "storeRecreate.page").contains("<FORM name=\"storeRecreateForm\""));
    }

    /** Reindex asks first, then starts the store's reindex and shows its progress, then completes. */
    @Test
    public void reindexAsksThenReindexesTheStore() throws Exception
    {
        Client client = new Client();
        String ask = get(client, WIZARDS + "storeReindex.page");
        assertTrue(ask, ask.contains("Are you sure you want to reindex the Store now?"));
        assertTrue(ask, ask.contains("<FORM name=\"Confirm\" method=\"POST\" action=\"storeReindex.page\">"));

        Response started = client.post(s_station.url(WIZARDS + "storeReindex.page"), "application/x-www-form-urlencoded",
            "confirm=Yes".getBytes(StandardCharsets.US_ASCII));
        assertEquals(200, started.status);
        assertTrue(started.text(), started.text().contains("Store Reindexing"));
        // Once the reindex has ended the page asks again.
        long end = System.currentTimeMillis() + 30000;
        while (!get(client, WIZARDS + "storeReindex.page").contains("Are you sure") && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
        }
        String complete = get(client, WIZARDS + "storeReindex.page?complete=true");
        assertTrue(complete, complete.contains("Store Reindex Complete"));
    }
}
