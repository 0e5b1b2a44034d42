/*
 * Checks that building a DiscoveryStoreSpecification starts exactly one discovery listener thread,
 * and that the thread ends once the specification is unreachable. A test locator with a fixed
 * instrument id replaces the global service locator around each test.
 */
package ca.syberia.apollo.server.store.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdLocator;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.ServiceLocator;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The data server's discovery store specification runs its own discovery service, which stops
 * when the specification is no longer in use.
 */
public class DiscoveryStoreSpecificationTest
{
    /**
     * The locator found before the test, put back after it so other tests see it unchanged.
     */
    private ServiceLocator m_previousLocator;

    @Before
    public void setLocator()
    {
        m_previousLocator = GlobalServiceLocator.getServiceLocator();
        GlobalServiceLocator.setServiceLocator(new Locator());
    }

    @After
    public void restoreLocator()
    {
        GlobalServiceLocator.setServiceLocator(m_previousLocator);
    }

    @Test(timeout = 30000)
    public void aDroppedSpecificationShutsItsDiscoveryDown() throws Exception
    {
        // Listeners are matched by thread name, so any that are already running are taken first
        // and subtracted afterwards.
        Set<Thread> listeners = discoveryListeners();
        DiscoveryStoreSpecification spec = new DiscoveryStoreSpecification("239.255.91.19:" + StationProcess.freePortPair());
        Set<Thread> started = discoveryListeners();
        started.removeAll(listeners);
        assertEquals(1, started.size());
        Thread listener = started.iterator().next();

        // Clearing the only reference leaves the spec unreachable. The loop forces collection and
        // finalization every 100 ms until the listener ends, and fails after 10 s.
        spec = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (listener.isAlive())
        {
            assertTrue("the discovery of a dropped specification still runs", System.currentTimeMillis() < deadline);
            System.gc();
            System.runFinalization();
            Thread.sleep(100);
        }
    }

    private static Set<Thread> discoveryListeners()
    {
        Set<Thread> listeners = new HashSet<Thread>();
        // The keys of getAllStackTraces are the live threads.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().startsWith("Discovery Listener"))
                listeners.add(thread);
        }
        return listeners;
    }

    /** Gives the data server's instrument id, as its locator does. */
    private static class Locator implements ServiceLocator, InstrumentIdLocator
    {
        /**
         * Each call gives a new APOLLO id numbered 77.
         */
        public InstrumentId getInstrumentId()
        {
            return new InstrumentId(InstrumentId.APOLLO, 77);
        }
    }
}
