/*
 * Builds a file store in a temporary folder with a Locator over it, asks ConfigPacketSource for
 * the packets of an empty configuration, and checks how those packets refer to each other and how
 * ConfigHistoryServiceImpl reads them back. Every collaborator other than the store is a dynamic
 * proxy made by stub, so only the one method a stub names returns anything real. makeSource runs
 * before each test; restore calls the locator's restore and then shuts the store down.
 */
package ca.syberia.apollo.core.configuration.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.cfg.ConfigSaver;
import ca.syberia.cfg.ConfigServiceLocator;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionLocator;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.FileStore;
import ca.syberia.util.Time;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration history of an instrument: the packets that ConfigPacketSource makes of its
 * configuration, kept in a file store, and read back by ConfigHistoryServiceImpl.
 */
public class ConfigHistoryTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private FileStore m_store;
    private Locator m_locator;
    private ConfigPacketSource m_source;

    @Before
    public void makeSource() throws Exception
    {
        m_store = new FileStore(null, m_folder.newFolder("store").getPath(), "store", 4 << 20, 4 << 20, 65536, false);
        m_locator = new Locator(m_store, m_folder.newFolder("config"));
        // The service answers only getInstrumentId, with the locator's instrument, so the packets
        // are made for the same instrument the locator reports.
        InstrumentConfigService service = (InstrumentConfigService) stub(InstrumentConfigService.class,
                "getInstrumentId", m_locator.getInstrumentId());
        // The registry stub names no method, so every call on it gets false, zero, an empty list
        // or null.
        m_source = ConfigPacketSource.create(service, (PacketSourceRegistry) stub(PacketSourceRegistry.class, null, null));
    }

    @After
    public void restore() throws Exception
    {
        m_locator.restore();
        m_store.shutdown();
    }

    @Test
    public void dataPacketRefersToItsNewMetadataPacket() throws Exception
    {
        // As the assertion reads them, the first packet is the data and the second the metadata it
        // refers to.
        NPPacket[] packets = m_source.getPacketsToStore(emptyConfig(), PredefinedTokens.NMX_CONFIG_STATE_APPLY, Time.nowNanos());
        assertEquals(packets[1].getSeqNo(), packets[0].getMetaSeqNo());
    }

    @Test
    public void lastConfigIsReadFromStore() throws Exception
    {
        NPPacket[] packets = m_source.getPacketsToStore(emptyConfig(), PredefinedTokens.NMX_CONFIG_STATE_APPLY, Time.nowNanos());
        // The metadata packet is put before the data packet that refers to it.
        m_store.put(packets[1]);
        m_store.put(packets[0]);
        // getLastConfig is given no store; the locator built in makeSource is the test's only link
        // to m_store.
        ConfigSnapshot last = new ConfigHistoryServiceImpl().getLastConfig();
        assertNotNull(last);
        // The snapshot's sequence number is the data packet's, not the metadata packet's.
        assertEquals(packets[0].getSeqNo(), last.getSeqNo());
    }

    /** A configuration with no data and no metadata. */
    private static ConfigurationRdfModelReadOnly emptyConfig()
    {
        return (ConfigurationRdfModelReadOnly) stub(ConfigurationRdfModelReadOnly.class, null, null);
    }

    /** An instance of the interface whose named method returns value; the others return empty results. */
    private static Object stub(Class<?> type, final String method, final Object value)
    {
        // The method name is checked first, so the named method returns value for any arguments
        // and for every overload of that name.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            if (m.getName().equals(method))
                return value;
            if (m.getReturnType() == boolean.class)
                return false;
            if (m.getReturnType() == int.class)
                return 0;
            // isAssignableFrom(List) holds for return types List, Collection, Iterable and Object,
            // so all of these get an empty list; for example toString, returning String, falls
            // through to null.
            if (m.getReturnType().isAssignableFrom(java.util.List.class))
                return Collections.emptyList();
            // Any other type, other primitives such as long included, gets null, so a stubbed
            // method returning long or double may be called only if it is the named one.
            return null;
        });
    }

    /** The instrument's locator: its store, its id, its position and its configuration saved in dir. */
    private static class Locator extends StoreFixture.Locator implements ConfigServiceLocator, PositionLocator
    {
        private final GlobalConfigService m_config;

        Locator(FileStore store, File dir)
        {
            super(store);
            // getSaver returns a saver stub whose getDirectory is dir, so any caller asking for
            // the configuration directory gets the test's config folder.
            m_config = (GlobalConfigService) stub(GlobalConfigService.class, "getSaver",
                    stub(ConfigSaver.class, "getDirectory", dir));
        }

        public GlobalConfigService getGlobalConfigService()
        {
            return m_config;
        }

        public Position getPosition()
        {
            return new Position(45.5, -75.25, 0);
        }
    }
}
