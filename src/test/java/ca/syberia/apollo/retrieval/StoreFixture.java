package ca.syberia.apollo.retrieval;

import ca.syberia.apollo.core.ApolloSchemaLocator;
import ca.syberia.apollo.core.meta.MetadataSourceWithMissingModel;
import ca.syberia.apollo.core.store.StoreLocator;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.workstation.application.HttpRetryConfigurationService;
import ca.syberia.apollo.workstation.application.HttpRetryConfigurationServiceImpl;
import ca.syberia.apollo.workstation.application.HttpRetryConfigurationServiceLocator;
import ca.syberia.apollo.workstation.store.registry.AllStoreSpecificationFactory;
import ca.syberia.apollo.workstation.store.registry.StoreRegistryWorkstationImpl;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdLocator;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.geographic.MapLocation;
import ca.syberia.licence.Licence;
import ca.syberia.licence.LicenceLocator;
import ca.syberia.licence.NullLicence;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.store.FileStore;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.http.SocketListener;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHttpContext;

/**
 * What the retrieval and workstation tests share: a file store written with the project's own
 * packet classes, the service locator that the host program would set (the store registry with
 * that store as its default, no licence), a response that writes to a stream, and a Jetty 5 server
 * on 127.0.0.1 for servlets.
 */
public final class StoreFixture
{
    public static final long SECOND = 1000000000L;
    /** 2020-01-01 00:00:00 UTC. */
    public static final long T0 = 1577836800L * SECOND;
    public static final int RATE = 10;
    public static final InstrumentId TAURUS = new InstrumentId(InstrumentId.TAURUS, 1234);
    public static final BandId BAND = BandId.get(TAURUS, PredefinedTokens.BAND_TIME_SERIES_1);
    /** One-second packets of BAND; 5 and 6 are missing, a gap of two seconds. */
    public static final int[] SEQ_NOS = {0, 1, 2, 3, 4, 7, 8, 9};
    public static final MapLocation POSITION = new MapLocation(45.5, -75.25);

    private StoreFixture()
    {
    }

    /** Sample i of the packet of second s. */
    public static int sample(int s, int i)
    {
        return s * 1000 + (i % 2 == 0 ? i * 37 : -i * 53);
    }

    /** The Steim1 packet of second s of the band, RATE samples at POSITION. */
    public static NPPacket timeSeries(BandId band, int s) throws IOException
    {
        return timeSeries(band, s, T0 + s * SECOND);
    }

    /** Packet s of the band, its samples those of second s, at the given time. */
    public static NPPacket timeSeries(BandId band, int s, long time) throws IOException
    {
        int[] samples = new int[RATE];
        for (int i = 0; i < samples.length; i++)
        {
            samples[i] = sample(s, i);
        }
        return timeSeries(band, s, time, POSITION, RATE, samples);
    }

    /** A time-series packet holding the samples at the rate, Steim1 encoded in one record. */
    public static NPPacket timeSeries(BandId band, int seqNo, long time, MapLocation position, int rate, int[] samples)
        throws IOException
    {
        NPPacket packet = NpPacketFactory.instance().create(seqNo, 0, time, position, band);
        EncodeSteim encoder = new EncodeSteim(samples, samples.length, 512);
        encoder.encodeFromInt();
        DataRecord record = encoder.getDataRecords().get(0);
        packet.addPayload(PayloadTwoFactory.instance().createSteim(packet.getHeader(), record.getCompressedSamples(),
            (short) rate, record.getNumberSamples()));
        return packet;
    }

    /**
     * The metadata packet of a time-series band of a Taurus, as the station writes it: in the meta
     * band, the triples that describe the band's channel.
     */
    public static NPPacket meta(BandId band, Token metaBand, long time, MapLocation position)
    {
        NPPacket meta = NpPacketFactory.instance().create(1, -1, time, position, BandId.get(band.getDataSource(), metaBand), null);
        RDFPayload payload = NpPacketFactory.instance().createBinaryRdf(meta.getHeader(), PredefinedTokens.PAYLOAD_META);
        meta.addPayload(payload);
        MetadataSourceWithMissingModel.getTimeSeriesTriples(band.getDataSource(), BandId.getTimeSeriesResourceName(band), band,
            BandId.getTimeSeriesLabel(band)).forEach(payload::addTriple);
        return meta;
    }

    /** A response whose output stream writes to body; its other methods do nothing. */
    public static HttpServletResponse response(final OutputStream body)
    {
        final ServletOutputStream stream = new ServletOutputStream()
        {
            public void write(int b) throws IOException
            {
                body.write(b);
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? stream : null);
    }

    /** A file store in dir holding the SEQ_NOS packets of BAND. */
    public static FileStore makeStore(File dir) throws Exception
    {
        FileStore store = new FileStore(null, dir.getPath(), "store", 4 << 20, 4 << 20, 65536, false);
        for (int s : SEQ_NOS)
        {
            if (!store.put(timeSeries(BAND, s)))
            {
                throw new IllegalStateException("the store refused packet " + s);
            }
        }
        return store;
    }

    /**
     * The global service locator as the workstation sets it: its store registry, whose default
     * store is the given one, this instrument's id, the licence the licence classes give without a
     * licence file, the schema of the station and the server, and its HTTP retry settings (here one
     * retry, no wait).
     */
    public static class Locator extends ApolloSchemaLocator implements StoreLocator, LicenceLocator, InstrumentIdLocator,
        HttpRetryConfigurationServiceLocator
    {
        private final StoreRegistry m_registry = new StoreRegistryWorkstationImpl(new AllStoreSpecificationFactory());
        private final ServiceLocator m_previous = GlobalServiceLocator.getServiceLocator();
        private final Licence m_licence = new NullLicence();
        private final HttpRetryConfigurationService m_httpRetries = new HttpRetryConfigurationServiceImpl();

        public Locator(FileStore store)
        {
            m_httpRetries.setNumHttpRetries(1);
            m_httpRetries.setHttpRetryIntervalMillis(0);
            if (store != null)
            {
                m_registry.setDefaultStore(store);
            }
            GlobalServiceLocator.setServiceLocator(this);
        }

        /** Puts back the locator that was set before this one. */
        public void restore()
        {
            GlobalServiceLocator.clearServicesForInit();
            GlobalServiceLocator.setServiceLocator(m_previous);
        }

        public StoreRegistry getStoreRegistry()
        {
            return m_registry;
        }

        public Licence getLicence()
        {
            return m_licence;
        }

        public InstrumentId getInstrumentId()
        {
            return new InstrumentId(InstrumentId.APOLLO, 7);
        }

        public HttpRetryConfigurationService getHttpRetryConfigurationService()
        {
            return m_httpRetries;
        }
    }

    /**
     * Starts Jetty 5 on 127.0.0.1:port with the servlets given as path, class name pairs, mapped
     * as the servlet apps map theirs.
     */
    public static Server startServer(int port, String... pathsAndClasses) throws Exception
    {
        SocketListener listener = new SocketListener();
        listener.setHost("127.0.0.1");
        listener.setPort(port);
        Server server = new Server();
        server.addListener(listener);
        ServletHttpContext context = (ServletHttpContext) server.getContext("/");
        for (int i = 0; i < pathsAndClasses.length; i += 2)
        {
            context.addServlet(pathsAndClasses[i + 1], pathsAndClasses[i], pathsAndClasses[i + 1]);
        }
        server.start();
        return server;
    }
}
