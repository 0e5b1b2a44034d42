/*
 * Builds a metadata packet for the BAND_LOG_APOLLO_META band. Its one metadata payload describes,
 * as a tree of typed and labelled resources, where log entries live. The tree has a root, a
 * controller with processor and application parts, a log under the application, log entries
 * grouped under the log, and five fields for each entry. It also links the log resource to the
 * band that carries the entries, so readers of the metadata can find the log data.
 */
package ca.syberia.apollo.acq;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.MetadataPayload;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.PredefinedTokens;

public class LogApolloMetaNPPacket extends NPPacket {

    public LogApolloMetaNPPacket(int seq ,int meta, long time, EarthLocation loc, InstrumentId dataSource) {
        super(seq, meta, time, loc, dataSource, PredefinedTokens.BAND_LOG_APOLLO_META);
        // This runs after super, so getHeader() and getDataSource() are already set.
        addPayloads();
    }

    private void addPayloads() {
        MetadataPayload payload = new MetadataPayload(getHeader(), PredefinedTokens.PAYLOAD_META);
        addMetadata(payload);
        addPayload(payload);
    }

    private void addMetadata(MetadataPayload payload) {
        // The root resource is the token "/", and every other resource hangs below it through the
        // calls that follow.
        LookupToken root = new LookupToken("/");
        payload.addType(root, PredefinedTokens.NMX_TYPE_TAURUS);
        // The calls form a chain. Each resource added as the second argument, such as
        // RESOURCE_CONTROLLER here, is used as the first argument of later calls, and type and
        // label tokens follow it.
        payload.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_CONTROLLER,
                                       PredefinedTokens.NMX_TYPE_CONTROLLER, PredefinedTokens.LABEL_CONTROLLER);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
                                       PredefinedTokens.RESOURCE_CONTROLLER_PPC,
                                       PredefinedTokens.NMX_TYPE_PROCESSOR, PredefinedTokens.LABEL_CONTROLLER_PPC);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
                                       PredefinedTokens.RESOURCE_CONTROLLER_APOLLO,
                                       PredefinedTokens.NMX_TYPE_APPLICATION,
                                       PredefinedTokens.LABEL_CONTROLLER_APOLLO);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO,
                                       PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG,
                                       PredefinedTokens.NMX_TYPE_LOG, PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG);
        // Entries are added with addGroupOfTypeWithLabel, the only group call here, and the entry
        // resource then gets five parts below it.
        payload.addGroupOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG,
                                     PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, PredefinedTokens.NMX_TYPE_LOG_ENTRY, PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY);
        // Ties the log resource to the entry band named by getApolloLogBandId, with the
        // PAYLOAD_LOG payload type.
        payload.addBandPayload(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG,
                               getApolloLogBandId(),
                               PredefinedTokens.PAYLOAD_LOG);
        // Class name, message, number, severity and thread are each added as a part of the entry
        // resource.
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
                                       PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME,
                                       PredefinedTokens.NMX_TYPE_LOG_CLASSNAME,
                                       PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME);

        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
                                       PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE,
                                       PredefinedTokens.NMX_TYPE_LOG_MESSAGE,
                                       PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
                                       PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER,
                                       PredefinedTokens.NMX_TYPE_LOG_NUMBER,
                                       PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
                                       PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY,
                                       PredefinedTokens.NMX_TYPE_LOG_SEVERITY,
                                       PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
                                       PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD,
                                       PredefinedTokens.NMX_TYPE_LOG_THREAD,
                                       PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_THREAD);
    }

    /**
     * The band id string is the data source's text, then "/", then the text of BAND_LOG_APOLLO.
     */
    private String getApolloLogBandId() {
        return new StringBuffer().append(getDataSource().toString()).append("/")
                .append(PredefinedTokens.BAND_LOG_APOLLO.toString()).toString();
    }
}
