/*
 * Checks two rules of network store specifications: an endpoint expression with a colon but no
 * port is refused with IllegalArgumentException, and a discovery store specification stops the
 * discovery it started once nothing refers to it. The second test installs LoopbackDiscoveries as
 * the global service locator, so the discovery the specification makes comes from it and is kept
 * where the test can watch it. The finally block shuts that discovery down and restores the
 * previous locator whatever the outcome.
 */
package ca.syberia.apollo.workstation.store.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.discovery.DiscoveryTest.LoopbackFactory;
import ca.syberia.apollo.discovery.NetworkDiscovery;
import ca.syberia.apollo.discovery.SimpleNetworkDiscovery;
import ca.syberia.apollo.workstation.services.DefaultDiscoveryTransportParameters;
import ca.syberia.apollo.workstation.services.DiscoveryFactoryService;
import ca.syberia.apollo.workstation.services.DiscoveryFactoryServiceLocator;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.ServiceLocator;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Test;

/**
 * A network store is given by "address[:port]"; an expression that names no usable store is
 * refused with IllegalArgumentException, so that the store list skips it. A discovery store
 * ("group:port") runs its own discovery service until the specification is no longer in use.
 */
public class NetworkStoreSpecificationTest
{
    @Test
    public void anAddressWithAColonButNoPortIsRefusedAsAnIllegalArgument()
    {
        assertEquals("127.0.0.1:8080", NetworkStoreSpecification.createEndpoint("127.0.0.1:8080").toString());
        try
        {
            NetworkStoreSpecification.createEndpoint("127.0.0.1:");
        }
        catch (IllegalArgumentException refused)
        {
            // The test passes only through this return; reaching the throw below means the
            // expression was accepted.
            return;
        }
        throw new AssertionError("accepted 127.0.0.1:");
    }

    @Test(timeout = 30000)
    public void aDroppedDiscoverySpecificationShutsItsDiscoveryDown() throws Exception
    {
        ServiceLocator previousLocator = GlobalServiceLocator.getServiceLocator();
        LoopbackDiscoveries discoveries = new LoopbackDiscoveries();
        GlobalServiceLocator.setServiceLocator(discoveries);
        try
        {
            // The opener factory is null because the test watches only the discovery that
            // construction starts.
            DiscoveryStoreSpecification spec = new DiscoveryStoreSpecification("239.255.91.20:" + StationProcess.freePortPair(),
                    (NetworkStoreOpenerFactory) null);
            assertTrue(discoveries.made.isAlive());

            // Clearing the only reference lets the specification be collected; the loop forces
            // collection and finalization every 100 ms until the discovery stops, and fails after
            // 10 seconds.
            spec = null;
            long deadline = System.currentTimeMillis() + 10000;
            while (discoveries.made.isAlive())
            {
                assertTrue("the discovery of a dropped specification still runs", System.currentTimeMillis() < deadline);
                System.gc();
                System.runFinalization();
                Thread.sleep(100);
            }
        }
        finally
        {
            // made stays null if no discovery was created; shutting it down here also stops one
            // left running by a failed assertion.
            if (discoveries.made != null)
                discoveries.made.shutdown();
            GlobalServiceLocator.setServiceLocator(previousLocator);
        }
    }

    /** Makes each discovery on the loopback interface only and keeps the last one made. */
    private static class LoopbackDiscoveries implements ServiceLocator, DiscoveryFactoryServiceLocator, DiscoveryFactoryService
    {
        /**
         * Each createNetworkDiscovery call overwrites it, so it holds the latest discovery.
         */
        SimpleNetworkDiscovery made;

        public DiscoveryFactoryService getDiscoveryFactoryService()
        {
            return this;
        }

        public NetworkDiscovery createNetworkDiscovery(String address, int port)
        {
            try
            {
                made = new SimpleNetworkDiscovery(new LoopbackFactory(InetAddress.getByName(address).getAddress(), port,
                        new DefaultDiscoveryTransportParameters()), new InstrumentId(InstrumentId.APOLLO, 77));
            }
            catch (UnknownHostException e)
            {
                // createNetworkDiscovery declares no checked exception, so UnknownHostException is
                // rethrown wrapped.
                throw new IllegalArgumentException(e);
            }
            return made;
        }
    }
}
