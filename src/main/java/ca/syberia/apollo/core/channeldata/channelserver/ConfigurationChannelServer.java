/*
 * Serves a channel whose units, label, type, type index and value are all read from the owning
 * instrument's configuration RDF model, keyed by the channel id. Each getter fetches the model
 * again through the instrument id, so lookups always see the current configuration.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class ConfigurationChannelServer extends AbstractChannelServer {
    
    public static ConfigurationChannelServer create(NmxField resource) {
        InstrumentId instrument = ConfigServiceFinder.getGlobal().getInstrument(resource);
        ConfigurationChannelServer server = new ConfigurationChannelServer(instrument, NmxFieldFactory.unprefix(instrument, resource));
        // The constructor passes false for register, so registration happens here, once the server
        // is fully built.
        DataGuruFinder.get().registerChannelServer(server.getChannelId(), server);
        return server;
    }
    
    private ConfigurationChannelServer(InstrumentId instrument, NmxField resource) {
        super(instrument, resource, false);
    }
    
    @Override
    protected NmxField getUnits() {
        return getRdf().getUnits(getChannelId());
    }

    private ConfigurationRdfModelReadOnly getRdf() {
        return ConfigServiceFinder.get(getInstrumentId()).getRdf();
    }

    @Override
    protected NmxField getLabel() {
        return getRdf().getLabelField(getChannelId());
    }

    @Override
    public NmxField getType() {
        return getRdf().getType(getChannelId());
    }

    @Override
    public int getTypeIndex() {
        NmxField typeIndex = getRdf().getTypeIndex(getChannelId());
        // With no type index in the model, -1 marks a single instance of the band type.
        return typeIndex == null ? -1 : ((NmxNumber)typeIndex).intValue();
    }

    public NmxField getPayloadNameForData() {
        return PredefinedTokens.PAYLOAD_CONFIG;
    }
    
    @Override
    public NmxField getValue() throws ChannelServerException {
        ConfigurationRdfModelReadOnly rdf = getRdf();
        // A null value makes addData add no triple and return false.
        return rdf == null ? null : rdf.getValue(getChannelId());
    }

    @Override
    protected NmxField getParentName() {
        // With no parent, addMetadata adds no part triple.
        return null;
    } 
    

}
