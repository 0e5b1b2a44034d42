/*
 * Starts one Central over a temporary directory and drives its menu pages and configuration
 * servlet over HTTP through StationProcess.Client. Before the start it writes a second store of
 * three packets under the subdirectory other. The tests check the returned HTML and status codes,
 * and also read the config.ttl file the Central writes into that directory. All tests but the exit
 * test share this one process and directory, so a store choice or committed value left by one test
 * is seen by the others. The exit test starts and stops a Central of its own.
 */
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
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Central's own menu items (Store Selection, Discovery, Configuration, Exit), its progress
 * page and the configuration servlet, on a Central started without a licence over its default
 * store, with a second store (of a digitizer's packets) in another directory.
 */
public class StationCentralPagesTest
{
    /**
     * Prefix of every configuration resource the tests read or write; the verbosity resource below
     * and the display groups used by the configuration page both hang off it.
     */
    private static final String PREFIX = "http://example.org/apollo_0000";
    private static final String VERBOSITY = PREFIX + "/general/logVerbosity";
    /**
     * Predicate under which each configuration value is written in the Turtle the Central serves
     * and saves; the tests expect the subject and this predicate on consecutive lines, as the
     * Central lays them out.
     */
    private static final String RDF_VALUE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#value";

    /**
     * One temporary folder for the whole class, deleted by JUnit after it; it holds both the
     * shared Central's directory and the exit test's own.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    /**
     * Kept so tests can read the config.ttl that the shared Central writes into its directory.
     */
    private static File s_dir;
    private static StationProcess s_station;

    @BeforeClass
    public static void startCentral() throws Exception
    {
        s_dir = s_folder.newFolder("central");
        InstrumentId source = new InstrumentId(11, 4321);
        List<NPPacket> packets = new ArrayList<NPPacket>();
        // Three time-series packets, sequence numbers 0 to 2, each with ten zero samples and times
        // a fixed step apart, give the second store one band for the store page to list.
        for (int seqNo = 0; seqNo < 3; seqNo++)
        {
            packets.add(PacketMaker.timeSeries(source, PredefinedTokens.BAND_TIME_SERIES_1, seqNo,
                                               1700000000000000000L + seqNo * 1000000000L, 10, new int[10]));
        }
        // The second store must exist before the Central starts, since the selector test opens it
        // by its directory name relative to the Central's directory.
        StationProcess.writeStore(new File(s_dir, "other"), "taurus_4321", source, packets);
        s_station = StationProcess.startCentral(s_dir);
    }

    @AfterClass
    public static void stopCentral() throws Exception
    {
        // Null when startCentral threw, so the teardown doesn't add a NullPointerException to the
        // start failure.
        if (s_station != null)
        {
            s_station.stop();
        }
    }

    @Test
    public void storeSelectionOpensTheStoreOfAnotherDirectoryAndKeepsTheChoice() throws Exception
    {
        Client client = new Client();
        // The form body is the one the selector page posts: the directory relative to the
        // Central's directory, the instrument written into that store, and the Select button.
        Response selected = client.post(s_station.url("/pages/central/storeSelector.page"), "application/x-www-form-urlencoded",
            "directory=other&instrument=taurus_4321&select=Select".getBytes(StandardCharsets.US_ASCII));
        assertEquals(200, selected.status);
        String text = selected.text();
        assertTrue(text, text.contains("<B ID=\"message\">The store in other is now open.</B>"));
        assertTrue(text, text.contains("<TD CLASS=\"DATA\">taurus_4321</TD>"));

        // The status and store pages are read after the post to show that the choice is now the
        // open store, not just a message on the answer.
        String status = client.get(s_station.url("/pages/central/status.page")).text();
        assertTrue(status, status.contains("<TD CLASS=\"DATA\">other/</TD>"));
        String contents = client.get(s_station.url("/pages/central/store.page")).text();
        assertTrue(contents, contents.contains("timeSeries1"));
        // Read straight from disk to show the choice was committed to the configuration file and
        // will survive a restart.
        String config = new String(Files.readAllBytes(new File(s_dir, "config.ttl").toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("<" + PREFIX + "/store/directory>\n<" + RDF_VALUE + "> \"other\""));
    }

    @Test
    public void storeSelectionRefusesWhatHoldsNoStore() throws Exception
    {
        // Three refusals: a directory that doesn't exist, an existing directory with no store in
        // it, and an instrument name with no number part.
        assertSelectionRefused("directory=nowhere&select=Select", "nowhere is not a directory.");
        assertSelectionRefused("directory=logs&select=Select", "There is no store in logs.");
        assertSelectionRefused("directory=other&instrument=taurus&select=Select", "taurus is not an instrument (for example taurus_1234).");
    }

    /**
     * A fresh client per case, and the Directory row is compared before and after the post instead
     * of against a fixed value, so the check holds whichever store an earlier test left open.
     */
    private static void assertSelectionRefused(String form, String message) throws Exception
    {
        Client client = new Client();
        String before = client.get(s_station.url("/pages/central/status.page")).text();
        String page = client.post(s_station.url("/pages/central/storeSelector.page"), "application/x-www-form-urlencoded",
            form.getBytes(StandardCharsets.US_ASCII)).text();
        assertTrue(page, page.contains("<B ID=\"message\">" + message + "</B>"));
        String after = client.get(s_station.url("/pages/central/status.page")).text();
        assertEquals(directoryRow(before), directoryRow(after));
    }

    /**
     * Cuts the status page from the Directory label to the end of its table row; if the label is
     * missing, indexOf gives -1 and substring throws, failing the test.
     */
    private static String directoryRow(String statusPage)
    {
        int start = statusPage.indexOf("<B>Directory:</B>");
        return statusPage.substring(start, statusPage.indexOf("</TR>", start));
    }

    @Test
    public void discoveryWithoutALicenceSaysSoAndIsNotInTheMenu() throws Exception
    {
        // Without a licence the page still answers 200, but it shows a notice instead of the
        // discovered instruments, and the menu has no Discovery link.
        Response page = new Client().get(s_station.url("/pages/central/discovery.page"));
        assertEquals(200, page.status);
        String text = page.text();
        assertTrue(text, text.contains("<P ID=\"notLicenced\">Your licence does not allow Discovery.</P>"));
        assertFalse(text, text.contains("Discovered Instruments"));
        assertFalse(text, text.contains(">Discovery</A>"));
    }

    /**
     * Exit asks for confirmation, then its shutdown ends the Central; a value committed before
     * comes back at the next start (the configuration file holds empty values too, such as the
     * store's file id). On a Central of its own.
     */
    @Test
    public void exitEndsTheCentralAndTheCommittedConfigurationComesBack() throws Exception
    {
        // A folder of its own, so this Central's shutdown and config.ttl leave the shared Central
        // untouched.
        File dir = s_folder.newFolder("exit");
        StationProcess central = StationProcess.startCentral(dir);
        try
        {
            Client client = new Client();
            String form = client.get(central.url("/pages/central/exit.page")).text();
            assertTrue(form, form.contains("<B ID=\"menuItem_"));
            assertTrue(form, form.contains("NAME=\"shutdown\" VALUE=\"Shutdown\""));
            // A change goes through the servlet in three posts in this order: verify with the
            // Turtle statement, then accept and commit with an empty body.
            assertEquals(200, client.post(central.url("/config/verify"), "application/turtle",
                ("<" + VERBOSITY + "> <" + RDF_VALUE + "> \"Verbose\" .\n").getBytes(StandardCharsets.UTF_8)).status);
            assertEquals(200, client.post(central.url("/config/accept"), "application/turtle", new byte[0]).status);
            assertEquals(200, client.post(central.url("/config/commit"), "application/turtle", new byte[0]).status);
            // The Central may close the connection before the page's answer is read, so an
            // IOException here is expected and swallowed.
            try
            {
                client.get(central.url("/pages/central/exit.page?shutdown=Shutdown"));
            }
            catch (IOException ended)
            {
                // the program ends while the page answers
            }
            // The shutdown must end the process by itself, with exit code 0, within the given
            // timeout.
            assertEquals(0, central.waitForExit(30000));
        }
        finally
        {
            // Still called after a clean exit, so a Central that hung is stopped before the test
            // ends.
            central.stop();
        }
        // A second start over the same folder must load the value committed before the shutdown.
        central = StationProcess.startCentral(dir);
        try
        {
            String config = new Client().get(central.url("/config/")).text();
            assertTrue(config, config.contains("<" + VERBOSITY + ">\n<" + RDF_VALUE + "> \"Verbose\""));
        }
        finally
        {
            central.stop();
        }
    }

    @Test
    public void configurationMenuItemShowsTheRootGroupAndCommitsAChange() throws Exception
    {
        Client client = new Client();
        // The root group page must list the General group and carry a form that targets the root
        // display resource.
        String root = client.get(s_station.url("/pages/central/configuration/configuration.page?newbread=true&pageTitle=Configuration")).text();
        assertTrue(root, root.contains("<B>Advanced Configuration</B>"));
        assertTrue(root, root.contains(">General</A>"));
        // the form posts back to the page, which hands the post to the configuration user interface
        assertTrue(root, root.contains("/pages/central/configuration/configuration.jsp?target=" + URLEncoder.encode(PREFIX + "/display/root", "UTF-8")));

        String group = PREFIX + "/display/default/GeneralDisplayGroup";
        // The General group's form, posted with the verbosity field named by its resource and the
        // Commit button. The answer re-renders the group with Verbose selected, and config.ttl
        // holds the new value.
        String committed = client.post(s_station.url("/pages/central/configuration/configuration.jsp?target=" + group + "&pageTitle=Configuration"),
            "application/x-www-form-urlencoded",
            ("resource=" + URLEncoder.encode(group, "UTF-8") + "&" + URLEncoder.encode(VERBOSITY, "UTF-8") + "=Verbose&ACTIONCommit=Commit")
                .getBytes(StandardCharsets.US_ASCII)).text();
        assertTrue(committed, committed.contains("Successful Commit."));
        assertTrue(committed, committed.contains("<OPTION VALUE=\"Verbose\" SELECTED>"));
        String config = new String(Files.readAllBytes(new File(s_dir, "config.ttl").toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("<" + VERBOSITY + ">\n<" + RDF_VALUE + "> \"Verbose\""));
    }

    /**
     * The configuration servlet: the download that the configuration page offers (which the page
     * takes back as an upload), the metadata under its second mapping, and a change verified,
     * accepted and committed.
     */
    @Test
    public void configServletServesTheConfigurationAndTakesChanges() throws Exception
    {
        Client client = new Client();
        // The Download button of the configuration page, sent as a query; the answer is the whole
        // configuration as Turtle.
        Response download = client.get(s_station.url("/config/?Download=Download"));
        assertEquals(200, download.status);
        assertTrue(download.contentType, download.contentType.startsWith("application/turtle"));
        String turtle = download.text();
        assertTrue(turtle, turtle.contains("<" + VERBOSITY + ">\n<" + RDF_VALUE + ">"));
        // Rewrites only the verbosity value to Debug, whatever it was, since earlier tests on the
        // shared Central may have left Verbose or Info there.
        String debug = turtle.replaceAll("(<" + VERBOSITY + ">\n<" + RDF_VALUE + "> )\"[A-Za-z]+\"", "$1\"Debug\"");
        // UploadNoGui takes the raw Turtle as the body, not a multipart form, and the next GET of
        // the configuration shows the uploaded value.
        Response upload = client.post(s_station.url("/pages/central/configuration/configuration.jsp?ACTIONUploadNoGui=UploadNoGui"),
            "application/turtle", debug.getBytes(StandardCharsets.UTF_8));
        assertTrue(upload.text(), upload.text().contains("Upload Successful"));
        assertTrue(client.get(s_station.url("/config/")).text().contains("<" + VERBOSITY + ">\n<" + RDF_VALUE + "> \"Debug\""));

        // The second mapping serves the metadata, which names the verbosity resource by its label.
        String schema = client.get(s_station.url("/systemInfo/processorList/schema/")).text();
        assertTrue(schema, schema.contains("\"Apollo Log Verbosity\""));

        // Loud is not an allowed verbosity, so verify answers 400 and states the error as a Turtle
        // triple in the body.
        Response invalid = client.post(s_station.url("/config/verify"), "application/turtle",
            ("<" + VERBOSITY + "> <" + RDF_VALUE + "> \"Loud\" .\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(400, invalid.status);
        assertTrue(invalid.text(), invalid.text().contains("<http://nmx.ca/05/terms/error> \"Unable to change Apollo Log Verbosity. Invalid value Loud\""));

        Response verified = client.post(s_station.url("/config/verify"), "application/turtle",
            ("<" + VERBOSITY + "> <" + RDF_VALUE + "> \"Info\" .\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, verified.status);
        // Accept makes the value show in the served configuration, and commit then writes it to
        // config.ttl.
        assertEquals(200, client.post(s_station.url("/config/accept"), "application/turtle", new byte[0]).status);
        assertTrue(client.get(s_station.url("/config/")).text().contains("<" + VERBOSITY + ">\n<" + RDF_VALUE + "> \"Info\""));
        assertEquals(200, client.post(s_station.url("/config/commit"), "application/turtle", new byte[0]).status);
        String config = new String(Files.readAllBytes(new File(s_dir, "config.ttl").toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("<" + VERBOSITY + ">\n<" + RDF_VALUE + "> \"Info\""));
    }

    @Test
    public void progressPageShowsTheTaskBetweenTheCentralPanels() throws Exception
    {
        // noSuchTask names no running task. The page still answers 200, and its title carries
        // processName, with the plus decoded to a space.
        Response page = new Client().get(s_station.url("/pages/central/util/progress.page?progress=noSuchTask&processName=Data+Download"));
        assertEquals(200, page.status);
        String text = page.text();
        assertTrue(text, text.contains("<TITLE>Apollo Central - Data Download</TITLE>"));
        // the common progress body, which names the task
        assertTrue(text, text.contains("Data Download</B>"));
    }
}
