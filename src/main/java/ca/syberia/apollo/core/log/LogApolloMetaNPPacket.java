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

/**
 * Meta Data Packet describing the Apollo log band.
 *
 */
public class LogApolloMetaNPPacket extends NpTwoPacket
{
    /**
     * Constructor
	 * @param seq
	 * @param meta
	 * @param time
	 * @param dataSource
     */
    public LogApolloMetaNPPacket(int seq,
                                  int meta,
                                  long time,
                                  InstrumentId dataSource)
    {
        // Published on the data source's log metadata band. The position is read from MyLocation
        // when the packet is built.
        super(seq,
              meta, 
              time, 
              MyLocation.get(),
              BandId.get(dataSource, PredefinedTokens.BAND_LOG_APOLLO_META),
              null);

        // Runs after super so that getHeader() is available to the payload.
        addPayloads();
    }

    private void addPayloads()
    {
        MetadataPayload meta = new MetadataPayload(getHeader(), PredefinedTokens.PAYLOAD_META);
        // The metadata tree is filled in before the payload is attached to the packet.
        addMetadata(meta);
        addPayload(meta);
    }
    
    /**
     * Builds this tree: datalogger root, then controller, then processor and application, then
     * log, then a group of log entries. Each entry has classname, message, number, severity and
     * thread parts. The log band here uses MyInstrumentId, not the constructor's dataSource.
     */
    private void addMetadata(MetadataPayload meta)
    {
    // add the hierarchy to the log band
        
        NmxField root = Token.BLANK_TOKEN;
        // the log band will be part of the datalogger (no label needed)
        meta.addType(root, MyInstrumentId.get().getInstrumentType());
        
        // all resources are part of a controller, inside a dlgr (or subsystem)
        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.NMX_TYPE_CONTROLLER, PredefinedTokens.LABEL_CONTROLLER);
            
        
            // the controller contains the processor
            meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_PPC, PredefinedTokens.NMX_TYPE_PROCESSOR, PredefinedTokens.LABEL_CONTROLLER_PPC);
            // the controller also contains the application, with its own label
            meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO, PredefinedTokens.NMX_TYPE_APPLICATION, PredefinedTokens.LABEL_CONTROLLER_APOLLO);

                // the application will have a log
                meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG, PredefinedTokens.NMX_TYPE_LOG, PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG);
                // the log will have entries, which are managed as a group of one item,
                // a log entry
                meta.addGroupOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG,
                                             PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
                                             PredefinedTokens.NMX_TYPE_LOG_ENTRY, 
                                             PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY);

                
                // the band on which the log entries themselves are sent
                meta.addBandPayload(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG, 
                                    BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_LOG_APOLLO), 
                                    PredefinedTokens.PAYLOAD_LOG);
                
                // the parts of each log entry
                meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
                                            PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME , 
                                            PredefinedTokens.NMX_TYPE_LOG_CLASSNAME, 
                                            PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME);
                
                // Each of the following calls declares one more field of a log entry under the
                // entry resource.
                meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
                                            PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE, 
                                            PredefinedTokens.NMX_TYPE_LOG_MESSAGE,
                                            PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE);
               
                meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
                                            PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER, 
                                            PredefinedTokens.NMX_TYPE_LOG_NUMBER, 
                                            PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER );
               
                meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
                                            PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY, 
                                            PredefinedTokens.NMX_TYPE_LOG_SEVERITY,
                                            PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY );

                meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
                                            PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD, 
                                            PredefinedTokens.NMX_TYPE_LOG_THREAD,
                                            PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_THREAD);
                
   }

}
