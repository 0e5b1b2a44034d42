/*
 * Builds the metadata packet for the log band. The packet's own band is the given data source with
 * BAND_LOG_APOLLO_META. It carries one metadata payload that describes the resources a log entry
 * belongs to: a controller with a processor and an application part, the application's log, and a
 * log entry group. It also ties the log to its data band and lists the fields of each entry.
 */
package ca.syberia.apollo.core.log;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.geographic.MyLocation;
import ca.syberia.packet.np.two.NpTwoPacket;
import ca.syberia.packet.payload.core.MetadataPayload;

public class LogApolloMetaNPPacket extends NpTwoPacket {

  public LogApolloMetaNPPacket(final int seq, final int meta, final long time,
                               InstrumentId dataSource) {
    // Only then does addPayloads run, so the payload is created from the header the superclass
    // constructor made from these arguments.
    super(seq, meta, time, MyLocation.get(), new BandId(dataSource, PredefinedTokens.BAND_LOG_APOLLO_META), null);
    addPayloads();
  }

  private void addPayloads() {
    MetadataPayload payload = new MetadataPayload(getHeader(), PredefinedTokens.PAYLOAD_META);
    // The tree is filled before the payload is attached, so the packet carries it complete.
    addMetadata(payload);
    addPayload(payload);
  }

  private void addMetadata(MetadataPayload payload) {
    // Top-level resources hang off the blank token. The tree that follows is root, then
    // controller, then PPC and Apollo application, then log, then log entry group, then the five
    // entry fields.
    NmxField root = Token.BLANK_TOKEN;

    // InstrumentId

    payload.addType(root, MyInstrumentId.get().getInstrumentType());

    // Nmx Controller

    payload.addPartOfTypeWithLabel(root,
        PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.NMX_TYPE_CONTROLLER, PredefinedTokens.LABEL_CONTROLLER);

    // Each call gives the parent first, then the child, its type and its label. A parent must
    // already have been added by an earlier call before a child can point at it.
    payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
        PredefinedTokens.RESOURCE_CONTROLLER_PPC, PredefinedTokens.NMX_TYPE_PROCESSOR,
        PredefinedTokens.LABEL_CONTROLLER_PPC);

    payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
        PredefinedTokens.RESOURCE_CONTROLLER_APOLLO, PredefinedTokens.NMX_TYPE_APPLICATION,
        PredefinedTokens.LABEL_CONTROLLER_APOLLO);

    payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO,
        PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG, PredefinedTokens.NMX_TYPE_LOG,
        PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG);

    // The log entry is added with addGroupOfTypeWithLabel rather than addPartOfTypeWithLabel. Its
    // field parts below use it as their parent.
    payload.addGroupOfTypeWithLabel( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG,
        PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, PredefinedTokens.NMX_TYPE_LOG_ENTRY,
        PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY );

    // Binds the log resource to the data band BAND_LOG_APOLLO with payload PAYLOAD_LOG. That band
    // is built from MyInstrumentId.get(), not from the dataSource given to the constructor.
    payload.addBandPayload( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG, new BandId( MyInstrumentId.get(), PredefinedTokens.BAND_LOG_APOLLO ), PredefinedTokens.PAYLOAD_LOG );

    // These five field parts match what LogEntry is built from: class name, message, error number,
    // severity and thread name.
    payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
        PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME, PredefinedTokens.NMX_TYPE_LOG_CLASSNAME,
        PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME);

    payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
        PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE, PredefinedTokens.NMX_TYPE_LOG_MESSAGE,
        PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE);

    payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
        PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER, PredefinedTokens.NMX_TYPE_LOG_NUMBER,
        PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER);

    payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
        PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY, PredefinedTokens.NMX_TYPE_LOG_SEVERITY,
        PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY);

    payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,
        PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD, PredefinedTokens.NMX_TYPE_LOG_THREAD,
        PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_THREAD);
  }

}
