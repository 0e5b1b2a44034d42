/*
 * Drives the station's Taurus web pages over HTTP and checks the returned HTML by substring or
 * regular expression. startStation starts one station before any test, and stopStation stops it
 * after the last, so every test shares the same running station, its store and any package
 * uploaded to it. Each test builds its own Client, and login returns a client that already holds
 * the technician's or the user's session. The post helper builds a multipart body by hand so the
 * upload form can be posted without a browser.
 */
package ca.syberia.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Taurus menu pages (Waveform, SOH, Alerts, Timing, Upgrade, Log Off), the store page and the
 * progress and error pages, on the station in Taurus debug mode against the ARM stand-in.
 */
public class StationTaurusMenuPagesTest
{
    /**
     * The same serial is given to the station at start-up and built into CHANNEL, so the band the
     * pages list for this station matches it; changing one without the other breaks the waveform
     * and store checks.
     */
    private static final String SERIAL = "2345";
    /**
     * A band path with its trailing slash, checked both as the waveform page's option value and as
     * text on the store page.
     */
    private static final String CHANNEL = "taurus_" + SERIAL + "/band/timeSeries1/";

    /**
     * As a class rule the folder exists before startStation runs and is removed only after
     * stopStation, so the station's working directory outlives every test.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    /**
     * Static because the station is started once for the class; s_station is the process held by
     * s_taurus.
     */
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

    @Test
    public void sohPageShowsTheDigitizersStateOfHealth() throws Exception
    {
        // A client without a login, since the SOH page asks for none.
        Response page = new Client().get(s_station.url("/pages/taurus/soh.page"));
        assertEquals(200, page.status);
        String text = page.text();
        assertTrue(text, text.contains("<span id=\"battery\"></span>"));
        // The 12.0 V reading is the same value the start-up wait looked for, carried in the page's
        // update data for the empty battery span above.
        assertTrue(text, text.contains("{\"name\": \"battery\", \"html\" : \"12.0 V\"}"));
        assertTrue(text, text.contains("\"jsp\" : \"/pages/taurus/sohupdate.page\""));
        // The menu shows the page's own entry without a link.
        assertTrue(text, text.contains(">SOH</B>"));
    }

    @Test
    public void timingPageShowsTheTabThatIsAsked() throws Exception
    {
        Client client = new Client();
        String timing = client.get(s_station.url("/pages/taurus/timingIndex.page")).text();
        assertTrue(timing, timing.contains("<span id=\"systemTime\">"));
        assertTrue(timing, timing.contains("timingupdate.page"));
        assertTrue(timing, timing.contains(">GPS Satellites</a>"));
        assertTrue(timing, timing.contains("<IFRAME id=\"updateFrame\""));

        // The active parameter picks the tab; the satellites tab adds one span per satellite, such
        // as prn11.
        String satellites = client.get(s_station.url("/pages/taurus/timingIndex.page?active=satellites")).text();
        assertTrue(satellites, satellites.contains("<SPAN id='prn11'>"));

        // The gpsmap tab takes the place of the default timing panel, so the system-time span must
        // be absent.
        String map = client.get(s_station.url("/pages/taurus/timingIndex.page?active=gpsmap")).text();
        assertTrue(map, map.contains("<IMG ID=\"location\""));
        assertTrue(map, map.contains("\"query\" : \"/gps/location"));
        assertTrue(map, map.contains("<SPAN id=\"gpsEngineStatus\">"));
        assertFalse(map, map.contains("<span id=\"systemTime\">"));
    }

    /** The alerts of the store, newest first; a page number that is no number ends on the error page. */
    @Test
    public void alertsPageShowsTheStoredAlertsAndItsErrorPageABadPageNumber() throws Exception
    {
        Response page = new Client().get(s_station.url("/pages/taurus/alerts.page"));
        assertEquals(200, page.status);
        String text = page.text();
        // The power-up alert at least is stored, under the day's heading.
        assertTrue(text, Pattern.compile("<TR><TD style=\"font-size: 9pt;\" ><B>\\d{4}-\\w{3}-\\d{2}</B></TD></TR>").matcher(text).find());
        assertTrue(text, text.contains("<TR><TD>&nbsp<B>"));
        assertTrue(text, text.contains("Page 1 of "));

        // pageToShow must parse as a number; the word first makes the page fail with status 500,
        // and the error page quotes Java's NumberFormatException message with the quotes
        // HTML-escaped.
        Response bad = new Client().get(s_station.url("/pages/taurus/alerts.page?pageToShow=first"));
        assertEquals(500, bad.status);
        assertTrue(bad.text(), bad.text().contains("A problem occurred on this page."));
        assertTrue(bad.text(), bad.text().contains("For input string: &quot;first&quot;"));
    }

    /** The page's forms set the session's waveform bean through the action servlet. */
    @Test
    public void waveformPageShowsTheChannelsItIsGivenAtTheirScales() throws Exception
    {
        Client client = new Client();
        // Before any subscription the channel is only offered in the selection list, and no
        // waveform image is drawn.
        String page = client.get(s_station.url("/pages/taurus/waveform.page")).text();
        assertTrue(page, page.contains("<OPTION value=\"" + CHANNEL + "\">"));
        assertFalse(page, page.contains("<IMG ID='waveforms'"));

        // A parameter named in the !{bean.property} form addresses that property of the waveform
        // bean; it is URL-encoded because of the braces and the exclamation mark.
        String channelField = URLEncoder.encode("!{waveformBean.currentChannel}", "UTF-8");
        // Setting the channel and sending the subscribe action in one request moves the channel
        // from the option list into the subscribed table.
        page = client.get(s_station.url("/pages/taurus/waveform.page?" + channelField + "=" + URLEncoder.encode(CHANNEL, "UTF-8")
            + "&action=" + URLEncoder.encode("!{waveformBean.subscribe}", "UTF-8"))).text();
        assertTrue(page, page.contains("<TD CLASS=\"DATA\">" + CHANNEL + "</TD>"));
        assertFalse(page, page.contains("<OPTION value=\"" + CHANNEL + "\">"));
        assertTrue(page, page.contains("<IMG ID='waveforms'"));
        // After a subscribe, channel 0 appears in the image URL with horizontal scale 30 and
        // vertical scale auto.
        assertTrue(page, page.contains("ch0=" + URLEncoder.encode(CHANNEL, "UTF-8") + "&hscale0=30&vscale0=auto\";"));

        // No action this time, only the two scale properties; the same client still holds the
        // subscription, so the image URL now carries 60 and 1000 and the 60 s option is selected.
        page = client.get(s_station.url("/pages/taurus/waveform.page?" + URLEncoder.encode("!{waveformBean.horizontalScale}", "UTF-8")
            + "=60&" + URLEncoder.encode("!{waveformBean.verticalScale}", "UTF-8") + "=1000")).text();
        assertTrue(page, page.contains("&hscale0=60&vscale0=1000\";"));
        assertTrue(page, page.contains("<OPTION value=\"60\" selected>60 s</OPTION>"));

        // Unsubscribe empties the table to None and offers the channel in the list again.
        page = client.get(s_station.url("/pages/taurus/waveform.page?" + channelField + "=" + URLEncoder.encode(CHANNEL, "UTF-8")
            + "&action=" + URLEncoder.encode("!{waveformBean.unsubscribe}", "UTF-8"))).text();
        assertTrue(page, page.contains("<TR><TD COLSPAN=\"2\">None</TD></TR>"));
        assertTrue(page, page.contains("<OPTION value=\"" + CHANNEL + "\">"));
    }

    @Test
    public void storePageListsTheBandsOfTheStore() throws Exception
    {
        Response page = new Client().get(s_station.url("/pages/taurus/store.page"));
        assertEquals(200, page.status);
        String text = page.text();
        assertTrue(text, text.contains("Taurus Digital Seismograph - Store"));
        assertTrue(text, text.contains("<TABLE name=\"availabilityDetails\""));
        // The debug station's band must appear among the store's availability details.
        assertTrue(text, text.contains(CHANNEL));
    }

    /**
     * The page asks for a login; for the technician it lists the uploaded release packages, which
     * its upload form adds and its package form deletes through the confirm page.
     */
    @Test
    public void upgradePageUploadsAndDeletesAReleasePackage() throws Exception
    {
        // Without a login the page answers with a redirect to the login page instead of its
        // content.
        Response anonymous = new Client().get(s_station.url("/pages/taurus/upgrade.page"));
        assertEquals(302, anonymous.status);
        assertTrue(anonymous.location, anonymous.location.contains("/pages/util/login.jsp"));

        // The technician's client is used for every request that follows, uploads and delete
        // included.
        Client tech = s_station.login("tech", "tech");
        String page = tech.get(s_station.url("/pages/taurus/upgrade.page")).text();
        assertTrue(page, page.contains("No release package uploaded."));
        // The upload target is read from the form rather than written into the test, then given to
        // post as a path.
        Matcher upload = Pattern.compile("<FORM name=\"upload\" method=\"POST\" enctype=\"multipart/form-data\" action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, upload.find());

        // Both posts send the same bytes, so only the file name separates the refused upload from
        // the accepted one.
        String wrongType = post(tech, upload.group(1), "notes.txt");
        assertTrue(wrongType, wrongType.contains("Upload Failed - Wrong file type"));
        String uploaded = post(tech, upload.group(1), "taurus-release-9.9.9-test.tgz");
        assertTrue(uploaded, uploaded.contains("Upload Successful"));

        page = tech.get(s_station.url("/pages/taurus/upgrade.page")).text();
        // The uploaded package is now listed and checked in the package form.
        assertTrue(page, page.contains("<INPUT type=\"radio\" name=\"fileSelection\" value=\"taurus-release-9.9.9-test.tgz\" checked>"));
        // The package's extracted folder goes with it, subfolders and all.
        File extracted = new File(s_folder.getRoot(), "taurus/media/ide/upgrade/release-9.9.9-t");
        // mkdirs returns true only if it made the folder; the script inside gives the delete a
        // nested, non-empty tree to remove.
        assertTrue(new File(extracted, "bin").mkdirs());
        StationProcess.write(new File(extracted, "bin/taurus_install.sh"), "#");
        // The confirm page is posted directly with the package name and the Delete button's name
        // and value, as the package form would send them.
        String deleted = tech.post(s_station.url("/pages/taurus/upgradeConfirm.page"), "application/x-www-form-urlencoded",
            "fileSelection=taurus-release-9.9.9-test.tgz&Delete=Delete".getBytes(StandardCharsets.US_ASCII)).text();
        assertTrue(deleted, deleted.contains("Delete Success"));
        // Checked on disk: the extracted folder is gone along with the package.
        assertFalse(extracted.exists());
        page = tech.get(s_station.url("/pages/taurus/upgrade.page")).text();
        assertTrue(page, page.contains("No release package uploaded."));
    }

    @Test
    public void logOffEndsTheLogin() throws Exception
    {
        Client user = s_station.login("user", "user");
        assertTrue(user.get(s_station.url("/pages/taurus/status.page")).text().contains(">Log Off<"));
        // Log off answers with a redirect back to the status page rather than a page of its own.
        Response logoff = user.get(s_station.url("/pages/util/logoff.page"));
        assertEquals(302, logoff.status);
        assertTrue(logoff.location, logoff.location.contains("/pages/taurus/status.page"));
        // The location is resolved against the station's root URL, so it works whether relative or
        // absolute, and follow uses the same client whose login just ended.
        String menu = user.follow(new URL(new URL(s_station.url("/")), logoff.location).toString()).text();
        assertTrue(menu, menu.contains(">Log In<"));
        assertFalse(menu, menu.contains(">Log Off<"));
    }

    /**
     * A task whose monitor is gone is done: the progress check sends the progress page on to the
     * goto page with its parameters and complete=true, but never to another site.
     */
    @Test
    public void progressPageMovesOnToTheGotoPageWhenTheTaskIsDone() throws Exception
    {
        Client client = new Client();
        // goto names the page to move on to, and the gotoName1/gotoValue1 pair adds one parameter
        // to it; no resizeMonitor task was started on this station.
        String query = "progress=resizeMonitor&processName=Resize+Store&goto=%2Fpages%2Ftaurus%2Fwizards%2FstoreResize.page"
            + "&gotoName1=returnPage&gotoValue1=%2Fpages%2Ftaurus%2Fstatus.page";
        String page = client.get(s_station.url("/pages/taurus/util/progress.page?" + query)).text();
        assertTrue(page, page.contains("<B>Resize Store</B>"));
        // With no monitor the task counts as finished, hence 100 at once.
        assertTrue(page, page.contains("<SPAN id=\"percentDone\">100</SPAN>% complete"));
        // The progress page embeds the check in a frame whose src carries the same query, with &
        // escaped as &amp; inside the attribute.
        assertTrue(page, page.contains("<IFRAME id=\"progressCheck\" name=\"progressCheck\" src=\"/pages/common/util/progressCheck.jsp?progress=resizeMonitor&amp;"));

        String check = client.get(s_station.url("/pages/common/util/progressCheck.jsp?" + query)).text();
        assertTrue(check, check.contains("parent.location.href = \"/pages/taurus/wizards/storeResize.page?returnPage=/pages/taurus/status.page\\u0026complete=true\";"));

        // An absolute goto gets an error message and no redirect script.
        String elsewhere = client.get(s_station.url("/pages/common/util/progressCheck.jsp?progress=resizeMonitor&goto=http%3A%2F%2Fexample.org%2F")).text();
        assertFalse(elsewhere, elsewhere.contains("parent.location.href"));
        assertTrue(elsewhere, elsewhere.contains("The goto parameter must be a relative URL"));
    }

    /** The page body's onLoad and onUnload are the including page's own, never the request's. */
    @Test
    public void headerWritesOnlyTheIncludingPagesBodyHandlers() throws Exception
    {
        Client client = new Client();
        // onUnload from the query must not reach the body tag, while the status page's own onLoad
        // stays.
        String status = client.get(s_station.url("/pages/taurus/status.page?onUnload=greet()")).text();
        assertTrue(status, status.contains("<BODY onLoad=\"initialUpdate()\""));
        assertFalse(status, status.contains("greet()"));
        String alerts = client.get(s_station.url("/pages/taurus/alerts.page?onLoad=greet()")).text();
        assertFalse(alerts, alerts.contains("greet()"));
        // Even the layout asked for directly ignores onLoad from the query.
        String layout = client.get(s_station.url("/pages/taurus/util/layout.jsp?onLoad=greet()")).text();
        assertFalse(layout, layout.contains("greet()"));
    }

    /** The layout shows the body that an including page names, not one that the request names. */
    @Test
    public void layoutIncludesNoBodyThatTheRequestNames() throws Exception
    {
        // bodyContent names the alerts page, yet the layout shows its default prompt and none of
        // the alerts page's pager text.
        String layout = new Client().get(s_station.url("/pages/taurus/util/layout.jsp?bodyContent=%2Fpages%2Ftaurus%2Falerts.jsp")).text();
        assertTrue(layout, layout.contains("Select from Menu"));
        assertFalse(layout, layout.contains("Page 1 of "));
    }

    /** Posts a file of the given name and a few bytes as a browser posts the upload form. */
    private static String post(Client client, String path, String fileName) throws Exception
    {
        // Any boundary does as long as it does not occur in the part; the part's field is named
        // uploadFile.
        String boundary = "----pagesTestBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"" + fileName
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        // A few fixed bytes as the file's content, the same for every upload.
        body.write(new byte[] {0x1f, (byte) 0x8b, 8, 0, 1, 2, 3, 4});
        // CRLF ends the part's data, then the boundary with two trailing dashes closes the body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        Response response = client.post(s_station.url(path), "multipart/form-data; boundary=" + boundary, body.toByteArray());
        // A refused upload and an accepted one both answer 200; the outcome shows only in the page
        // text, which the caller checks.
        assertEquals(200, response.status);
        return response.text();
    }
}
