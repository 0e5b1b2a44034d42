/*
 * Defines a configurable group of three resources that together describe one store specification:
 * its expression, its type and its date. addResources registers each one as a ConfigResource with
 * its own validator. Subclasses supply the validator for allowed type values and rebuild a
 * StoreSpecification from the stored values. The getters read current values by resource name
 * through the config service. setValues writes all three back from a StoreSpecification, in the
 * order expression, type, date.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.ProposeException;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Time;

abstract public class AbstractStoreSpecificationResourceGroup extends ResourceOwnerLocal<ResourceOwnerFactoryApollo>
{
    protected AbstractStoreSpecificationResourceGroup( NmxField uri, NmxField type, int typeIndex, Label label )
    {
        super( uri, type, typeIndex, label );
    }
    
    @Override
    protected void addResources( ResourceOwnerFactoryApollo factory )
    {
        // The expression resource defaults to the value from MyInstrumentId and is checked by the
        // shared specification validator, keyed on the same resource token.
        ConfigResource resource = new ConfigResource( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_EXPRESSION, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_EXPRESSION, MyInstrumentId.get(), true, new Label( "Store Specification") );
        resource.setComment( "A Directory, File of a local Store or a IP Address for a remote Store");
        resource.setValidator( AbstractStoreRegistryTemplateCreator.getSpecificationValidator( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_EXPRESSION ) );
        addConfigurableResource( resource );
        
        // The type resource defaults to the file specification type, while its allowed values come
        // from the subclass through getSpecificationTypeValidator.
        resource = new ConfigResource( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_TYPE, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_TYPE, FileStoreSpecification.TYPE, 
        false, new Label( "Store Specification Type" ) );
        resource.setComment( "Either Local, Remote, or Discovery" );
        resource.setValidator( getSpecificationTypeValidator( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_TYPE ) );
        addConfigurableResource( resource );
        
        // The date defaults to the current time in milliseconds at the moment addResources runs;
        // the range validator accepts 0 through Long.MAX_VALUE, so negative timestamps are
        // rejected.
        resource = new ConfigResource( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_DATE, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_DATE, NmxNumber.get( Time.nowMillis() ), true, 
                    new Label( "Store Specification Date" ) );
        resource.setValidator( new RangeValidator( getValidatorUri( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_DATE ), 0L, Long.MAX_VALUE ));
        resource.setComment( "Number of milliseconds since epoch (January 1, 1970 (UTC)" );
        addConfigurableResource( resource );
    }
    
    /**
     * Supplies the validator that limits which specification type values the type resource
     * accepts.
     */
    protected abstract AbstractRdfDefinedValidator getSpecificationTypeValidator( NmxField resourceUri );
    
    abstract public StoreSpecification getStoreSpecification();
    
    public NmxField getSpecificationType()
    {
        return getConfigService().getValueByName( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_TYPE );
    }

    public NmxField getSpecification()
    {
        return getConfigService().getValueByName( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_EXPRESSION );
    }
    
    /**
     * The expression is stored as a literal field, the type as given, and the date as epoch
     * milliseconds from spec.getDate(); a null spec or a null date ends in a NullPointerException.
     */
    public void setValues( StoreSpecification spec ) throws ProposeException, AcceptException
    {
        getConfigService().setValueByName( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_EXPRESSION, NmxFieldFactory.loadLiteral( spec.getExpression() ) );
        getConfigService().setValueByName( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_TYPE, spec.getType() );
        getConfigService().setValueByName( PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_DATE, NmxNumber.get( spec.getDate().getTime() ) );
    }    
}
