/*
 * Two tests of the playback download path, which share a process-wide PlaybackResourceOwner that
 * each test creates only if it is absent, since either may run first. The first test builds a
 * small NPStore in a temporary folder and a response that hands out a byte-discarding output
 * stream. It sets the JVM default time zone, calls PlaybackManager.sendData and checks that the
 * default is unchanged afterwards. The second test checks that a PlaybackSettings object no one
 * holds can be garbage collected.
 */
package ca.syberia.servlet.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ca.syberia.apollo.configuration.PlaybackResourceOwner;
import ca.syberia.np.InstrumentId;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;
import ca.syberia.util.ProgressMonitor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaybackManagerTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /** A download leaves the default time zone of the JVM as it was. */
    @Test
    public void downloadKeepsTheDefaultTimeZone() throws Exception
    {
        // The default zone is JVM-wide, so it is saved here and restored in the finally block;
        // otherwise the zone set below would leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        if (PlaybackResourceOwner.instance() == null)
        {
            PlaybackResourceOwner.createInstance();
        }
        // 4 << 20 is 4,194,304 and 64 << 10 is 65,536; the store's files live under the temporary
        // folder, which the rule deletes after the test.
        NPStore store = NPStore.instance(m_folder.getRoot().getPath(), "test", 4 << 20, 4 << 20, 64 << 10,
                                         new MetaManager(new InstrumentId(11, 4321)));
        // Every written byte is dropped, so the test sees only the side effects of sendData and
        // not the data it writes.
        ServletOutputStream stream = new ServletOutputStream()
        {
            public void write(int b) {}
        };
        // A dynamic proxy answers getOutputStream with the stream above and every other call with
        // null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? stream : null);
        PlaybackSettings settings = new PlaybackSettings((short) 5, 1700000000000000000L, 1000000000L);
        settings.setChannels(new HashSet(Collections.singleton("taurus_4321/band/timeSeries1/")));
        try
        {
            // A named zone is set so the assertion below can compare against an exact ID after
            // sendData returns.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
            PlaybackManager.sendData(new ProgressMonitor("test"), settings, store, response);
            assertEquals("America/Toronto", TimeZone.getDefault().getID());
        }
        finally
        {
            // Runs even when sendData or the assertion throws, so the zone and the store are
            // always put back.
            TimeZone.setDefault(zone);
            store.shutdown();
        }
    }

    /** Settings that are no longer used, e.g. those of a finished download, can be collected. */
    @Test
    public void droppedSettingsAreCollected() throws Exception
    {
        if (PlaybackResourceOwner.instance() == null)
        {
            PlaybackResourceOwner.createInstance();
        }
        // The weak reference is the only reference the test keeps, so the assertion fails if
        // anything reached during construction still holds the settings strongly.
        WeakReference settings = new WeakReference(new PlaybackSettings());
        // System.gc is only a request, so it is retried up to 50 times with 20 ms pauses, about a
        // second at most, stopping early once the referent is cleared.
        for (int i = 0; i < 50 && settings.get() != null; i++)
        {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(settings.get());
    }
}
