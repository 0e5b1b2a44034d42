/*
 * Starts a workstation web server in a JVM of its own over a temporary directory, seeds its store,
 * and drives it over HTTP and UDP the way a browser, a live client, a UDP stream receiver and the
 * archiver's reader would. The static fields s_dir, s_port and s_workstation are set once in the
 * @BeforeClass method, shared by every test and released in @AfterClass. Packets are built by
 * packets, serialized into one NP body by post, and configuration goes through configure as a
 * Turtle proposal followed by an accept. The retrieval wizard is walked by next, which scrapes
 * each answered page's fields and submits them with chosen overrides. Streaming tests use OTHER's
 * band, and the archive test uses a third instrument, so the seeded band's times and samples stay
 * as the retrieval tests expect whatever order JUnit runs them in.
 */
package ca.syberia.apollo.workstation.application;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.SECOND;
import static ca.syberia.apollo.retrieval.StoreFixture.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.retrieval.store.archive.ArchiveFile;
import ca.syberia.apollo.retrieval.store.retrieval.StreamerTest;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveInclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.ServiceLocator;
import ca.syberia.util.Time;
import ca.syberia.web.ServletApp;
import ca.syberia.workstation.webserver.WebServerLauncher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.taurus.ArmStandIn;

/**
 * The workstation as bin/workstation starts it: WebServerLauncher in a JVM of its own, its
 * config/, logs/, store/ and archive/ in one directory that APOLLO_LOCATION names. What it
 * serves, receives, streams and archives.
 */
public class WorkstationTest
{
    @ClassRule
    public static TemporaryFolder s_temp = new TemporaryFolder();

    /**
     * Content type of every body POSTed to the NP receiver at /acq/np/.
     */
    private static final String NP = "application/dns.ca.nmx.np";
    /**
     * Content type of the configuration proposal and of the empty accept that follows it.
     */
    private static final String TURTLE = "application/turtle";
    /** The retrieval wizard's pages. */
    private static final String WIZARD = "/pages/common/retrieval/";
    /**
     * Number of one-second packets seeded on BAND; the availability test builds its expected end
     * as "00:00:" + COUNT, which gives a valid two-digit second only while COUNT stays between 10
     * and 59.
     */
    private static final int COUNT = 10;
    /** The band of the streaming tests: of another Taurus, so that the retrieval tests see only theirs. */
    private static final BandId OTHER = BandId.get(new InstrumentId(InstrumentId.TAURUS, 5678), PredefinedTokens.BAND_TIME_SERIES_1);

    /**
     * The workstation's APOLLO_LOCATION directory; the archive test reads its archive/
     * subdirectory.
     */
    private static File s_dir;
    /**
     * Found free before launch and given to the workstation; the monitor test's locator reports it
     * as the web port.
     */
    private static int s_port;
    /**
     * Every single-workstation overload of post and configure targets this process.
     */
    private static StationProcess s_workstation;

    @BeforeClass
    public static void start() throws Exception
    {
        // newFolder creates the directory under the class rule's temporary root.
        s_dir = s_temp.newFolder("workstation");
        s_port = StationProcess.freePort();
        s_workstation = start(s_dir, s_port);
        // the channel's metadata and COUNT one-second packets from T0, for the retrieval tests
        post(StoreFixture.meta(BAND, PredefinedTokens.BAND_TIME_SERIES_1_META, T0, StoreFixture.POSITION));
        // Sequence numbers 0 to 9 at T0 to T0 + 9 s, so the store's time range for BAND runs from
        // T0 up to T0 + COUNT seconds exclusive.
        post(packets(BAND, 0, COUNT, T0));
    }

    /**
     * Starts a workstation in dir on the port as bin/workstation does: its config/, logs/,
     * store/ and archive/ in dir, which APOLLO_LOCATION names. Returns once its log tells that its
     * post start-up tasks are done: the web server answers before them, and a streamer configured
     * until then starts only with them.
     */
    static StationProcess start(File dir, int port) throws Exception
    {
        // mkdirs leaves existing directories in place, so starting again over the same dir does
        // not fail here.
        for (String child : new String[] {"logs", "config", "store", "archive"})
        {
            new File(dir, child).mkdirs();
        }
        // The archive directory goes in as a system property, the port as a program argument, and
        // APOLLO_LOCATION is given dir; waitForStart returns once /apolloVersion answers.
        StationProcess workstation = StationProcess.start(dir, port,
            new String[] {"-Dapollo.archive.directory=" + new File(dir, "archive").getPath()},
            WebServerLauncher.class.getName(), new String[] {"port=" + port}, "APOLLO_LOCATION", dir.getPath())
            .waitForStart("/apolloVersion", "");
        // Empty to begin with, so the loop reads the log at least once.
        String log = "";
        // Up to 240 polls of 250 ms, about 60 s; if the line never appears the method still
        // returns, and the tests that need the post start-up tasks then fail on their own.
        for (int wait = 0; wait < 240 && !log.contains("All post startup tasks complete"); wait++)
        {
            Thread.sleep(250);
            // The whole log is reread each pass; ISO-8859-1 maps every byte to a character, so no
            // byte sequence can fail to decode, but a log that does not exist yet throws and ends
            // start.
            log = new String(Files.readAllBytes(new File(dir, "logs/Apollo.log").toPath()), StandardCharsets.ISO_8859_1);
        }
        return workstation;
    }

    @AfterClass
    public static void stop() throws InterruptedException
    {
        // Ends the workstation's JVM after all tests of the class have run.
        s_workstation.stop();
    }

    /**
     * Builds count packets whose sequence numbers run from first, each one second after the last:
     * packets(OTHER, 100, 30, T0 + 100 s) gives sequence 100 to 129 at T0 + 100 s to T0 + 129 s; a
     * count of zero gives an empty array.
     */
    static NPPacket[] packets(BandId band, int first, int count, long time) throws IOException
    {
        NPPacket[] packets = new NPPacket[count];
        for (int s = first; s < first + count; s++)
        {
            packets[s - first] = StoreFixture.timeSeries(band, s, time + (s - first) * SECOND);
        }
        return packets;
    }

    private static void post(NPPacket... packets) throws IOException
    {
        post(s_workstation, packets);
    }

    /** POSTs the packets, in one body, to the workstation's NP receiver. */
    static void post(StationProcess workstation, NPPacket... packets) throws IOException
    {
        // Packets are written back to back into a single buffer, so each call makes exactly one
        // POST however many packets it carries.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (NPPacket packet : packets)
        {
            packet.write(out);
        }
        post(workstation, "/acq/np/", NP, bytes.toByteArray());
    }

    private static void post(StationProcess workstation, String path, String contentType, byte[] body) throws IOException
    {
        // A new Client per call; the response text is the assertion's message, so a rejected post
        // shows the server's answer.
        Response response = new Client().post(workstation.url(path), contentType, body);
        assertEquals(response.text(), 200, response.status);
    }

    private static void configure(String turtle) throws IOException
    {
        configure(s_workstation, turtle);
    }

    /** Proposes the configuration values in Turtle and accepts them. */
    static void configure(StationProcess workstation, String turtle) throws IOException
    {
        // The proposal must come first: the accept, with an empty body, follows the proposal it
        // acts on.
        post(workstation, "/config/propose", TURTLE, turtle.getBytes(StandardCharsets.UTF_8));
        post(workstation, "/config/accept", TURTLE, new byte[0]);
    }

    /**
     * Splits a buffer of concatenated NP packets: packets are taken until getNextNpPacket throws
     * for any reason, so a trailing partial packet, as at the end of a fixed 4096-byte read, is
     * dropped and a buffer with no whole packet gives an empty list.
     */
    private static List<NPPacket> read(byte[] bytes)
    {
        List<NPPacket> packets = new ArrayList<NPPacket>();
        NpDataBlock block = new NpDataBlock(bytes);
        while (true)
        {
            try
            {
                packets.add(block.getNextNpPacket());
            }
            catch (Exception end)
            {
                return packets;
            }
        }
    }

    @Test
    public void identifiesItselfAndItsMonitorSeesItsWebServerUp() throws Exception
    {
        // The answer's text is later parsed by InstrumentIdFactory.load to build the monitor's
        // locator.
        Response id = new Client().get(s_workstation.url("/instrumentId"));
        assertEquals(200, id.status);
        Response version = new Client().get(s_workstation.url("/apolloVersion"));
        // Passes only on a 200 with a non-blank version text.
        assertTrue(version.text(), version.status == 200 && version.text().trim().length() > 0);

        // the monitor, as the workstation's own services find its port and instrument
        ServiceLocator previous = GlobalServiceLocator.getServiceLocator();
        // Swaps in a global locator that reports the workstation's instrument, its port and "/" as
        // the initial page, and returns no servlet app; the finally block restores the previous
        // locator even when the monitor's assertion fails.
        GlobalServiceLocator.setServiceLocator(new ApolloServiceLocator(null, null, null, null, null,
            InstrumentIdFactory.load(id.text().trim()), null, null, null, null, null, null, null)
        {
            public String getInitialPage()
            {
                return "/";
            }

            public int getWebPortNumber()
            {
                return s_port;
            }

            public ServletApp getServletApp()
            {
                return null;
            }
        });
        try
        {
            // One doPoll is enough: the web server answered before the tests began, and whyNot
            // becomes the failure message if the condition is not met.
            WebServerServiceMonitor monitor = new WebServerServiceMonitor();
            monitor.doPoll();
            assertTrue(monitor.whyNot(), monitor.conditionMet());
        }
        finally
        {
            GlobalServiceLocator.setServiceLocator(previous);
        }
    }

    /**
     * Submits the form of a page of the retrieval wizard as a browser does: the page's hidden
     * fields, and its other fields as it fills them but for the bean properties given; the page or
     * file that it answers.
     */
    private static Response next(StationProcess workstation, Client client, String page, String... properties)
        throws IOException
    {
        // Properties come as name, value pairs, so an odd count throws on properties[i + 1]; each
        // name is wrapped as "!{retrievalBean.name}", the form's field name, and the same name may
        // repeat, as with two selectedChannels.
        StringBuilder query = new StringBuilder();
        List<String> given = new ArrayList<String>();
        for (int i = 0; i < properties.length; i += 2)
        {
            given.add("!{retrievalBean." + properties[i] + "}");
            // given holds one name per pair, so pair i/2 is the name just added.
            query.append(URLEncoder.encode(given.get(i / 2), "UTF-8")).append("=").append(URLEncoder.encode(properties[i + 1], "UTF-8")).append("&");
        }
        // Matches text and hidden inputs, checked checkboxes or radios, and whole select elements;
        // (?is) makes the match case-insensitive and lets a select span lines.
        Matcher field = Pattern.compile("(?is)<input[^>]*(?:type=\"?(?:text|hidden)|\\schecked)[^>]*>|<select.*?</select>").matcher(page);
        while (field.find())
        {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(field.group());
            // For a select the value must be followed by " selected", so the chosen option is
            // sent; for an input the first value attribute is used.
            Matcher value = Pattern.compile("value=\"([^\"]*)\"" + (field.group().matches("(?is)<select.*") ? " selected" : "")).matcher(field.group());
            // A page field is dropped when a given property has its name, except a hidden field,
            // which is always sent; fields lacking a quoted name or value are skipped. A checked
            // selectedChannels box is replaced by the given channels this way.
            if (name.find() && value.find() && (!given.contains(name.group(1)) || field.group().contains("\"hidden\"")))
            {
                query.append(URLEncoder.encode(name.group(1), "UTF-8")).append("=").append(URLEncoder.encode(value.group(1), "UTF-8")).append("&");
            }
        }
        // The first form's action attribute is the submission target; the assertion prints the
        // page when there is none.
        Matcher form = Pattern.compile("(?i)<form[^>]* action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, form.find());
        // The action is resolved against the wizard's directory, so a relative action such as
        // chooseEventTime.page lands under /pages/common/retrieval/; the form is submitted as a
        // GET with the built query.
        Response response = client.get(new URL(new URL(workstation.url(WIZARD)), form.group(1) + "?" + query).toString());
        assertEquals(response.text(), 200, response.status);
        return response;
    }

    /** The samples of the channel that the workstation's retrieval wizard downloads as MiniSEED. */
    static List<Integer> downloadMiniSeed(StationProcess workstation, String channel) throws Exception
    {
        // One Client for every step so they share its session, which carries the wizard's choices
        // from page to page.
        Client client = new Client();
        // The data type page answers with the channel page.
        String channels = next(workstation, client, client.get(workstation.url(WIZARD + "chooseDataTypeBody.page")).text(),
            "dataType", "TimeSeries").text();
        // The channel must be offered as a selectable value before it can be chosen.
        assertTrue(channels, channels.contains("value=\"" + channel + "\""));
        // Choosing the channel leads to the time page, which is submitted with its own defaults to
        // reach the format page.
        String format = next(workstation, client, next(workstation, client, channels, "selectedChannels", channel).text()).text();
        List<Integer> samples = new ArrayList<Integer>();
        // Choosing MiniSEED gives the confirm page, and submitting that returns the file, whose
        // samples are decoded from offset 0 into the list.
        StreamerTest.records(next(workstation, client, next(workstation, client, format, "dataFormat", "MiniSEED").text()).body, 0, samples);
        return samples;
    }

    /** The samples of the packets of the first count seconds. */
    static List<Integer> samples(int count)
    {
        // Second by second, RATE samples each in order, so count seconds give count × RATE values
        // matching packets 0 to count - 1.
        List<Integer> expected = new ArrayList<Integer>();
        for (int s = 0; s < count; s++)
        {
            for (int i = 0; i < StoreFixture.RATE; i++)
            {
                expected.add(StoreFixture.sample(s, i));
            }
        }
        return expected;
    }

    /** The samples a channel of a wizard's download has, by the channel's name: in its ASCII headers, or its MiniSEED records. */
    private static Map<String, Integer> counts(Response download)
    {
        // A TreeMap, so equality with an expected map does not depend on the order channels
        // appear; merge sums counts when a channel's samples span several headers or records.
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        // Each header pairs the channel after STN01 with the first Number of Samples after it.
        Matcher header = Pattern.compile("StnLocChn: STN01 +(\\w+)[\\s\\S]*?Number of Samples: (\\d+)").matcher(download.text());
        while (header.find())
        {
            counts.merge(header.group(1), Integer.valueOf(header.group(2)), Integer::sum);
        }
        // A download with no ASCII headers is decoded as MiniSEED.
        if (counts.isEmpty())
        {
            for (DataRecord record : StreamerTest.records(download.body, 0, new ArrayList<Integer>()))
            {
                // Channel codes are trimmed so the names compare equal to "BHZ" and "BHN".
                counts.merge(record.getComponentId().getChannel().trim(), record.getNumberSamples(), Integer::sum);
            }
        }
        return counts;
    }

    @Test
    public void postedPacketsAreStoredAndTheWizardFollowedByItsFormsAndLinksDownloadsThem() throws Exception
    {
        // The default time range must return every seeded sample of the first channel, in order.
        assertEquals(samples(COUNT), downloadMiniSeed(s_workstation, "taurus_1234/digitizer/timeSeries1"));

        // with a second channel: Next with no channel chosen stays on the channel page
        BandId band2 = BandId.get(StoreFixture.TAURUS, PredefinedTokens.BAND_TIME_SERIES_2);
        // A second band of the same instrument, with its metadata posted before its packets.
        post(StoreFixture.meta(band2, PredefinedTokens.BAND_TIME_SERIES_2_META, T0, StoreFixture.POSITION));
        post(packets(band2, 0, COUNT, T0));
        Client client = new Client();
        String channels = next(s_workstation, client, client.get(s_workstation.url(WIZARD + "chooseDataTypeBody.page")).text(),
            "dataType", "TimeSeries").text();
        // No property is given, so only the page's own hidden, text, checked and selected fields
        // are submitted.
        assertTrue(next(s_workstation, client, channels).text().contains("Channel Selection"));
        // both channels, 00:00:02 + 6 s: exactly 6 s of samples a channel, named as the defaults of
        // the configuration, as MiniSEED; each Change link shows its step; as ASCII after Change Format
        String time = next(s_workstation, client, channels, "selectedChannels", "taurus_1234/digitizer/timeSeries1",
            "selectedChannels", "taurus_1234/digitizer/timeSeries2").text();
        // Start at second 2 for 6 s: each channel must hold 6 × RATE samples, no more and no
        // fewer.
        String format = next(s_workstation, client, time, "startSecond", "2", "duration", "6").text();
        String confirm = next(s_workstation, client, format, "dataFormat", "MiniSEED").text();
        Map<String, Integer> expected = new TreeMap<String, Integer>();
        expected.put("BHZ", 6 * StoreFixture.RATE);
        expected.put("BHN", 6 * StoreFixture.RATE);
        // Submitting the confirm page returns the download itself.
        assertEquals(expected, counts(next(s_workstation, client, confirm)));
        // Each Change link's target is fetched and must answer 200; only the Change Format page's
        // text replaces format, so without such a link the earlier format page is reused.
        Matcher change = Pattern.compile("gotoPage\\('([^']*)'\\)\">(Change [^<]*)<").matcher(confirm);
        while (change.find())
        {
            Response step = client.get(s_workstation.url(change.group(1)));
            assertEquals(change.group(2), 200, step.status);
            format = change.group(2).equals("Change Format") ? step.text() : format;
        }
        // The ASCII download of the same choices must give the same per-channel counts, read this
        // time from its headers.
        assertEquals(expected, counts(next(s_workstation, client, next(s_workstation, client, format, "dataFormat", "ASCII").text())));

        // by event: one at the channel's position at 00:00:00 (its form's fields), P - 0 s to P + 5 s
        String types = client.get(s_workstation.url(WIZARD + "chooseDataTypeBody.page")).text();
        // Choosing by event leads, after the channel, to a form whose action is the event time
        // page.
        assertTrue(next(s_workstation, client, next(s_workstation, client, types, "dataType", "TimeSeriesByEvent").text(),
            "selectedChannels", "taurus_1234/digitizer/timeSeries1").text().contains("action=\"chooseEventTime.page\""));
        // The event is given directly in the query: index 0 checked, with its time and its
        // location as latitude, longitude and depth.
        String phases = client.get(s_workstation.url(WIZARD + "chooseEventTime.page?eventChecked=0&eventTime0=2020-01-01+00%3A00%3A00&eventLocation0=45.5%2C+-75.25%2C+0")).text();
        format = next(s_workstation, client, phases, "preEventTime", "0", "postEventTime", "5", "startEventPhase", "P").text();
        // One channel and a 0 s to 5 s window around the P phase give 5 × RATE samples of BHZ
        // alone.
        assertEquals(Collections.singletonMap("BHZ", 5 * StoreFixture.RATE),
            counts(next(s_workstation, client, next(s_workstation, client, format, "dataFormat", "MiniSEED").text())));
        // in a new session: no logs in the store; the workstation's own configuration as Turtle
        client = new Client();
        types = client.get(s_workstation.url(WIZARD + "chooseDataTypeBody.page")).text();
        // The seeded store holds no logs, so the SystemLogs type reports no data.
        assertTrue(next(s_workstation, client, types, "dataType", "SystemLogs").text().contains("No Available Data of this Type"));
        // SystemConfiguration needs two further submissions after the type page before the file is
        // answered.
        Response config = next(s_workstation, client, next(s_workstation, client, next(s_workstation, client, types,
            "dataType", "SystemConfiguration").text()).text());
        assertTrue(config.text(), config.text().startsWith("# Begin Store Opened Configuration") && config.text().contains("rdf:value"));
    }

    /** The wizard form's onSubmit script is the including page's own, never the request's. */
    @Test
    public void wizardFormTakesNoOnSubmitFromTheRequest() throws Exception
    {
        Client client = new Client();
        // The parameter is sent straight to the header and then to a page that includes it;
        // neither may echo it.
        String header = client.get(s_workstation.url(WIZARD + "retrievalHeader.jsp?onSubmitValue=greet()")).text();
        assertFalse(header, header.contains("greet()"));
        String types = client.get(s_workstation.url(WIZARD + "chooseDataTypeBody.page?onSubmitValue=greet()")).text();
        // The form must be present, so the missing greet() is not simply the result of a missing
        // form.
        assertTrue(types, types.contains("<FORM name=\"retrievalForms\""));
        assertFalse(types, types.contains("greet()"));
    }

    @Test
    public void availableTimesAndOverallTimeAnswerForTheStore() throws Exception
    {
        // Both availability endpoints must report BAND's seeded range, T0 inclusive to T0 + COUNT
        // seconds exclusive.
        for (String path : new String[] {"/retrieval/availability/times", "/retrieval/availability/overalltime"})
        {
            Response times = new Client().get(s_workstation.url(path + "?bandId=" + BAND));
            assertEquals(times.text(), 200, times.status);
            assertTrue(times.text(), times.text().contains("inclusiveStart \"2020-01-01T00:00:00Z\"")
                && times.text().contains("exclusiveEnd \"2020-01-01T00:00:" + COUNT + "Z\""));
        }
    }

    @Test
    public void liveRequestMadeBeforeAPostReceivesThePostedPackets() throws Exception
    {
        // Asks for the live time series of OTHER's instrument, whose packets no other test posts
        // before this one's.
        HttpURLConnection live = (HttpURLConnection) new URL(s_workstation.url(
            "/retrieval/np/live/http/?instrumentId=taurus_5678&allOf=timeseries")).openConnection();
        // A read that gets nothing within 30 s throws instead of hanging the test.
        live.setReadTimeout(30000);
        // Sends the request and waits for its answer, so the stream is open before the packets are
        // posted.
        assertEquals(200, live.getResponseCode());
        // enough packets to fill the server's output buffer, which it then sends
        post(packets(OTHER, 100, 30, T0 + 100 * SECOND));
        byte[] bytes = new byte[4096];
        try (InputStream in = live.getInputStream())
        {
            int read = 0;
            // Keeps reading until exactly 4096 bytes have arrived, which may end in the middle of
            // a packet.
            while (read < bytes.length)
            {
                read += in.read(bytes, read, bytes.length - read);
            }
        }
        finally
        {
            // Disconnecting ends the live stream on the client's side.
            live.disconnect();
        }
        List<NPPacket> packets = read(bytes);
        // the servlet answers before it takes packets, so the first of the post may come before it does
        assertTrue(packets.size() > 1 && packets.get(0).getSeqNo() >= 100);
        // Consecutive sequence numbers from the first received: no gap, duplicate or reordering.
        for (int p = 0; p < packets.size(); p++)
        {
            assertEquals(packets.get(0).getSeqNo() + p, packets.get(p).getSeqNo());
        }
    }

    /**
     * The packets of the band that arrive on the socket, until there are that many or ten seconds
     * have passed; where they came from.
     */
    private static SocketAddress receive(DatagramSocket socket, BandId band, int count, List<NPPacket> packets)
        throws IOException
    {
        // The sender of the last datagram received; null if none arrived before the deadline.
        SocketAddress from = null;
        // One 10 s deadline for the whole call, not per datagram.
        long end = System.currentTimeMillis() + 10000;
        while (packets.size() < count && System.currentTimeMillis() < end)
        {
            // 65536 bytes covers the largest UDP payload, so no datagram is cut short.
            DatagramPacket datagram = new DatagramPacket(new byte[65536], 65536);
            // The timeout is the time left, at least 1 ms, because a timeout of 0 would wait
            // forever.
            socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            try
            {
                socket.receive(datagram);
            }
            catch (java.net.SocketTimeoutException late)
            {
                // The deadline passed while waiting, so the packets gathered so far are returned.
                break;
            }
            from = datagram.getSocketAddress();
            // A datagram may carry several packets; copying to its length keeps read from parsing
            // the buffer's unused bytes, and only the band's packets are kept, so the list can end
            // above count.
            for (NPPacket packet : read(Arrays.copyOf(datagram.getData(), datagram.getLength())))
            {
                if (packet.getBandId().equals(band))
                {
                    packets.add(packet);
                }
            }
        }
        return from;
    }

    @Test
    public void udpStreamingSendsThePacketsAndResendsThemOnRequest() throws Exception
    {
        // Port 0 binds an ephemeral port on the loopback address, which the configuration then
        // names.
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            // The subject of one streaming table entry; the configuration gives it an IP part and
            // a port part, the port typed as an int with the listener's port.
            String entry = "<apollo_0000/streamingdatalibrary/table/entry#_1";
            configure("@prefix dc: <http://purl.org/dc/terms/> .\n"
                + "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
                + entry + "> a <http://nmx.ca/07/types/Streaming> ; dc:hasPart " + entry + "/ip>, " + entry + "/port> .\n"
                + entry + "/ip> a <http://nmx.ca/05/types/IpAddress> ; rdf:value \"127.0.0.1\" .\n"
                + entry + "/port> a <http://nmx.ca/07/types/NetworkPort> ; rdf:value \"" + listener.getLocalPort()
                + "\"^^<http://www.w3.org/2001/XMLSchema#int> .\n");
            // T0 + 200 s with sequence 200 to 204, after the live test's packets on the same band.
            long time = T0 + 200 * SECOND;
            post(packets(OTHER, 200, 5, time));
            List<NPPacket> streamed = new ArrayList<NPPacket>();
            // Where the packets came from is kept as the address the retransmission request goes
            // back to.
            SocketAddress streamer = receive(listener, OTHER, 5, streamed);
            List<Integer> seqNos = new ArrayList<Integer>();
            for (NPPacket packet : streamed)
            {
                seqNos.add(packet.getSeqNo());
            }
            // All five must arrive, in order.
            assertEquals(Arrays.asList(200, 201, 202, 203, 204), seqNos);

            // a retransmission request, sent back to where the packets came from, gets them again
            byte[] request = ReTxNCPacket.createReTxNCCommand(1, Time.nowNanos(), StoreFixture.TAURUS, OTHER,
                new SequenceRange(201, 203), new InclusiveInclusiveTimeRange(time + SECOND, time + 4 * SECOND))
                .getCopyOfPacketAsBytes();
            // Sent from the listener's socket, so the resent packets come back to the same port.
            listener.send(new DatagramPacket(request, request.length, streamer));
            List<NPPacket> resent = new ArrayList<NPPacket>();
            // Exactly three packets, 201 to 203 in order, each marked as a retransmission in its
            // header.
            receive(listener, OTHER, 3, resent);
            assertEquals(3, resent.size());
            for (int p = 0; p < resent.size(); p++)
            {
                assertEquals(201 + p, resent.get(p).getSeqNo());
                assertTrue(resent.get(p).getNpHeader().isRetx());
            }
        }
    }

    @Test
    public void archiveWritesMiniSeedAndSohFilesOfTheStore() throws Exception
    {
        // of a third Taurus, a minute at the start of the five-minute period of fifteen minutes
        // ago, and a packet in the next period: a period is archived once data after it is stored
        InstrumentId taurus = new InstrumentId(InstrumentId.TAURUS, 4321);
        BandId band = BandId.get(taurus, PredefinedTokens.BAND_TIME_SERIES_1);
        BandId sohBand = BandId.get(taurus, PredefinedTokens.BAND_SOH_ARM);
        // Integer division rounds down to a multiple of five minutes: if now less fifteen minutes
        // is 12:17:30, time is 12:15:00.
        long period = Time.minutesToNanos(5);
        long time = (Time.nowNanos() - Time.minutesToNanos(15)) / period * period;
        post(StoreFixture.meta(band, PredefinedTokens.BAND_TIME_SERIES_1_META, time, StoreFixture.POSITION));
        // Sequence 0 to 59 covers the first minute of the period; sequence 60 falls at the start
        // of the next period.
        post(packets(band, 0, 60, time));
        post(packets(band, 60, 1, time + period));
        // the Taurus's state of health of the last fifteen minutes, with its metadata, from its ARM
        int armPort = StationProcess.freePort();
        ArmStandIn arm = new ArmStandIn(new String[] {"serialNumber=4321", "port=" + armPort,
            "dspPort=" + StationProcess.freePort(), "heartbeatPort=" + StationProcess.freeUdpPort(), "bufferSeconds=900"});
        arm.start();
        try
        {
            // The metadata band is fetched and posted before the data band, each answer forwarded
            // unchanged as one NP body.
            for (String armBand : new String[] {"band/soh/arm/meta/", "band/soh/arm/"})
            {
                post(s_workstation, "/acq/np/", NP, new Client().get("http://127.0.0.1:" + armPort + "/data?BandNameString=" + armBand).body);
            }
        }
        finally
        {
            // Stopped in finally so its ports are released even when a post fails.
            arm.stop();
        }

        // once the store holds the packets and the state of health
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The single packet in the next period covers one second, so the store's end is time +
        // period + 1 s; dividing nanoseconds by 1 000 000 gives the milliseconds Date takes,
        // formatted in UTC.
        String end = "exclusiveEnd \"" + format.format(new Date((time + period + SECOND) / 1000000)) + "\"";
        String stored = "";
        // Up to 120 polls of 250 ms, 30 s, until both the band's end and the state of health's
        // time range are reported; on timeout the test goes on and the archive checks fail.
        for (int wait = 0; wait < 120 && !(stored.contains(end) && stored.contains("soh/arm/timeRange")); wait++)
        {
            Thread.sleep(250);
            stored = new Client().get(s_workstation.url("/retrieval/availability/overalltime?bandId=" + band + "&bandId="
                + sohBand)).text();
        }
        File archive = new File(s_dir, "archive");
        // Archives in periods of 5 minutes, state of health included; the configuration follows
        // the wait, so the data is stored before archiving begins.
        configure("@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
            + "<apollo_0000/dataarchive/period> rdf:value \"5\"^^<http://www.w3.org/2001/XMLSchema#byte> .\n"
            + "<apollo_0000/dataarchive/enable/soh> rdf:value true .\n"
            + "<apollo_0000/dataarchive/enable> rdf:value true .\n");
        List<Integer> samples = new ArrayList<Integer>();
        List<NPPacket> soh = new ArrayList<NPPacket>();
        // Polls up to 30 s until a whole minute of samples and some state of health are found.
        for (int wait = 0; wait < 120 && (samples.size() < 60 * StoreFixture.RATE || soh.isEmpty()); wait++)
        {
            Thread.sleep(250);
            // Every file is reread each pass, so the lists start over.
            samples.clear();
            soh.clear();
            // in the order of their times, leaving the files still being written
            List<File> files = new ArrayList<File>(Arrays.asList(ArchiveFile.getAllArchiveFiles(archive)));
            // File's natural order compares path names, which sets the order samples are appended
            // in.
            Collections.sort(files);
            for (File file : files)
            {
                byte[] bytes = Files.readAllBytes(file.toPath());
                // Files still being written end in .part and are left for a later pass.
                if (file.getName().endsWith(".part"))
                {
                    continue;
                }
                if (file.getName().endsWith(".miniseed"))
                {
                    // MiniSEED files give samples; any other archive file is read as NP packets.
                    StreamerTest.records(bytes, 0, samples);
                }
                else
                {
                    soh.addAll(read(bytes));
                }
            }
        }
        // The archived minute must hold exactly the samples of packets 0 to 59, in order.
        assertEquals(samples(60), samples);
        assertTrue(soh.size() > 1);
        // Every packet of the other files must belong to the state of health band of the
        // instrument.
        for (NPPacket packet : soh)
        {
            assertEquals(sohBand, packet.getBandId());
        }
    }
}
