/*
 * Builds a metadata packet for an instrument's alert band. The constructor fills the NpTwoPacket
 * header with the given sequence number, quality and timestamp, the local location, and a BandId
 * made of the given instrument and the alert-meta band. addPayloads then attaches one
 * MetadataPayload describing a tree of resources, where each entry names a parent, a child
 * resource, an NMX type and a label. The tree holds the instrument type at the root, the
 * controller with its processor and application, and the alert application beneath them. Under the
 * alert sit the power-up, power-down, data gap, configuration and error subtrees added by the
 * private helpers.
 */
package ca.syberia.apollo.core.alert;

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
 *  Creates a NPPacket containing all the metadata
 */
public class AlertMetaNPPacket extends NpTwoPacket
{
  // -----------------------------------------------------------------
  public AlertMetaNPPacket(int seqNo, int quality, long timestamp, InstrumentId id)
  {
    // The header's band is built from the id passed in, while the alert band linked below uses
    // MyInstrumentId.get().
    super(seqNo, quality, timestamp, MyLocation.get(), new BandId(id, PredefinedTokens.BAND_ALERT_META), null);
    // Runs last in the constructor, so the packet already has its header when getHeader is read
    // for the payload.
    addPayloads();
  }

  
  // -----------------------------------------------------------------
  /**
   *  Creates the metadata payload and adds it to this packet
   */
  private void addPayloads()
  {
    // The payload is created from this packet's header and tagged with the metadata payload token.
    MetadataPayload p = new MetadataPayload(getHeader(), PredefinedTokens.PAYLOAD_META);
    
    // The blank token is the parent of the top-level entries; the root itself is only given the
    // local instrument's type.
    NmxField root = Token.BLANK_TOKEN;

    // Root of hierarchy describes the instrument type
    p.addType(root, MyInstrumentId.get().getInstrumentType());
    
    
    //
    // Add Controller info
    //
    p.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_CONTROLLER, 
      PredefinedTokens.NMX_TYPE_CONTROLLER, PredefinedTokens.LABEL_CONTROLLER);
    
    // The processor and the application are both children of the controller resource added just
    // above.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_PPC, 
      PredefinedTokens.NMX_TYPE_PROCESSOR, PredefinedTokens.LABEL_CONTROLLER_PPC);
    
    // The application resource becomes the parent of the alert entry added next.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, 
      PredefinedTokens.RESOURCE_CONTROLLER_APOLLO, 
      PredefinedTokens.NMX_TYPE_APPLICATION, PredefinedTokens.LABEL_CONTROLLER_APOLLO);
    
    //
    // Add AlertApplication info
    //
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT,             
      PredefinedTokens.NMX_TYPE_ALERT, PredefinedTokens.LABEL_APOLLO_ALERT);
    
    // Links the alert resource to the alert data band of the local instrument with its payload
    // token, tying this metadata to the data it describes.
    p.addBandPayload(PredefinedTokens.RESOURCE_APOLLO_ALERT, new BandId(MyInstrumentId.get(), 
      PredefinedTokens.BAND_ALERT), PredefinedTokens.PAYLOAD_ALERT);

    
    //
    // Add powerUp metadata
    //
    addPowerUpMetadata(p);    
    
    //
    // Add powerDown metadata
    //
    addPowerDownMetadata(p); 
    
    //
    // Add data gap metadata
    //
    addDataGapMetadata(p); 
    
    //
    // Add config metadata
    //
    addConfigMetadata(p);
    
    //
    // Add error metadata
    //
    addErrorMetadata(p);
    
    // Attached only after every helper has added its entries, so the packet carries the full tree.
    addPayload(p);    
  }
  
  
  // -----------------------------------------------------------------
  private void addConfigMetadata( MetadataPayload p )
  {
    // The config entry hangs off the alert resource, and the config state entry below hangs off
    // the config entry.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT, 
        PredefinedTokens.RESOURCE_APOLLO_ALERT_CONFIG,             
        PredefinedTokens.NMX_TYPE_APOLLO_ALERT_CONFIG, PredefinedTokens.LABEL_APOLLO_ALERT_CONFIG);
          
      p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_CONFIG, 
        PredefinedTokens.RESOURCE_CONFIG_STATE,             
        PredefinedTokens.NMX_TYPE_CONFIG_STATE, PredefinedTokens.LABEL_CONFIG_STATE);
  }
  
  
  // -----------------------------------------------------------------
  private void addDataGapMetadata( MetadataPayload p )
  {
    // The data gap entry is a part of the alert resource; the info below it is added as a group
    // rather than a part.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP, PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP);
    
    
    // The info group is the parent of the five fields that follow.
    p.addGroupOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_INFO, 
      PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_INFO);
        
    
    // The band id field is under the info group rather than directly under the data gap entry.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_BANDID,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_BANDID,
      PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_BANDID);
                                         
    // The start time and end time fields sit alongside the band id under the same info group.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_STARTTIME,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTTIME,
      PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_STARTTIME);                                            
    
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_ENDTIME,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDTIME,
      PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_ENDTIME);                                                 

    // This entry pairs the FIRSTSEQNO resource with the STARTSEQNO type and label.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_FIRSTSEQNO,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTSEQNO,
      PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_STARTSEQNO);
    
    // This entry pairs the LASTSEQNO resource with the ENDSEQNO type and label.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_LASTSEQNO,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDSEQNO,
      PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_ENDSEQNO);     
  }
  
  
  // -----------------------------------------------------------------
  private void addPowerDownMetadata( MetadataPayload p )
  {
    // The power-down entry is a part of the alert resource and has one child.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERDOWN,
      PredefinedTokens.LABEL_APOLLO_ALERT_POWERDOWN);
    
    // The reason field is the only child of the power-down entry.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN_REASON,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERDOWN_REASON,
      PredefinedTokens.LABEL_APOLLO_ALERT_POWERDOWN_REASON);
  }
  
  
  // -----------------------------------------------------------------
  private void addPowerUpMetadata( MetadataPayload p )
  {
    // The power-up entry mirrors the power-down shape: one part under the alert resource with one
    // child.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERUP,
      PredefinedTokens.LABEL_APOLLO_ALERT_POWERUP);

    // The mode field is the only child of the power-up entry.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP_MODE,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERUP_MODE, 
      PredefinedTokens.LABEL_APOLLO_ALERT_POWERUP_MODE);
  }
  
  
  // -----------------------------------------------------------------
  private void addErrorMetadata( MetadataPayload p )
  {
    // The error entry is added under the alert resource and has no children here.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT, 
      PredefinedTokens.RESOURCE_APOLLO_ALERT_ERROR,             
      PredefinedTokens.NMX_TYPE_APOLLO_ALERT_ERROR, 
      PredefinedTokens.LABEL_APOLLO_ALERT_ERROR);
        
    // The log entry group's parent is the alert resource, not the error entry added just above.
    p.addGroupOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT,         
      PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY,             
      PredefinedTokens.NMX_TYPE_LOG_ENTRY, 
      PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY);
    
    // The five log fields (class name, message, number, severity and thread) are all parts of the
    // log entry group.
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
      PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME,             
      PredefinedTokens.NMX_TYPE_LOG_CLASSNAME, 
      PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME);
    
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
      PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE,             
      PredefinedTokens.NMX_TYPE_LOG_MESSAGE, 
      PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE);
    
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
      PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER,             
      PredefinedTokens.NMX_TYPE_LOG_NUMBER, 
      PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER);
    
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
      PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY,             
      PredefinedTokens.NMX_TYPE_LOG_SEVERITY,
      PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY);
    
    p.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, 
      PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD,             
      PredefinedTokens.NMX_TYPE_LOG_THREAD,
      PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_THREAD);
  }

  
  // -----------------------------------------------------------------
  
}
