package ca.syberia.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.apollo.TaurusDebugStation;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.geographic.MapLocation;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.MiniSeed;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.BinaryRdfReader;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The data server as it starts (WebServletApp.main) in a JVM of its own: the project server reads
 * its directory from the environment variable APOLLO_LOCATION, which a JVM cannot set for itself,
 * and its licence file from the current directory, which here has none. The project UI's calls are
 * made as the GWT client makes them (GWT-RPC posts to /apollo/...). The store it retrieves from is
 * written here with the project's own packet and store classes. The methods run in name order:
 * a project is made and run before the pages that show its store are read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebServletAppTest
{
    @ClassRule
    public static TemporaryFolder s_temp = new TemporaryFolder();

    private static final long SECOND = 1000000000L;
    /** 2020-01-01 00:00:00 UTC; the store holds 60 one-second packets of 10 samples from here. */
    private static final long T0 = 1577836800L * SECOND;
    private static final String PROJECT_ID = "apollo_0000/project/library/table/entry#_1";

    private static File s_apollo;
    private static File s_storeFile;
    private static File s_output;
    private static StationProcess s_server;
    private static String s_base;
    private static final Client s_client = new Client();
    /** The session of the project UI's calls. */
    private static final Client s_rpc = new Client();
    /** The compiled project UI (bin/server's target/web), beside the build's classes. */
    private static File s_web;

    @BeforeClass
    public static void startDataServer() throws Exception
    {
        File dir = s_temp.getRoot();
        s_apollo = new File(dir, "apollo");
        s_output = s_temp.newFolder("output");
        // the metadata packets of a Taurus's three channels and 60 one-second packets on each
        s_storeFile = DataServer.makeStore(s_temp.newFolder("store"), 60);
        s_web = DataServer.web();
        s_server = DataServer.start(dir, s_apollo);
        s_base = s_server.url("");
    }

    @AfterClass
    public static void stopDataServer() throws InterruptedException
    {
        if (s_server != null)
        {
            s_server.stop();
        }
    }

    private static String read(File file)
    {
        try
        {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        }
        catch (IOException e)
        {
            return e.toString();
        }
    }

    /** Whether the server's log shows the text within five seconds (its log is written by a thread of its own). */
    private static boolean logShows(String text) throws InterruptedException
    {
        for (int i = 0; i < 50 && !read(new File(s_apollo, "logs/Apollo.log")).contains(text); i++)
        {
            Thread.sleep(100);
        }
        return read(new File(s_apollo, "logs/Apollo.log")).contains(text);
    }

    private static String get(String path) throws IOException
    {
        Response response = s_client.get(s_base + path);
        assertEquals(path + ": " + response.text(), 200, response.status);
        return response.text();
    }

    /**
     * A GWT-RPC call as the project UI's client makes it: String and int arguments, the answer
     * "//OK[...]" or "//EX[...]". The session cookie of the client keeps the project being edited.
     */
    private static String rpc(String service, String serviceInterface, String method, Object... arguments) throws IOException
    {
        return rpcWithPolicy(policy(serviceInterface), service, serviceInterface, method, arguments);
    }

    /**
     * The strong name of the serialization policy that the compiled module has for a service, as
     * its client sends it: the policy file that names the service interface.
     */
    private static String policy(String serviceInterface) throws IOException
    {
        String name = "ca.syberia.apollo.server.ui.project.client." + serviceInterface + ",";
        File[] files = new File(s_web, "apollo").listFiles((dir, file) -> file.endsWith(".gwt.rpc"));
        for (File file : files == null ? new File[0] : files)
        {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            {
                if (line.startsWith(name))
                {
                    return file.getName().substring(0, file.getName().length() - ".gwt.rpc".length());
                }
            }
        }
        throw new AssertionError("no serialization policy for " + serviceInterface + " in " + s_web);
    }

    private static String rpcWithPolicy(String policy, String service, String serviceInterface, String method, Object... arguments) throws IOException
    {
        List<String> strings = new ArrayList<String>(Arrays.asList(s_base + "/apollo/", policy,
            "ca.syberia.apollo.server.ui.project.client." + serviceInterface, method));
        StringBuilder types = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Object argument : arguments)
        {
            if (argument instanceof Integer)
            {
                types.append(index(strings, "I")).append('|');
                values.append(argument).append('|');
            }
            else
            {
                types.append(index(strings, "java.lang.String/2004016611")).append('|');
                values.append(index(strings, (String) argument)).append('|');
            }
        }
        StringBuilder body = new StringBuilder("7|0|").append(strings.size()).append('|');
        for (String string : strings)
        {
            body.append(string).append('|');
        }
        body.append("1|2|3|4|").append(arguments.length).append('|').append(types).append(values);
        Response answer = s_rpc.send("POST", s_base + "/apollo/" + service, "text/x-gwt-rpc; charset=utf-8",
            body.toString().getBytes(StandardCharsets.UTF_8), "X-GWT-Permutation", "0");
        return answer.status + " " + new String(answer.body, StandardCharsets.UTF_8);
    }

    private static int index(List<String> strings, String string)
    {
        if (!strings.contains(string))
        {
            strings.add(string);
        }
        return strings.indexOf(string) + 1;
    }

    private static void assertOk(String answer)
    {
        assertTrue(answer, answer.startsWith("200 //OK"));
    }

    /** Makes a One Time project of ten seconds from 00:00:05 on the test store, as the UI does. */
    private static String makeProject(String name) throws IOException
    {
        assertOk(rpc("projectGeneralService", "ProjectGeneralService", "createNewProject", name, "One Time"));
        assertOk(rpc("storeSelectionService", "StoreSelectionService", "addSpecification", "File", s_storeFile.getPath()));
        assertOk(rpc("outputLocationService", "OutputLocationService", "setDirectory", s_output.getPath()));
        assertOk(rpc("projectTypeOneTimeService", "ProjectTypeOneTimeService", "setStartTimePTOT", "2020-01-01 00:00:05"));
        assertOk(rpc("projectTypeOneTimeService", "ProjectTypeOneTimeService", "setProjectDurationSecs", 10));
        assertEquals("200 //OK[3,[],0,7]", rpc("channelSelectService", "ChannelSelectService", "getNumberOfSelectedChannels"));
        // "Create Default Station Table" names the channels from the instruments' metadata
        assertOk(rpc("channelSelectService", "ChannelSelectService", "createScnlTable"));
        return rpc("projectGeneralService", "ProjectGeneralService", "saveProject");
    }

    @Test
    public void a_bootstrapRefusesAProjectWithoutStationTable() throws IOException
    {
        // the test project of ?request=add names no station table, and none is configured (its
        // store /tmp/store1 may be missing too, which adds a channel message before this one)
        String added = get("/bootstrap/?request=add");
        assertTrue(added, added.contains("ProjectValidationException: ") && added.contains("A station name file must be specified."));
        assertTrue(!get("/bootstrap/?request=list").contains("<li>"));
        assertTrue(get("/bootstrap/?request=modify").contains("No project to edit!"));
    }

    @Test
    public void a_saveRefusesASubdirectoryPatternWithTwoTagIndicatorsInARow() throws IOException
    {
        assertOk(rpc("projectGeneralService", "ProjectGeneralService", "createNewProject", "tags", "One Time"));
        assertOk(rpc("outputLocationService", "OutputLocationService", "setDirectory", s_output.getPath()));
        assertOk(rpc("outputLocationService", "OutputLocationService", "setSubDirectorySpec", "/%project/%%year/", "%instrument_%time"));
        // the validation's message, not the scan's StringIndexOutOfBoundsException
        String saved = rpc("projectGeneralService", "ProjectGeneralService", "saveProject");
        assertTrue(saved, saved.startsWith("200 //EX") && saved.contains("Unknown output subdirectory tag -- "));
    }

    @Test
    public void b_projectRunWritesTheStoresSamplesAsMiniSeed() throws Exception
    {
        String saved = makeProject("first");
        assertTrue(saved, saved.startsWith("200 //OK") && saved.contains(PROJECT_ID) && saved.contains("NEVER_RUN"));
        assertTrue(read(new File(s_apollo, "scnl/first.scnl")).contains("\"BHZ\""));
        // the store added through the UI is kept in the configuration
        assertTrue(read(new File(s_apollo, "config/apolloProject.ttl")).contains(s_storeFile.getPath()));

        assertOk(rpc("projectGeneralService", "ProjectGeneralService", "runProject", PROJECT_ID));
        File seed = new File(s_output, "first/2020/01/01/taurus_1234_20200101_000005.seed");
        String status = waitForStatus("first", "COMPLETED");
        assertTrue(status, status.contains("Successfully retrieved"));
        assertTrue(seed.isFile());

        byte[] bytes = Files.readAllBytes(seed.toPath());
        int[][] expected = new int[3][100];
        for (int c = 0; c < 3; c++)
        {
            for (int k = 0; k < 100; k++)
            {
                expected[c][k] = DataServer.sample(c, 5 + k / 10, k % 10);
            }
        }
        // one record a packet, channel after channel, as the station table names them
        String[] names = {"BHZ", "BHN", "BHE"};
        int[][] written = new int[3][0];
        long[] starts = {-1, -1, -1};
        for (int offset = 0; offset < bytes.length; offset += MiniSeed.getRecordSize(bytes, offset))
        {
            DataRecord record = MiniSeed.decodeHeader(Arrays.copyOfRange(bytes, offset, offset + MiniSeed.getRecordSize(bytes, offset)));
            int c = Arrays.asList(names).indexOf(record.getComponentId().getChannel().trim());
            assertEquals(10.0, record.getSampleRatePerSecond(), 0.0);
            // the station name that the default station table gives: the model letter and the serial
            assertEquals("A1234", record.getComponentId().getStation().trim());
            if (starts[c] < 0)
            {
                starts[c] = record.getRecordStartTimeInNs();
            }
            int[] samples = record.decodeToInt(null);
            int[] all = Arrays.copyOf(written[c], written[c].length + samples.length);
            System.arraycopy(samples, 0, all, written[c].length, samples.length);
            written[c] = all;
        }
        for (int c = 0; c < 3; c++)
        {
            assertEquals(T0 + 5 * SECOND, starts[c]);
            assertArrayEquals(expected[c], written[c]);
        }

        // the run ended (its status written), so the project runs again and ends again
        String lastRun = lastRun(status);
        assertOk(rpc("projectGeneralService", "ProjectGeneralService", "runProject", PROJECT_ID));
        long end = System.currentTimeMillis() + 30000;
        while (lastRun.equals(lastRun(status)) || !status.contains("Run Status:  COMPLETED"))
        {
            assertTrue(status, System.currentTimeMillis() < end);
            Thread.sleep(100);
            status = get("/bootstrap/?request=status");
        }
    }

    private static String lastRun(String status)
    {
        int start = status.indexOf("Last Run:");
        return status.substring(start, status.indexOf('\n', start));
    }

    private static String waitForStatus(String project, String runStatus) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        String status = "";
        Pattern run = Pattern.compile("Project Name:  " + project + "\n(.*\n){0,3}?Run Status:  " + runStatus);
        while (System.currentTimeMillis() < end)
        {
            status = get("/bootstrap/?request=status");
            if (run.matcher(status).find())
            {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + runStatus + " run in: " + status);
    }

    @Test
    public void c_bootstrapListsAndRenamesTheProject() throws IOException
    {
        String list = get("/bootstrap/?request=list");
        assertTrue(list, list.contains("Project Name:  first") && list.contains("Project Id:  " + PROJECT_ID)
            && list.contains("Project Type:  One Time"));
        assertTrue(get("/bootstrap/?request=modify").contains("Renaming project first to "));
        assertTrue(!get("/bootstrap/?request=list").contains("Project Name:  first"));
    }

    @Test
    public void d_withoutLicenceASecondProjectIsRefused() throws Exception
    {
        assertTrue(logShows("No licence was read from a licence file"));
        // the UI's save is refused, and the page gets the service's message
        String saved = makeProject("second");
        assertTrue(saved, saved.startsWith("200 //EX") && saved.contains("Cannot add project second because there is a limit of 1 projects"));
        // the list keeps the one project
        assertTrue(logShows("Cannot add project second because there is a limit of 1 projects"));
        assertTrue(!get("/bootstrap/?request=list").contains("Project Name:  second"));
    }

    @Test
    public void e_serverServletsAnswer() throws IOException
    {
        assertEquals("1.0-SNAPSHOT", get("/apolloVersion").trim());
        assertEquals("apollo_0000", get("/instrumentId").trim());
        // the metadata of the stores that projects opened
        assertTrue(get("/meta/").contains("<taurus_1234/digitizer/timeSeries1>"));
        assertEquals(200, s_client.get(s_base + "/discovery/subtending").status);
        // without the licence feature for several stores, the store pages serve only the
        // server's own store, and the data server has none
        String[] paths = {"/retrieval/availability/bands/?bandId=taurus_1234/band/timeSeries1",
            "/retrieval/availability/allBands/", "/retrieval/latestPacket/?bandId=taurus_1234/band/timeSeries1",
            "/retrieval/storeSpaceUsed/"};
        for (String path : paths)
        {
            Response response = s_client.get(s_base + path);
            assertEquals(path, 500, response.status);
            assertTrue(path, response.text().contains("Active store is null!"));
        }
    }

    @Test
    public void f_pagesShowTheStoresOfTheProjects() throws IOException
    {
        assertTrue(get("/pages/common/splash.page").contains("Starting up..."));
        String text = get("/pages/common/availability/textBody.page");
        assertTrue(text, text.contains("taurus_1234/band/timeSeries1"));
    }

    @Test
    public void g_acquisitionTellsNpBlocksFromOtherPosts() throws Exception
    {
        BandId band = BandId.get(new InstrumentId(InstrumentId.TAURUS, 77), PredefinedTokens.BAND_TIME_SERIES_1);
        NPPacket packet = StoreFixture.timeSeries(band, 1, T0, new MapLocation(1, 2), 10, new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        packet.write(new DataOutputStream(bytes));
        // an NP block is taken as one (an unknown type gets 415), but the data server acquires
        // into no store of its own, so it answers as for any other problem
        Response response = s_client.post(s_base + "/acq/", "application/dns.ca.nmx.np", bytes.toByteArray());
        assertEquals(500, response.status);
        assertEquals(415, s_client.post(s_base + "/acq/", "text/plain", bytes.toByteArray()).status);
    }

    @Test
    public void h_rpcServicesUseTheModulesSerializationPolicy() throws IOException
    {
        // the policy file that the client names is found under the served web directory: it lets
        // through a type that is only Serializable, which the fallback policy for an unknown name refuses
        assertOk(rpc("projectGeneralService", "ProjectGeneralService", "createNewProject", "third", "One Time"));
        String settings = rpc("channelSelectService", "ChannelSelectService", "getChannelSettings");
        assertTrue(settings, settings.startsWith("200 //OK") && settings.contains("client.ChannelSettingsUiAdapter/"));
        assertTrue(rpcWithPolicy("0", "channelSelectService", "ChannelSelectService", "getChannelSettings").startsWith("500 "));
        assertOk(rpc("projectGeneralService", "ProjectGeneralService", "cancelEdit"));
    }

    private static final String TURTLE = PredefinedTokens.MEDIA_TYPE_TURTLE.getString();
    /** The data server's default retrieval network name, a value of its configuration. */
    private static final NmxField NETWORK_NAME = ConfigResource.convertToDeviceSpecific(new InstrumentId(InstrumentId.APOLLO, 0),
        PredefinedTokens.RESOURCE_RETRIEVAL_NETWORKNAME);

    /** A GET (post null) or POST to the configuration servlet, in Turtle or binary RDF. */
    private static Response config(String path, boolean turtle, byte[] post) throws IOException
    {
        return new Client().send(post == null ? "GET" : "POST", s_base + "/config/" + path,
            turtle ? TURTLE : PredefinedTokens.MEDIA_TYPE_BRDF.getString(), post, turtle ? new String[] {"Accept", TURTLE} : new String[0]);
    }

    private static byte[] proposal(NmxField resource, NmxField value)
    {
        MetaBundle proposal = new MetaBundle();
        proposal.addTriple(resource, RdfSchema.RDF_VALUE, value, true);
        return proposal.write(new TurtleWriter());
    }

    @Test
    public void i_configurationIsServedAndChangedOverHttp() throws IOException
    {
        // the configuration as the other services' gateways read it, in both encodings
        Response binary = config("data", false, null);
        assertEquals(200, binary.status);
        assertEquals(PredefinedTokens.MEDIA_TYPE_BRDF.getString(), binary.contentType);
        assertEquals("NE", TriplesBundle.load(new BinaryRdfReader(), binary.body).getValue(NETWORK_NAME).getString());
        Response turtle = config("data", true, null);
        assertEquals(TURTLE, turtle.contentType);
        assertEquals("NE", TriplesBundle.load(new TurtleReader(), turtle.body).getValue(NETWORK_NAME).getString());
        assertTrue(new String(config("metadata", true, null).body, StandardCharsets.UTF_8).contains("Network Name"));
        // only the gateway's five paths are served
        assertEquals(404, config("", false, null).status);

        // a proposed value is taken on accept, and saved on commit
        assertEquals(200, config("propose", true, proposal(NETWORK_NAME, new NmxString("XY"))).status);
        assertEquals(200, config("accept", true, new byte[0]).status);
        assertEquals("XY", TriplesBundle.load(new TurtleReader(), config("data", true, null).body).getValue(NETWORK_NAME).getString());
        assertEquals(200, config("commit", true, new byte[0]).status);
        assertTrue(read(new File(s_apollo, "config/apolloProject.ttl")).contains("\"XY\""));

        // a value its resource refuses is answered with the owner's error, and not taken
        NmxField verbosity = ConfigResource.convertToDeviceSpecific(new InstrumentId(InstrumentId.APOLLO, 0),
            PredefinedTokens.RESOURCE_SYSTEM_LOGVERBOSITY);
        assertEquals(200, config("propose", true, proposal(verbosity, new NmxString("loud"))).status);
        Response refused = config("accept", true, new byte[0]);
        assertEquals(400, refused.status);
        assertTrue(new String(refused.body, StandardCharsets.UTF_8).contains("Invalid value loud"));
        assertEquals(PredefinedTokens.NMX_LOG_SEVERITY_INFO,
            TriplesBundle.load(new TurtleReader(), config("data", true, null).body).getValue(verbosity));
        assertEquals(400, config("propose", true, "not turtle".getBytes(StandardCharsets.UTF_8)).status);
    }

    /** A step of the retrieval wizard: the bean properties set, then the page shown. */
    private static String wizard(String page, String... properties) throws IOException
    {
        StringBuilder query = new StringBuilder("page=").append(page);
        for (int i = 0; i < properties.length; i += 2)
        {
            query.append("&").append(URLEncoder.encode("!{retrievalBean." + properties[i] + "}", "UTF-8")).append("=")
                .append(URLEncoder.encode(properties[i + 1], "UTF-8"));
        }
        return get("/pages/common/retrieval/next.page?" + query);
    }

    @Test
    public void j_retrievalWizardDownloadsFromAProjectsStore() throws IOException
    {
        // the wizard's bean starts on the data type page; its defaults come from the configuration
        assertTrue(get("/pages/common/retrieval/chooseDataTypeBody.page").contains("value=\"TimeSeries\""));
        String channels = wizard("chooseChannelsBody", "dataType", "TimeSeries");
        // the channels of the store that the project added, with their time range
        assertTrue(channels, channels.contains("value=\"taurus_1234/digitizer/timeSeries1\"")
            && channels.contains("2020-01-01 00:01:00.000") && channels.contains("Network: XY"));
        String time = wizard("chooseTimeBody", "selectedChannels", "taurus_1234/digitizer/timeSeries2");
        assertTrue(time, time.contains("Data is available from 2020-01-01 00:00:00 to 2020-01-01 00:01:00"));
        String confirm = wizard("confirmBody", "dataFormat", "ASCII");
        StringBuilder download = new StringBuilder("/retrieval/download/?");
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(confirm);
        while (hidden.find())
        {
            download.append(hidden.group(1)).append("=").append(URLEncoder.encode(hidden.group(2), "UTF-8")).append("&");
        }
        assertTrue(confirm, download.indexOf("dataFormat=ASCII&") > 0 && download.indexOf("startMillis=1577836800000&") > 0);
        // the confirmed choices download the channel's samples from the store
        String text = get(download.toString());
        assertTrue(text.contains("NetWork ID: XY"));
        for (int s = 0; s < 60; s++)
        {
            assertTrue(text.contains(DataServer.sample(1, s, 0) + ","));
        }
    }

    @Test
    public void k_internalSohSourceListensToTheServersStoreControl()
    {
        String log = read(new File(s_apollo, "logs/Apollo.log"));
        assertTrue(log.contains("System startup complete"));
        assertTrue(!log.contains("to StoreControl event listeners"));
    }

    /** Saves the project being edited; the id it was saved under. */
    private static String save() throws IOException
    {
        String saved = rpc("projectGeneralService", "ProjectGeneralService", "saveProject");
        Matcher id = Pattern.compile("apollo_0000/project/library/table/entry#_\\d+").matcher(saved);
        assertTrue(saved, saved.startsWith("200 //OK") && id.find());
        return id.group();
    }

    /** Deletes the saved projects, as the list page does: the unlicensed server keeps one. */
    private static void deleteProjects() throws IOException
    {
        Matcher ids = Pattern.compile("Project Id:  (\\S+)").matcher(get("/bootstrap/?request=list"));
        while (ids.find())
        {
            assertOk(rpc("projectGeneralService", "ProjectGeneralService", "deleteProject", ids.group(1)));
        }
    }

    @Test
    public void l_archiveStatusOfThousandsOfTimeRangesIsWritten() throws Exception
    {
        deleteProjects();
        // 1100 time ranges on each channel, from the store's data until now
        int interval = (int) ((System.currentTimeMillis() / 1000 - T0 / SECOND) / 1100);
        assertOk(rpc("projectGeneralService", "ProjectGeneralService", "createNewProject", "archive", "Archive"));
        assertOk(rpc("storeSelectionService", "StoreSelectionService", "addSpecification", "File", s_storeFile.getPath()));
        assertOk(rpc("outputLocationService", "OutputLocationService", "setDirectory", s_output.getPath()));
        assertOk(rpc("projectTypeArchiveService", "ProjectTypeArchiveService", "setStartTimePTA", "2020-01-01 00:00:00"));
        assertOk(rpc("projectTypeArchiveService", "ProjectTypeArchiveService", "setFileIntervalSecsPTA", interval));
        assertOk(rpc("projectTypeArchiveService", "ProjectTypeArchiveService", "setRegularIntervalSecs", interval));
        assertOk(rpc("channelSelectService", "ChannelSelectService", "createScnlTable"));
        String id = save();
        assertOk(rpc("projectGeneralService", "ProjectGeneralService", "runProject", id));
        waitForStatus("archive", "COMPLETED");

        // StatusReader reads the project's file and its store's beside it
        File reader = s_temp.newFolder("statusReader");
        File projectFile = new File(s_apollo, "status/apollo_0000projectlibrarytableentry_" + id.substring(id.indexOf("#_") + 2));
        StationProcess.start(reader, 0, new String[0], ca.syberia.apollo.server.status.StatusReader.class.getName(),
            new String[] {"-p", projectFile.getPath()}).waitForExit(30000);
        String text = read(new File(reader, "station.out"));
        assertTrue(text, text.contains("% Retrieved of Available = 100")
            && text.contains("% Retrieved of Available Data by Channel:\n  taurus_1234/digitizer/timeSeries1 = 100"));
    }

    @Test
    public void m_projectOnAStationsIpAddressWritesTheArmsSamples() throws Exception
    {
        // the "IP Address" store reaches a station on port 80 only; this Taurus (in debug mode,
        // against the ARM stand-in) has no channels that the server knows from other stores
        TaurusDebugStation station = TaurusDebugStation.start(s_temp.newFolder("station"), "4321", false, 80);
        try
        {
            deleteProjects();
            // ten seconds that the station got from the ARM's buffer when it started
            long start = (System.currentTimeMillis() / 1000 - 20) * 1000;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertOk(rpc("projectGeneralService", "ProjectGeneralService", "createNewProject", "station", "One Time"));
            assertOk(rpc("storeSelectionService", "StoreSelectionService", "addSpecification", "IP Address", "127.0.0.1"));
            assertOk(rpc("outputLocationService", "OutputLocationService", "setDirectory", s_output.getPath()));
            assertOk(rpc("projectTypeOneTimeService", "ProjectTypeOneTimeService", "setStartTimePTOT", format.format(new Date(start))));
            assertOk(rpc("projectTypeOneTimeService", "ProjectTypeOneTimeService", "setProjectDurationSecs", 10));
            // the station's version-two store has no metadata: its channels are made up for it
            assertOk(rpc("channelSelectService", "ChannelSelectService", "createScnlTable"));
            assertEquals("200 //OK[3,[],0,7]", rpc("channelSelectService", "ChannelSelectService", "getNumberOfSelectedChannels"));
            String id = save();
            assertOk(rpc("projectGeneralService", "ProjectGeneralService", "runProject", id));
            waitForStatus("station", "COMPLETED");

            // the station's MiniSEED records, read by their lengths: the ARM's sine waves, channel
            // k of period 2k seconds and peak 100000, without a gap
            format.applyPattern("'station/'yyyy/MM/dd/'taurus_4321_'yyyyMMdd_HHmmss'.seed'");
            byte[] bytes = Files.readAllBytes(new File(s_output, format.format(new Date(start))).toPath());
            String[] names = {"BHZ", "BHN", "BHE"};
            List<List<Integer>> samples = new ArrayList<List<Integer>>();
            long[] next = new long[3];
            for (int c = 0; c < 3; c++)
            {
                samples.add(new ArrayList<Integer>());
                next[c] = start * 1000000;
            }
            for (int offset = 0; offset < bytes.length; offset += MiniSeed.getRecordSize(bytes, offset))
            {
                DataRecord record = MiniSeed.decodeHeader(Arrays.copyOfRange(bytes, offset, offset + MiniSeed.getRecordSize(bytes, offset)));
                int c = Arrays.asList(names).indexOf(record.getComponentId().getChannel().trim());
                assertEquals(next[c], record.getRecordStartTimeInNs());
                for (int sample : record.decodeToInt(null))
                {
                    samples.get(c).add(sample);
                }
                next[c] += record.getNumberSamples() * SECOND / 100;
            }
            for (int c = 0; c < 3; c++)
            {
                List<Integer> x = samples.get(c);
                assertEquals(1000, x.size());
                double twoCos = 2 * Math.cos(2 * Math.PI / (2 * (c + 1)) / 100);
                int peak = 0;
                for (int i = 1; i + 1 < x.size(); i++)
                {
                    assertEquals(twoCos * x.get(i), x.get(i - 1) + x.get(i + 1), 2.0);
                    peak = Math.max(peak, Math.abs(x.get(i)));
                }
                assertEquals(100000, peak, 10);
            }
        }
        finally
        {
            station.stop();
        }
    }
}
