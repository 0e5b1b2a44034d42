package ca.syberia.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.geographic.MapLocation;
import ca.syberia.store.FileStore;

import java.io.File;

/**
 * The data server as bin/server starts it: WebServletApp in a JVM of its own, since the project
 * server reads its directory from the environment variable APOLLO_LOCATION, which a JVM cannot set
 * for itself. Also a store of a Taurus for its projects, written with the project's own packet and
 * store classes.
 */
public final class DataServer
{
    private DataServer()
    {
    }

    /** The compiled project UI (bin/server's target/web): the build directory's web/, beside its classes. */
    public static File web() throws Exception
    {
        return new File(new File(WebServletApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "web");
    }

    /**
     * Starts the data server in dir on a free port, its directory (logs/ and config/ made here) at
     * apollo, serving the project UI from web(); returns once it answers.
     */
    public static StationProcess start(File dir, File apollo) throws Exception
    {
        new File(apollo, "logs").mkdirs();
        new File(apollo, "config").mkdirs();
        int port = StationProcess.freePort();
        // GWT 2.8.2 sends the services' exceptions to the page by reflection on Throwable
        return StationProcess.start(dir, port, new String[] {"--add-opens", "java.base/java.lang=ALL-UNNAMED"},
            WebServletApp.class.getName(), new String[] {"port=" + port, "resourceBase=" + web().getPath()},
            "APOLLO_LOCATION", apollo.getPath()).waitForStart("/apolloVersion", "");
    }

    /** Sample i of second s of channel c in makeStore's store. */
    public static int sample(int c, int s, int i)
    {
        return c * 100000 + s * 10 + i;
    }

    /**
     * A file store of StoreFixture.TAURUS with the metadata packets of its three channels at
     * StoreFixture.T0 and, on each, that many one-second Steim1 packets of 10 samples from then
     * on, as the station writes them; the store's file.
     */
    public static File makeStore(File dir, int seconds) throws Exception
    {
        FileStore store = new FileStore(null, dir.getPath(), "store", 4 << 20, 4 << 20, 65536, false);
        Token[] bands = {PredefinedTokens.BAND_TIME_SERIES_1, PredefinedTokens.BAND_TIME_SERIES_2, PredefinedTokens.BAND_TIME_SERIES_3};
        Token[] metas = {PredefinedTokens.BAND_TIME_SERIES_1_META, PredefinedTokens.BAND_TIME_SERIES_2_META, PredefinedTokens.BAND_TIME_SERIES_3_META};
        MapLocation position = new MapLocation(1, 2);
        for (int c = 0; c < 3; c++)
        {
            BandId band = BandId.get(StoreFixture.TAURUS, bands[c]);
            assertTrue(store.put(StoreFixture.meta(band, metas[c], StoreFixture.T0, position)));
            for (int s = 0; s < seconds; s++)
            {
                int[] samples = new int[10];
                for (int i = 0; i < samples.length; i++)
                {
                    samples[i] = sample(c, s, i);
                }
                assertTrue(store.put(StoreFixture.timeSeries(band, s, StoreFixture.T0 + s * StoreFixture.SECOND, position, 10, samples)));
            }
        }
        store.close();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }
}
