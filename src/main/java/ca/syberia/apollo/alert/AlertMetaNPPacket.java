/*
 * Builds a network packet whose single metadata payload describes the resource tree used by Apollo
 * alerts. The constructor hands the base class the alert-meta band token, then addPayloads creates
 * one MetadataPayload from the packet header. It declares a chain of typed, labelled resources
 * from the root "/" down to the alert resource and links that resource to the alert band. Five
 * helpers then hang the power-up, power-down, data-gap, config and error branches under it before
 * the payload is attached. DataGapAlert and ConfigAlert pass the type tokens declared here to
 * getResource when they read alert triples back.
 */
package ca.syberia.apollo.alert;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.MetadataPayload;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.PredefinedTokens;

/**
 * Declares no fields of its own; everything it adds comes from PredefinedTokens constants plus the
 * data source read in getApolloAlertBandId.
 */
public class AlertMetaNPPacket extends NPPacket
{

       public AlertMetaNPPacket(int num, int ver, long timeInMicroSeconds, EarthLocation loc, InstrumentId dataSource )
       {
           // Uses BAND_ALERT_META as this packet's band token, which is distinct from BAND_ALERT,
           // the token getApolloAlertBandId uses to name the band this metadata describes.
           super( num, ver, timeInMicroSeconds, loc, dataSource, PredefinedTokens.BAND_ALERT_META );
           
           // Must follow the super call, since Java permits no calls on this before it, and
           // addPayloads reads getHeader() and getDataSource() from the base class.
           addPayloads();
       }
       
       
       private void addPayloads()
       {
           // One payload collects every declaration below, and it is tied to this packet through
           // the header from getHeader().
           MetadataPayload mPayload = new MetadataPayload( this.getHeader(), PredefinedTokens.PAYLOAD_META );
           
           // all reference to the root resource
           LookupToken root = new LookupToken ("/");
         
           // The calls after this run parent before child: the first argument of each
           // addPartOfTypeWithLabel is a resource introduced by an earlier call (root, then
           // controller, then Apollo, then alert).
           mPayload.addType( root, PredefinedTokens.NMX_TYPE_TAURUS );
           
           mPayload.addPartOfTypeWithLabel( root, PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.NMX_TYPE_CONTROLLER, PredefinedTokens.LABEL_CONTROLLER );
           
           // PPC and Apollo are siblings under the controller, and only the Apollo branch is
           // extended further down.
           mPayload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_PPC, PredefinedTokens.NMX_TYPE_PROCESSOR, PredefinedTokens.LABEL_CONTROLLER_PPC );

           mPayload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO, PredefinedTokens.NMX_TYPE_APPLICATION, PredefinedTokens.LABEL_CONTROLLER_APOLLO );
           
         
           mPayload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO, PredefinedTokens.RESOURCE_APOLLO_ALERT, PredefinedTokens.NMX_TYPE_ALERT, PredefinedTokens.LABEL_APOLLO_ALERT );
           // Links the alert resource to the band carrying alert data, named by the string from
           // getApolloAlertBandId and described by PAYLOAD_ALERT.
           mPayload.addBandPayload( PredefinedTokens.RESOURCE_APOLLO_ALERT, getApolloAlertBandId(), PredefinedTokens.PAYLOAD_ALERT );
   
           // Each helper adds a branch whose top hangs off RESOURCE_APOLLO_ALERT, so all of them
           // must run after the alert resource has been declared above; their order among
           // themselves only sets the order of declarations within the payload.
           addPowerUpMetadata( mPayload );
           addPowerDownMetadata( mPayload );
           addDataGapMetadata( mPayload );
           addConfigMetadata( mPayload );
           addErrorMetadata( mPayload);
          
           // Attached last, once every declaration is in place.
           addPayload( mPayload );
       }
       
       /**
        * ConfigAlert writes its state value to RESOURCE_CONFIG_STATE and reads it back through
        * NMX_TYPE_CONFIG_STATE, so both tokens must stay paired here.
        */
       private void addConfigMetadata( MetadataPayload payload )
       {
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT, PredefinedTokens.RESOURCE_APOLLO_ALERT_CONFIG, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_CONFIG, PredefinedTokens.LABEL_APOLLO_ALERT_CONFIG );
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT_CONFIG, PredefinedTokens.RESOURCE_CONFIG_STATE, PredefinedTokens.NMX_TYPE_CONFIG_STATE, PredefinedTokens.LABEL_CONFIG_STATE );
       }
       
       private void addDataGapMetadata( MetadataPayload payload )
       {
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT, PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP, PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP );
           // The info node is added as a group rather than as a part, unlike its sibling branches;
           // the five fields below all hang under it.
           payload.addGroupOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP, PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_INFO, PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_INFO );

           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_BANDID, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_BANDID, PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_BANDID );
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_STARTTIME, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTTIME, PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_STARTTIME );
           
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_ENDTIME, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDTIME, PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_ENDTIME );
           // The resources are named FIRSTSEQNO and LASTSEQNO while their types are STARTSEQNO and
           // ENDSEQNO; DataGapAlert writes values by resource and reads them back by these types,
           // so this pairing must be kept.
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_FIRSTSEQNO, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTSEQNO, PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_STARTSEQNO );
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO, PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_LASTSEQNO, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDSEQNO, PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_ENDSEQNO );
       }
       
       /**
        * Adds the power-down resource under the alert, with a reason field beneath it.
        */
       private void addPowerDownMetadata( MetadataPayload payload )
       {
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT, PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERDOWN, PredefinedTokens.LABEL_APOLLO_ALERT_POWERDOWN );
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN, PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN_REASON, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERDOWN_REASON, PredefinedTokens.LABEL_APOLLO_ALERT_POWERDOWN_REASON );
       }
       
       /**
        * Adds the power-up resource under the alert, with a mode field beneath it.
        */
       private void addPowerUpMetadata( MetadataPayload payload )
       {
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT, PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERUP, PredefinedTokens.LABEL_APOLLO_ALERT_POWERUP );
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP, PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP_MODE, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERUP_MODE, PredefinedTokens.LABEL_APOLLO_ALERT_POWERUP_MODE );
       }
       
       private void addErrorMetadata( MetadataPayload payload )
       {
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT, PredefinedTokens.RESOURCE_APOLLO_ALERT_ERROR, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_ERROR, PredefinedTokens.LABEL_APOLLO_ALERT_ERROR );

           // The log-entry group hangs directly under the alert resource, not under the error
           // resource declared just above; its five fields follow.
           payload.addGroupOfTypeWithLabel( PredefinedTokens.RESOURCE_APOLLO_ALERT, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, PredefinedTokens.NMX_TYPE_LOG_ENTRY, PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY );

           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME, PredefinedTokens.NMX_TYPE_LOG_CLASSNAME, PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME );
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE, PredefinedTokens.NMX_TYPE_LOG_MESSAGE, PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE );
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER, PredefinedTokens.NMX_TYPE_LOG_NUMBER, PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER );
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY, PredefinedTokens.NMX_TYPE_LOG_SEVERITY, PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY );
           payload.addPartOfTypeWithLabel( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD, PredefinedTokens.NMX_TYPE_LOG_THREAD, PredefinedTokens.LABEL_CONTROLLER_APOLLO_LOG_ENTRY_THREAD );
       }
       
       /**
        * Builds the band id as the data source's string, then a slash, then BAND_ALERT's string; a
        * data source printing as S gives S/ followed by that token's text.
        */
       private String getApolloAlertBandId()
       {
           StringBuffer buf = new StringBuffer();
           buf.append( getDataSource().toString() );
           buf.append( "/" );
           buf.append( PredefinedTokens.BAND_ALERT.toString() );
           
           return buf.toString();
       }
}
