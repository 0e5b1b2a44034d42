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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Data Availability pages of the Central menu over a store that holds one band: 10-minute
 * packets from 2023-11-14 00:00 to 2023-11-15 02:00 GMT, without the packet of 01:00 on the 15th.
 */
public class StationAvailabilityPagesTest
{
    private static final String BAND = "taurus_4321/band/timeSeries1/";
    private static final long NOV_13 = 1699833600000L;
    private static final long NOV_14 = NOV_13 + 86400000L;
    private static final long NOV_15 = NOV_14 + 86400000L;
    private static final String PAGES = "/pages/central/availability/";

    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static StationProcess s_station;

    @BeforeClass
    public static void startCentral() throws Exception
    {
        File dir = s_folder.newFolder("central");
        InstrumentId source = new InstrumentId(11, 4321);
        List<NPPacket> packets = new ArrayList<NPPacket>();
        int[] samples = new int[600];
        for (int seqNo = 0; seqNo < 156; seqNo++)
        {
            if (seqNo == 150)
            {
                continue;
            }
            for (int i = 0; i < samples.length; i++)
            {
                samples[i] = seqNo + i % 7;
            }
            packets.add(PacketMaker.timeSeries(source, PredefinedTokens.BAND_TIME_SERIES_1, seqNo,
                                               (NOV_14 + seqNo * 600000L) * 1000000L, 1, samples));
        }
        StationProcess.writeStore(new File(dir, "store"), "apollo_0000", source, packets);
        s_station = StationProcess.startCentral(dir);
    }

    @AfterClass
    public static void stopCentral() throws Exception
    {
        if (s_station != null)
        {
            s_station.stop();
        }
    }

    /**
     * The month page of the given time, reached as a user does: the menu's month page first, which
     * puts the availability bean in the session that the links set.
     */
    private static String month(Client client, long milliseconds) throws Exception
    {
        Response menuPage = client.get(s_station.url(PAGES + "availabilityMonth.page"));
        assertEquals(200, menuPage.status);
        assertTrue(menuPage.text(), menuPage.text().contains("Percent Data Available"));
        Response page = client.get(s_station.url(PAGES + "availabilityMonth.page?%21%7BavailabilityBean.milliseconds%7D=" + milliseconds));
        assertEquals(200, page.status);
        return page.text();
    }

    /** The cell of the day starting at the given time, or null if the day has no cell of its own. */
    private static String dayCell(String page, long day)
    {
        Matcher cell = Pattern.compile("<TD id=\"day" + day + "\"[^>]*>.*?</TD>").matcher(page);
        return cell.find() ? cell.group() : null;
    }

    /**
     * The menu's month page puts the availability bean in the session; the month it is then sent to
     * colours each day by the share of it held (the last day up to the end of its data) and links
     * the days and weeks with data to their timelines.
     */
    @Test
    public void monthShowsEachDaysShareOfDataWithLinksToItsTimelines() throws Exception
    {
        String page = month(new Client(), NOV_14 + 5000);
        assertTrue(page, page.contains("<B>November 2023</B>"));
        String full = dayCell(page, NOV_14);
        assertTrue(page, full != null && full.contains("background-color: #00FF00;"));
        assertTrue(full, full.contains("!{availabilityBean.milliseconds}=" + NOV_14 + "&"));
        // 110 of the 120 minutes recorded up to the end: 91 %.
        String last = dayCell(page, NOV_15);
        assertTrue(page, last != null && last.contains("background-color: #FF9900;"));
        assertEquals(null, dayCell(page, NOV_13));
        assertEquals(null, dayCell(page, NOV_15 + 86400000L));
        // The week of Sunday the 12th links to its week timeline, the week before has no link.
        assertTrue(page, page.contains("availabilityTimeline.page?!{availabilityBean.milliseconds}=" + (NOV_13 - 86400000L)
            + "&!{availabilityBean.secondsPerPage}=604800"));
        assertFalse(page, page.contains("!{availabilityBean.milliseconds}=" + (NOV_13 - 8 * 86400000L) + "&"));
        // Back and forward go to October and December.
        assertTrue(page, page.contains("availabilityMonth.page?!{availabilityBean.milliseconds}=" + (1698796800000L - 86400000L) + "\""));
        assertTrue(page, page.contains("availabilityMonth.page?!{availabilityBean.milliseconds}=1701388800000\""));
    }

    /** A day link of the month sets the session bean to a day timeline of that day. */
    @Test
    public void dayTimelineShowsTheBandsPeriods() throws Exception
    {
        Client client = new Client();
        String page = month(client, NOV_14);
        Matcher link = Pattern.compile("<TD id=\"day" + NOV_15 + "\"[^>]*><A href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        Response timeline = client.get(s_station.url(PAGES + link.group(1).replace("!{", "%21%7B").replace("}", "%7D")));
        assertEquals(200, timeline.status);
        String text = timeline.text();
        assertTrue(text, text.contains("<B>Wed, 2023-11-15</B>"));
        assertTrue(text, text.contains("<B>taurus_4321</B>"));
        assertTrue(text, text.contains(".goodPeriod"));
        // 00:00 to 04:00 holds the data and its gap; 04:00 to 08:00 holds none.
        String row0 = text.substring(text.indexOf("<TR id=\"row0\""), text.indexOf("<TR id=\"row1\""));
        assertTrue(row0, row0.contains("class=\"goodPeriod\"") && row0.contains("class=\"badPeriod\""));
        String row1 = text.substring(text.indexOf("<TR id=\"row1\""), text.indexOf("<TR id=\"row2\""));
        assertFalse(row1, row1.contains("class=\"goodPeriod\""));
    }

    /** The text view lists the band; its details show the ranges, the missing packet and the time tear. */
    @Test
    public void textDetailsShowTheBandsRangesGapsAndTimeTears() throws Exception
    {
        Client client = new Client();
        // The session is known from the second request on, so links carry no session id.
        month(client, NOV_14);
        String list = client.get(s_station.url(PAGES + "availabilityText.page?showBands=data")).text();
        assertTrue(list, list.contains("availabilityTextDetails.page?channelID=" + BAND + "&showBands=data"));

        Response details = client.get(s_station.url(PAGES + "availabilityTextDetails.page?channelID=" + BAND + "&showBands=data"));
        assertEquals(200, details.status);
        String text = details.text();
        assertTrue(text, text.contains("<B id=\"band\">" + BAND + "</B>"));
        assertTrue(text, text.contains("2023-11-14 00:00:00</TD>"));
        assertTrue(text, text.contains("2023-11-15 02:00:00</TD>"));
        assertTrue(text, text.contains("<B>Available Ranges: 2</B>"));
        assertTrue(text, text.contains("<TD>2023-11-14 00:00:00</TD><TD>2023-11-15 01:00:00</TD>"));
        assertTrue(text, text.contains("<TD ALIGN=\"center\">151 - 155</TD>"));
        assertTrue(text, text.contains("<B>Gaps: 1</B>"));
        assertTrue(text, text.contains("<TD ALIGN=\"center\">1 (150 - 150)</TD>"));
        assertTrue(text, text.contains("<B>Time Tears: 1</B>"));
        assertTrue(text, text.contains("<TD>2023-11-15 01:00:00</TD><TD>2023-11-15 01:10:00</TD>"));
        assertTrue(text, text.contains("availabilityText.page?showBands=data"));

        String unknown = client.get(s_station.url(PAGES + "availabilityTextDetails.page?channelID=taurus_9/band/x/")).text();
        assertTrue(unknown, unknown.contains("No Band taurus_9/band/x/ in Store"));
    }
}
