/*
 * Declares an instrument's fragmentation settings as configuration resources and reads them back
 * for the fragmentor through NtConfig. Three resources are registered: an enable flag defaulting
 * to false, a fragment size defaulting to 1200 bytes and held to 250–2048 by a validator, and a
 * block-level CRC flag defaulting to false. A consistency rule added to the global config service
 * warns about small fragment sizes. Each getter fetches the live value from the config service for
 * this owner's instrument id instead of caching it.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class ResourceOwnerNt extends ResourceOwnerLocal<ResourceOwnerFactory> implements NtConfig
   {
        private final static String LABEL_FRAGMENT_SIZE = "Fragment size";
        protected final static int WARNING_FRAGMENT_SIZE_BOUNDARY = 600;
        protected final static int MIN_FRAGMENT_SIZE = 250;
        protected final static int MAX_FRAGMENT_SIZE = 2048;

       /**
        * Instances come only from here, since the constructor is private; init runs with the
        * factory after construction.
        */
       public static ResourceOwnerNt create( NmxField relativeUri, ResourceOwnerFactory factory )
       {
          ResourceOwnerNt nt = new ResourceOwnerNt( relativeUri );
          nt.init( true, factory );
          return nt;
       }

       private ResourceOwnerNt( NmxField relativeUri )
       {
          super( relativeUri, PredefinedTokens.NMX_TYPE_NT, -1, new Label("Fragmentation") );
       }


       protected void addResources( ResourceOwnerFactory factory )
       {
       	// The enable resource's URI is kept so the rule below can read its proposed value.
       	final NmxField ntEnable = addNTEnable();
       	addFragmentSize();
           addBlockLevelCRC();

           ConfigServiceFinder.getGlobal()
               .addRule( new AbstractConfigRule( getInstrumentId() )
               {
                   protected boolean isConsistent()
                   {

                       // Only a proposal that turns the enable flag on leads to the size check; a
                       // null proposed value skips it.
                       NmxField isEnabled = getProposedValue( ntEnable );
                       if (isEnabled != null && ((NmxBoolean) isEnabled).is() ) {
                           NmxField fragmentSize = getProposedOrCurrentValueByName( PredefinedTokens.RESOURCE_NT_FRAGMENT_SIZE );
                           // The fragment size comes from the proposal when present, otherwise
                           // from the current value; enabling with a size of 400, for example,
                           // adds a warning.
                           if( fragmentSize != null && ((NmxNumber)fragmentSize).intValue() < WARNING_FRAGMENT_SIZE_BOUNDARY )
                           {
                               ConfigResponse warningMessage = new ConfigResponse( ConfigResponse.MessageType.WARNING, ConfigResponse.ActivityType.PROPOSE, ResourceOwnerNt.this.getUri(), LABEL_FRAGMENT_SIZE, "Fragment size set to " + fragmentSize + " is less than " + WARNING_FRAGMENT_SIZE_BOUNDARY+"\nMight down-grade performance" );
                               addMessage( warningMessage );
                           }
                       }
                       // The rule always reports consistent, so a small fragment size only
                       // produces a warning and never blocks the change.
                       return true;
                   }
               } );
       }

       private NmxField addNTEnable() {
           BooleanResource ntEnabled = new BooleanResource(PredefinedTokens.RESOURCE_NT_ENABLED,
			PredefinedTokens.NMX_TYPE_ENABLE);
           ntEnabled.setLabel("Enable fragmenting");
           ntEnabled.setComment("To turn fragmenting on or off");
           ntEnabled.setDefaultValue( NmxBoolean.FALSE );            /* should be false */
           addConfigurableResource(ntEnabled);
           return ntEnabled.getUri();
       }

       private void addFragmentSize()
       {
           ConfigResource resource = new ConfigResource( PredefinedTokens.RESOURCE_NT_FRAGMENT_SIZE,
                   PredefinedTokens.NMX_TYPE_NT_FRAGMENT_SIZE, NmxNumber.get(1200L), true, new Label( LABEL_FRAGMENT_SIZE ) );
           // The minimum of 250 stays above the 13-byte fragment header, so any accepted size
           // leaves room for payload.
           resource.setValidator( new RangeValidator ( MultiField.get(new NmxField []{PredefinedTokens.RESOURCE_NT_FRAGMENT_SIZE, PredefinedTokens.SUFFIX_VALIDATOR}), MIN_FRAGMENT_SIZE, MAX_FRAGMENT_SIZE ) );
           resource.setUnits( PredefinedTokens.NMX_UNIT_BYTES );
           resource.setComment( "Maximum data fragment size - should be the PMTU or less" );
           addConfigurableResource( resource );
       }

        private void addBlockLevelCRC() {
           BooleanResource resource = new BooleanResource(PredefinedTokens.RESOURCE_NT_BLOCK_LEVEL_CRC,
			PredefinedTokens.NMX_TYPE_BLOCK_LEVEL_CRC);
           resource.setLabel("Include CRC");
           resource.setComment("To include a block level CRC32 check or not");
           resource.setDefaultValue( NmxBoolean.FALSE );            /* should be false */
           addConfigurableResource(resource);
       }

        @Override
        public int getFragmentSize()
        {
            NmxField value = ConfigServiceFinder.get( getInstrumentId() ).getValueByName(PredefinedTokens.RESOURCE_NT_FRAGMENT_SIZE);
            // Values stored as text are parsed after trimming; a non-numeric string makes parseInt
            // throw NumberFormatException.
            if (value.isNumber())
                return ((NmxNumber)value).intValue();
            else
                return Integer.parseInt(value.getString().trim());
        }

        @Override
        public boolean isNtEnabled()
        {
            // The value is cast to NmxBoolean, so a stored value of another type throws
            // ClassCastException.
            return  ((NmxBoolean)ConfigServiceFinder.get( getInstrumentId() ).getValueByName(PredefinedTokens.RESOURCE_NT_ENABLED)).booleanValue();
        }

        @Override
        public boolean isBlockCrcEnabled()
        {
            return ((NmxBoolean)ConfigServiceFinder.get( getInstrumentId() ).getValueByName(PredefinedTokens.RESOURCE_NT_BLOCK_LEVEL_CRC)).booleanValue();
        }
   }
