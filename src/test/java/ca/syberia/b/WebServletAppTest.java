package ca.syberia.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.apollo.core.meta.MetadataSourceWithMissingModel;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.geographic.MapLocation;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.MiniSeed;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.store.FileStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

    private static final InstrumentId TAURUS = new InstrumentId(InstrumentId.TAURUS, 1234);
    private static final long SECOND = 1000000000L;
    /** 2020-01-01 00:00:00 UTC; the store holds 60 one-second packets of 10 samples from here. */
    private static final long T0 = 1577836800L * SECOND;
    private static final String PROJECT_ID = "apollo_0000/project/library/table/entry#_1";

    private static File s_apollo;
    private static File s_storeFile;
    private static File s_output;
    private static Process s_server;
    private static String s_base;
    private static final Client s_client = new Client();
    /** The session of the project UI's calls. */
    private static String s_rpcCookie;

    @BeforeClass
    public static void startDataServer() throws Exception
    {
        File dir = s_temp.getRoot();
        s_apollo = new File(dir, "apollo");
        new File(s_apollo, "logs").mkdirs();
        new File(s_apollo, "config").mkdirs();
        s_output = s_temp.newFolder("output");
        s_storeFile = makeStore(s_temp.newFolder("store"));

        int port = StationProcess.freePort();
        s_base = "http://127.0.0.1:" + port;
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Xmx256m", "-cp", classPath, WebServletApp.class.getName(), "port=" + port)
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.out"));
        builder.environment().put("APOLLO_LOCATION", s_apollo.getPath());
        s_server = builder.start();
        long end = System.currentTimeMillis() + 60000;
        while (true)
        {
            assertTrue("the data server ended: " + read(new File(dir, "server.out")), s_server.isAlive());
            try
            {
                if (s_client.get(s_base + "/apolloVersion").status == 200)
                {
                    break;
                }
            }
            catch (IOException notYet)
            {
                // not listening yet
            }
            assertTrue("the data server did not answer in time", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    @AfterClass
    public static void stopDataServer() throws InterruptedException
    {
        if (s_server != null)
        {
            s_server.destroy();
            if (!s_server.waitFor(10, TimeUnit.SECONDS))
            {
                s_server.destroyForcibly().waitFor();
            }
        }
    }

    /** Sample i of second s of channel c. */
    private static int sample(int c, int s, int i)
    {
        return c * 100000 + s * 10 + i;
    }

    /**
     * A file store of a Taurus with the metadata packets of its three channels and 60 one-second
     * Steim1 packets on each, as the station writes them.
     */
    private static File makeStore(File dir) throws Exception
    {
        FileStore store = new FileStore(null, dir.getPath(), "store", 4 << 20, 4 << 20, 65536, false);
        Token[] bands = {PredefinedTokens.BAND_TIME_SERIES_1, PredefinedTokens.BAND_TIME_SERIES_2, PredefinedTokens.BAND_TIME_SERIES_3};
        Token[] metas = {PredefinedTokens.BAND_TIME_SERIES_1_META, PredefinedTokens.BAND_TIME_SERIES_2_META, PredefinedTokens.BAND_TIME_SERIES_3_META};
        for (int c = 0; c < 3; c++)
        {
            BandId band = BandId.get(TAURUS, bands[c]);
            NPPacket meta = NpPacketFactory.instance().create(1, -1, T0, new MapLocation(1, 2), BandId.get(TAURUS, metas[c]), null);
            RDFPayload payload = NpPacketFactory.instance().createBinaryRdf(meta.getHeader(), PredefinedTokens.PAYLOAD_META);
            meta.addPayload(payload);
            MetadataSourceWithMissingModel.getTimeSeriesTriples(TAURUS, BandId.getTimeSeriesResourceName(band), band,
                BandId.getTimeSeriesLabel(band)).forEach(payload::addTriple);
            assertTrue(store.put(meta));
            for (int s = 0; s < 60; s++)
            {
                int[] samples = new int[10];
                for (int i = 0; i < samples.length; i++)
                {
                    samples[i] = sample(c, s, i);
                }
                NPPacket packet = NpPacketFactory.instance().create(s, 0, T0 + s * SECOND, new MapLocation(1, 2), band);
                EncodeSteim encoder = new EncodeSteim(samples, samples.length, 512);
                encoder.encodeFromInt();
                DataRecord record = encoder.getDataRecords().get(0);
                packet.addPayload(PayloadTwoFactory.instance().createSteim(packet.getHeader(), record.getCompressedSamples(),
                    (short) 10, record.getNumberSamples()));
                assertTrue(store.put(packet));
            }
        }
        store.close();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        return files[0];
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
        List<String> strings = new ArrayList<String>(Arrays.asList(s_base + "/apollo/", "0",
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
        HttpURLConnection connection = (HttpURLConnection) new URL(s_base + "/apollo/" + service).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        connection.setRequestProperty("X-GWT-Permutation", "0");
        if (s_rpcCookie != null)
        {
            connection.setRequestProperty("Cookie", s_rpcCookie);
        }
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null)
        {
            s_rpcCookie = cookie.split(";")[0];
        }
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; in != null && (read = in.read(buffer)) > 0;)
            {
                answer.write(buffer, 0, read);
            }
            return status + " " + new String(answer.toByteArray(), StandardCharsets.UTF_8);
        }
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
        // the test project of ?request=add names no station table, and none is configured
        assertTrue(get("/bootstrap/?request=add").contains("ProjectValidationException: A station name file must be specified."));
        assertTrue(!get("/bootstrap/?request=list").contains("<li>"));
        assertTrue(get("/bootstrap/?request=modify").contains("No project to edit!"));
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
        String status = waitForStatus("COMPLETED");
        assertTrue(status, status.contains("Successfully retrieved"));
        assertTrue(seed.isFile());

        byte[] bytes = Files.readAllBytes(seed.toPath());
        int[][] expected = new int[3][100];
        for (int c = 0; c < 3; c++)
        {
            for (int k = 0; k < 100; k++)
            {
                expected[c][k] = sample(c, 5 + k / 10, k % 10);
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

    private static String waitForStatus(String runStatus) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        String status = "";
        while (System.currentTimeMillis() < end)
        {
            status = get("/bootstrap/?request=status");
            if (status.contains("Run Status:  " + runStatus))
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
    public void d_withoutLicenceASecondProjectIsRefused() throws IOException
    {
        assertTrue(read(new File(s_apollo, "logs/Apollo.log")).contains("No licence was read from a licence file"));
        makeProject("second");
        // the UI's save is refused; the list keeps the one project
        assertTrue(read(new File(s_apollo, "logs/Apollo.log")).contains("Cannot add project second because there is a limit of 1 projects"));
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
        NPPacket packet = NpPacketFactory.instance().create(1, 0, T0, new MapLocation(1, 2), band);
        int[] samples = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        EncodeSteim encoder = new EncodeSteim(samples, samples.length, 512);
        encoder.encodeFromInt();
        DataRecord record = encoder.getDataRecords().get(0);
        packet.addPayload(PayloadTwoFactory.instance().createSteim(packet.getHeader(), record.getCompressedSamples(),
            (short) 10, record.getNumberSamples()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        packet.write(new DataOutputStream(bytes));
        // an NP block is taken as one (an unknown type gets 415), but the data server acquires
        // into no store of its own, so it answers as for any other problem
        Response response = s_client.post(s_base + "/acq/", "application/dns.ca.nmx.np", bytes.toByteArray());
        assertEquals(500, response.status);
        assertTrue(read(new File(s_apollo, "logs/Apollo.log")).contains("cannot be cast to class ca.syberia.apollo.core.acq.AcquisitionLocator"));
        assertEquals(415, s_client.post(s_base + "/acq/", "text/plain", bytes.toByteArray()).status);
    }
}
