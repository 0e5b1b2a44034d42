/*
 * Walks the Data Retrieval wizard of a Central whose store comes from
 * MissionControlCentralTest.startWithFivePackets. Each step posts to next.page with the bean
 * property it sets and the action that moves on, as a browser's form would. The wizard's choices
 * live in a session bean, so each test keeps one Client throughout. The final step posts back the
 * confirmation page's own hidden fields, gathered by hiddenFields. The tests cover the downloaded
 * samples, the store download the licence withholds, clearing, and the event-list path.
 */
package ca.syberia.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Data Retrieval wizard (/pages/central/playback/*) of a Central station over a store that
 * holds five one-second packets of one channel, walked as a browser posts its forms.
 */
public class StationPlaybackPagesTest
{
    private static final String CHANNEL = "taurus_4321/band/timeSeries1/";
    private static final long START = MissionControlCentralTest.START;
    private static final String PAGES = "/pages/central/playback/";
    /**
     * Posted with every step: the URL-encoded action expression that tells next.page to move the
     * bean to its next page.
     */
    private static final String NEXT = "action=" + encode("!{playbackBean.getNextPage}");
    /**
     * Matches only hidden inputs laid out as the wizard writes them, with type before name before
     * value; the tag text itself is matched without regard to case.
     */
    private static final Pattern HIDDEN = Pattern.compile(
        "<input[^>]* type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">", Pattern.CASE_INSENSITIVE);

    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static StationProcess s_station;

    @BeforeClass
    public static void startCentral() throws Exception
    {
        s_station = MissionControlCentralTest.startWithFivePackets(s_folder.newFolder("central"));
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
     * UTF-8 is a charset every Java platform must support, so the checked exception can't occur;
     * it is rethrown unchecked so the static constants above can call this.
     */
    private static String encode(String text)
    {
        try
        {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * After encode, each body is plain ASCII, so ISO-8859-1 bytes match the characters one for
     * one.
     */
    private static Response post(Client client, String page, String form) throws Exception
    {
        return client.post(s_station.url(PAGES + page), "application/x-www-form-urlencoded",
                           form.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The hidden fields of a page, as a form body. */
    private static String hiddenFields(String html)
    {
        StringBuilder form = new StringBuilder();
        Matcher matcher = HIDDEN.matcher(html);
        while (matcher.find())
        {
            // HTML entities are undone before URL-encoding, with &amp; last, so an escaped
            // &amp;lt; turns into &lt; and not into <.
            String value = matcher.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&#39;", "'").replace("&amp;", "&");
            // Each pair ends with &, so the body ends with a trailing &; a page with no hidden
            // fields gives an empty string.
            form.append(encode(matcher.group(1))).append('=').append(encode(value)).append('&');
        }
        return form.toString();
    }

    @Test
    public void timeSeriesWizardDownloadsTheChosenSamples() throws Exception
    {
        Client client = new Client();
        Response types = client.get(s_station.url(PAGES + "chooseDataType.page"));
        assertEquals(200, types.status);
        assertTrue(types.text(), types.text().contains("\">Data Retrieval</B>"));
        assertTrue(types.text(), types.text().contains("value=\"TimeSeries\" CHECKED>&nbsp;Time Series"));

        // The answer to each post is the following page; here the channels page lists the one
        // channel with its data span.
        Response channels = post(client, "next.page", encode("!{playbackBean.dataType}") + "=TimeSeries&" + NEXT);
        assertTrue(channels.text(), channels.text().contains("name=\"!{playbackBean.selectedChannels}\" value=\"" + CHANNEL + "\">"));
        assertTrue(channels.text(), channels.text().contains("2023-11-14 22:13:20 - 2023-11-14 22:13:25"));

        // The literal value null is sent alongside the channel, and the wizard still goes on to
        // the time page.
        Response time = post(client, "next.page", encode("!{playbackBean.selectedChannels}") + "=null&"
            + encode("!{playbackBean.selectedChannels}") + "=" + encode(CHANNEL) + "&" + NEXT);
        String timeText = time.text();
        assertTrue(timeText, timeText.contains("Data is available from 2023-11-14 22:13:20 to 2023-11-14 22:13:25 (GMT)"));
        // until a time is chosen, the form asks for all of the data
        assertTrue(timeText, timeText.contains("name=\"!{playbackBean.startTimeString}\" value=\"2023-11-14 22:13:20\""));
        assertTrue(timeText, timeText.contains("name=\"!{playbackBean.duration}\" value=\"5_Seconds\""));

        // from packet 1 on, for two seconds
        Response formats = post(client, "next.page", encode("!{playbackBean.startTimeString}") + "=" + encode("2023-11-14 22:13:21")
            + "&" + encode("!{playbackBean.duration}") + "=2_Seconds&" + NEXT);
        assertTrue(formats.text(), formats.text().contains("value=\"MiniSEED\" CHECKED>"));
        // The two seconds from 22:13:21 end at 22:13:23, and the formats page states that span.
        assertTrue(formats.text(), formats.text().contains("2023-11-14 22:13:21 to 2023-11-14 22:13:23 (GMT)"));

        // the default network and station names are set, so the station page is skipped
        Response confirm = post(client, "next.page", encode("!{playbackBean.dataFormat}") + "=ASCII&" + NEXT);
        String confirmText = confirm.text();
        assertTrue(confirmText, confirmText.contains("Confirm your choices below are correct"));
        assertTrue(confirmText, confirmText.contains("name=\"!{playbackBean.confirmed}\" value=\"true\""));

        // The confirmation page's hidden fields include confirmed=true, and posting them back
        // starts the download; the answer is the data file itself.
        Response download = post(client, "next.page", hiddenFields(confirmText));
        assertEquals(200, download.status);
        assertTrue(download.contentType, download.contentType.startsWith("application/octet-stream"));
        String samples = download.text();
        assertTrue(samples, samples.contains("StnLocChn: STN01   BHZ"));
        // Samples from the chosen span must be present and samples from outside it absent.
        assertTrue(samples, samples.contains("700100,") && samples.contains("700209,"));
        assertFalse(samples, samples.contains("700009,") || samples.contains("700409,"));

        // the confirmation was used up: the wizard asks to confirm again
        Response again = post(client, "next.page", NEXT);
        assertTrue(again.text(), again.text().contains("Confirm your choices below are correct"));
    }

    @Test
    public void storeTypeStaysBehindTheLicence() throws Exception
    {
        Client client = new Client();
        Response types = client.get(s_station.url(PAGES + "chooseDataType.page"));
        // Without a licence the Store choice is not offered on the first page.
        assertFalse(types.text(), types.text().contains("All Data in Store"));
        // posted anyway, the whole store goes straight to the confirmation and downloads nothing
        Response confirm = post(client, "next.page", encode("!{playbackBean.dataType}") + "=Store&" + NEXT);
        assertTrue(confirm.text(), confirm.text().contains("Confirm your choices below are correct"));
        Response download = post(client, "next.page", hiddenFields(confirm.text()));
        // Even after confirmation the unlicensed store download answers 204, with no content.
        assertEquals(204, download.status);
    }

    @Test
    public void clearDropsAllChoices() throws Exception
    {
        Client client = new Client();
        // the first page puts the bean into the session
        client.get(s_station.url(PAGES + "chooseDataType.page"));
        post(client, "next.page", encode("!{playbackBean.dataType}") + "=TimeSeries&" + NEXT);
        Response time = post(client, "next.page", encode("!{playbackBean.selectedChannels}") + "=" + encode(CHANNEL) + "&" + NEXT);
        assertTrue(time.text(), time.text().contains("BHZ (" + CHANNEL + ")"));
        // After the clear, the page no longer shows the channel, and the next step goes back to
        // choosing a data type.
        Response cleared = client.get(s_station.url(PAGES + "clear.page"));
        assertTrue(cleared.text(), cleared.text().contains("All choices have been cleared."));
        assertFalse(cleared.text(), cleared.text().contains(CHANNEL));
        Response start = post(client, "next.page", NEXT);
        assertTrue(start.text(), start.text().contains("Choose the type of data to download"));
    }

    @Test
    public void uploadedEventListIsOfferedAndItsChoiceReachesTheEventTimePage() throws Exception
    {
        Client client = new Client();
        // the first page puts the bean into the session
        client.get(s_station.url(PAGES + "chooseDataType.page"));
        post(client, "next.page", encode("!{playbackBean.dataType}") + "=TimeSeriesByEvent&" + NEXT);
        // TimeSeriesByEvent leads from the channel choice to the event page, which offers an event
        // list upload.
        Response byEvent = post(client, "next.page", encode("!{playbackBean.selectedChannels}") + "=" + encode(CHANNEL) + "&" + NEXT);
        assertTrue(byEvent.text(), byEvent.text().contains("Upload Event List"));
        // A multipart body built by hand: the event file type field, then the file. The boundary
        // only has to be absent from the content.
        String boundary = "----playbackTestBoundary";
        String body = "--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"eventFileType\"\r\n\r\nIRISSearch\r\n"
            + "--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"events.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\n"
            + "2023/11/14 22:10:00.0000 43.5 -125.3 10 6.1 x x OFF COAST OF OREGON\n\r\n"
            + "--" + boundary + "--\r\n";
        // Posted straight to the JSP, which parses the file and writes one row of form fields per
        // event, numbered from 0.
        Response events = client.post(s_station.url(PAGES + "chooseByEvent.jsp"), "multipart/form-data; boundary=" + boundary,
                                      body.getBytes(StandardCharsets.ISO_8859_1));
        String eventsText = events.text();
        assertEquals(200, events.status);
        assertTrue(eventsText, eventsText.contains("name=\"eventLabel0\" value=\"OFF COAST OF OREGON\""));
        assertTrue(eventsText, eventsText.contains("name=\"eventTime0\" size=\"19\" value=\"2023-11-14 22:10:00\""));
        // The location is read back as the page wrote it, so the next post sends the same text a
        // browser would.
        Matcher location = Pattern.compile("name=\"eventLocation0\" value=\"([^\"]*)\"").matcher(eventsText);
        assertTrue(eventsText, location.find());

        // eventChecked picks row 0, and that row's fields go along with it, as the event page's
        // form posts them.
        Response eventTime = post(client, "chooseEventTime.page", "eventChecked=0&eventLabel0=" + encode("OFF COAST OF OREGON")
            + "&eventTime0=" + encode("2023-11-14 22:10:00") + "&eventLocation0=" + encode(location.group(1))
            + "&eventMagnitude0=6.1");
        String eventTimeText = eventTime.text();
        assertTrue(eventTimeText, eventTimeText.contains("Choose the start and end times to download"));
        assertTrue(eventTimeText, eventTimeText.contains("OFF COAST OF OREGON"));
        // the chosen event goes on with the form
        assertTrue(eventTimeText, eventTimeText.contains("<INPUT type=\"hidden\" name=\"eventChecked\" value=\"0\">"));
    }

    /**
     * An event whose location was typed without its separators ("43.5-125.3-10") is dropped, and
     * the event time page still answers.
     */
    @Test
    public void eventWithAnUnparseableLocationIsDropped() throws Exception
    {
        Client client = new Client();
        // the first page puts the bean into the session
        client.get(s_station.url(PAGES + "chooseDataType.page"));
        post(client, "next.page", encode("!{playbackBean.dataType}") + "=TimeSeriesByEvent&" + NEXT);
        post(client, "next.page", encode("!{playbackBean.selectedChannels}") + "=" + encode(CHANNEL) + "&" + NEXT);
        // Same post as for an uploaded event, but with a location that has no separators between
        // its numbers.
        Response eventTime = post(client, "chooseEventTime.page", "eventChecked=0&eventLabel0=" + encode("MISTYPED EVENT")
            + "&eventTime0=" + encode("2023-11-14 22:10:00") + "&eventLocation0=" + encode("43.5-125.3-10")
            + "&eventMagnitude0=6.1");
        String eventTimeText = eventTime.text();
        assertEquals(200, eventTime.status);
        assertTrue(eventTimeText, eventTimeText.contains("Choose the start and end times to download"));
        // The Selected Events table is empty: the event whose location can't be read is left out
        // rather than failing the page.
        assertTrue(eventTimeText, Pattern.compile("Selected Events</B></CENTER>\\s*<TABLE>\\s*</TABLE>").matcher(eventTimeText).find());
    }
}
