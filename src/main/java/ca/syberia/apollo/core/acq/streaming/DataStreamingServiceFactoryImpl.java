/*
 * Builds the streaming service for an instrument by asking the instrument's RDF configuration for
 * the type of a streaming resource and handing the request to the creator registered for that
 * type. Creators sit in one map filled at construction; by default there is one UDP creator and
 * one HTTP creator, each closing over its own protocol factory. Each creator builds a resource
 * helper from the instrument id and the streaming resource, then builds the protocol's service
 * from that helper. A type with no creator fails the whole call with an IllegalArgumentException.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingResourceHelper;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingResourceHelperImpl;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingService;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingTemplateCreator;
import ca.syberia.apollo.core.acq.streaming.udp.np.NpUdpStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.udp.np.NpUdpStreamingResourceHelper;
import ca.syberia.apollo.core.acq.streaming.udp.np.NpUdpStreamingResourceHelperImpl;
import ca.syberia.apollo.core.acq.streaming.udp.np.NpUdpStreamingService;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.collections.CopyOnAddMap;

import java.util.Collections;
import java.util.Map;

/**
 * Given the configured streaming types, this implementation can create any supported streaming service -- in
 * particular, Np_UDP and Np_HTTP streaming.
 * <p></p>
 * To add a new protocol, a creator can be added through the constructor.
 */
public class DataStreamingServiceFactoryImpl implements DataStreamingServiceFactory {

    /**
     * Maps a configured streaming type to the creator that builds services of that type; keys come
     * from the constructors and addFactory.
     */
    private final Map<NmxField,DataStreamingServiceCreator> m_factories = new CopyOnAddMap<NmxField, DataStreamingServiceCreator>();

    /**
     * Load the standard settings for NpUdp (without the _HTTP suffix) and NpHttp.
     *
     * @param npUdpStreamingFactory streaming factory
     * @param npHttpStreamingFactory http factory
     */
    public DataStreamingServiceFactoryImpl(NpUdpStreamingFactory npUdpStreamingFactory, NpHttpStreamingFactory npHttpStreamingFactory) {
        // The UDP type is the base streaming token, and the HTTP type is derived from that same
        // token by addSuffix, so the two default entries have different keys.
        this(PredefinedTokens.NMX_TYPE_STREAMING, npUdpStreamingFactory,
                NpHttpStreamingTemplateCreator.addSuffix(PredefinedTokens.NMX_TYPE_STREAMING), npHttpStreamingFactory);
    }

    public DataStreamingServiceFactoryImpl(NmxField udpStreamerType, final NpUdpStreamingFactory npUdpStreamingFactory,
                                           final NmxField httpStreamerType, final NpHttpStreamingFactory npHttpStreamingFactory) {
        // Starts from an empty map so only the two creators added below are registered; if both
        // types are equal, the second put replaces the UDP creator with the HTTP one.
        this(Collections.<NmxField, DataStreamingServiceCreator>emptyMap());
        addFactory(udpStreamerType, new DataStreamingServiceCreator() {
            public DataStreamingService createDataStreamingService(InstrumentConfigService icService, NmxField streamingType) {
                // The helper is keyed by instrument id and the requested streaming resource, not
                // by the resolved type.
                NpUdpStreamingResourceHelper resourceHelper = NpUdpStreamingResourceHelperImpl.create(icService.getInstrumentId(), streamingType);
                return NpUdpStreamingService.create(resourceHelper, npUdpStreamingFactory);
            }
        });
        addFactory(httpStreamerType, new DataStreamingServiceCreator() {
            public DataStreamingService createDataStreamingService(InstrumentConfigService icService, NmxField streamingType) {
                NpHttpStreamingResourceHelper resourceHelper = NpHttpStreamingResourceHelperImpl.create(icService.getInstrumentId(), streamingType);
                return NpHttpStreamingService.create(resourceHelper, npHttpStreamingFactory);
            }
        });
    }

    /**
     * Copies the given entries, so later changes to the caller's map do not change this factory.
     */
    public DataStreamingServiceFactoryImpl(Map<NmxField, DataStreamingServiceCreator> factories) {
        m_factories.putAll(factories);
    }

    /**
     * Subclasses can register extra protocols this way; registering a type that is already present
     * replaces its creator.
     */
    protected void addFactory(NmxField type, DataStreamingServiceCreator factory) {
        m_factories.put(type, factory);
    }

    public DataStreamingService create(InstrumentConfigService icService, NmxField streamingType) {
        // The lookup key is the type that the configuration assigns to the streaming resource, not
        // the resource itself.
        NmxField type = icService.getRdf().getType(streamingType);
        DataStreamingServiceCreator factory = m_factories.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown streaming type: " + type + " for " + streamingType);
        }
        // The creator gets the original streaming resource so it can build its resource helper
        // from it.
        return factory.createDataStreamingService(icService, streamingType);
    }

    /**
     * A creator is what each map entry holds; the constructors fill the map with anonymous
     * implementations that capture a protocol factory.
     */
    protected interface DataStreamingServiceCreator {
        DataStreamingService createDataStreamingService(InstrumentConfigService icService, NmxField streamingType);
    }
}
