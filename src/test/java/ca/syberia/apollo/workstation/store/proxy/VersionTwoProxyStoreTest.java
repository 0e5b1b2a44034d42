package ca.syberia.apollo.workstation.store.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.TaurusDebugStation;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.workstation.store.registry.NetworkStoreSpecification;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.rdf.Triple;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.handler.AbstractNpPacketHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workstation's proxy of a station (a version two store) on a web port of its own: the
 * network store specification "127.0.0.1:port" opens it through the workstation's store
 * registry, and it reads the station's pages, time series and state of health at that port.
 */
public class VersionTwoProxyStoreTest
{
    private static final long SECOND = 1000000000L;

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private TaurusDebugStation m_taurus;
    private StoreFixture.Locator m_locator;

    @Before
    public void start() throws Exception
    {
        m_taurus = TaurusDebugStation.start(m_temp.newFolder("taurus"), "1234", false);
        m_locator = new StoreFixture.Locator(null);
    }

    @After
    public void stop() throws Exception
    {
        m_locator.restore();
        m_taurus.stop();
    }

    private static final class Collector extends AbstractNpPacketHandler
    {
        final List<NPPacket> m_packets = new ArrayList<NPPacket>();

        Collector(BandId band)
        {
            addBandId(band);
        }

        protected void processPacket(NPPacket packet)
        {
            m_packets.add(packet);
        }
    }

    @Test
    public void proxyReadsTheStationsPagesTimeSeriesAndStateOfHealthAtItsPort() throws Exception
    {
        String address = m_taurus.station.url("/").replace("http://", "").replace("/", "");
        StoreRegistry registry = m_locator.getStoreRegistry();
        StoreSpecification spec = registry.getSpecificationFactory().load(NetworkStoreSpecification.TYPE, address);
        RetrievalStore proxy = registry.getRetrievalStores(spec).iterator().next();
        assertEquals(address, proxy.getStoreId());

        // the bands and ranges of the station's store and availability pages
        InstrumentId taurus = new InstrumentId(InstrumentId.TAURUS, 1234);
        BandId band = BandId.get(taurus, PredefinedTokens.BAND_TIME_SERIES_1);
        BandId soh = BandId.get(taurus, PredefinedTokens.BAND_SOH_ARM);
        assertTrue(proxy.getBandIds().toString(), proxy.getBandIds().contains(band) && proxy.getBandIds().contains(soh));
        InclusiveExclusiveTimeRange all = new InclusiveExclusiveTimeRange(0, Long.MAX_VALUE);
        List<PacketRange> ranges = proxy.getAvailableRanges(band, all);
        assertFalse(ranges.isEmpty());
        long end = ranges.get(0).getEndTime();

        // the last two seconds of the first range of channel 1, the digitizer's sine of period 2 s
        // and amplitude 100000
        Collector series = new Collector(band);
        proxy.getUsingTime(series, new InclusiveExclusiveTimeRange(end - 2 * SECOND, end));
        assertEquals(ranges + " " + series.m_packets, 2, series.m_packets.size());
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        for (NPPacket packet : series.m_packets)
        {
            int[] samples = ((TimeSeriesPayload) packet.getPayloads().get(0)).getSamples();
            assertEquals(100, samples.length);
            for (int sample : samples)
            {
                max = Math.max(max, sample);
                min = Math.min(min, sample);
            }
        }
        assertEquals(100000, max);
        assertEquals(-100000, min);

        // the state of health rows, labelled by the proxy's metadata: the supply voltage in mV
        Collector health = new Collector(soh);
        List<PacketRange> healthRanges = proxy.getAvailableRanges(soh, all);
        proxy.getUsingTime(health, new InclusiveExclusiveTimeRange(healthRanges.get(0).getStartTime(),
            healthRanges.get(healthRanges.size() - 1).getEndTime()));
        assertFalse(health.m_packets.isEmpty());
        NmxField supplyVoltage = MultiField.get(taurus, PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE);
        String voltage = null;
        for (Object triple : ((RDFPayload) health.m_packets.get(0).getPayloads().get(0)).getTriples())
        {
            if (((Triple) triple).getSubjectField().equals(supplyVoltage))
            {
                voltage = ((Triple) triple).getObjectField().getString();
            }
        }
        assertEquals("12000", voltage);
    }
}
