/*
 * Builds the template for one store registry entry by declaring four configurable resources: a
 * name, the specification expression, its type and a date. Their resource types are the ones
 * AbstractStoreRegistryLibrary writes and reads back, so a change here must be mirrored there.
 * Subclasses supply the validator for the type resource, while the expression and date validators
 * are fixed here.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.TemplateCreator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;

import java.util.Date;

public abstract class AbstractStoreRegistryTemplateCreator extends TemplateCreator
{
	private static final NmxField URI_STORE_REGISTRY_TABLE_ENTRY_SPECIFICATION = PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_SPECIFICATION;
	private static final NmxField URI_STORE_REGISTRY_TABLE_ENTRY_SPECIFICATION_TYPE = PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_SPECIFICATION_TYPE;
	private static final NmxField URI_STORE_REGISTRY_TABLE_ENTRY_DATE = PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_DATE;

	protected AbstractStoreRegistryTemplateCreator(NmxField uri)
	{
		super( uri, 
				StoreRegistryLibrary.TYPE_STORE_SPECIFICATION, 
				-1,
				new Label( URI_STORE_REGISTRY_TABLE_ENTRY_SPECIFICATION, true ) );
	}
	
	protected void addResources()
	{
        // The name's default is an indexed token built on the string Store; the boolean argument
        // is true for the name, expression and date resources and false only for the type
        // resource.
        ConfigResource name =
        	new ConfigResource(PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_NAME, 
        			ConfigSchema.TYPE_NAME,
        			new IndexedToken( new NmxString( "Store"), 0, 1 ), 
        			true,
        			new Label( "Specification Name" ) );
        
        name.setComment("A user defined, unique name");

        addConfigurableResource(name);
        
        ConfigResource storeSpecification = new ConfigResource(
        		URI_STORE_REGISTRY_TABLE_ENTRY_SPECIFICATION,
        		StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_EXPRESSION,
                MyInstrumentId.get(), 
                true,
                new Label(new NmxString( "Store Specification" )));
        
        storeSpecification.setComment("A Directory, File of a local Store or a IP Address for a remote Store");
        
        // The expression must be a non-empty string; its default is the value MyInstrumentId.get()
        // returns when resources are added.
        storeSpecification.setValidator( getSpecificationValidator( URI_STORE_REGISTRY_TABLE_ENTRY_SPECIFICATION ) );
        
        addConfigurableResource(storeSpecification);
        
        ConfigResource storeSpecificationType = new ConfigResource(
        		URI_STORE_REGISTRY_TABLE_ENTRY_SPECIFICATION_TYPE,
        		StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_TYPE,
                FileStoreSpecification.TYPE, 
                false,
                new Label(new NmxString( "Store Specification Type" )));
        
        storeSpecificationType.setComment("Either Local, Remote, or Discovery");
        
        // The allowed type values come from the subclass validator; the default is
        // FileStoreSpecification.TYPE.
        storeSpecificationType.setValidator( getSpecificationTypeValidator( URI_STORE_REGISTRY_TABLE_ENTRY_SPECIFICATION_TYPE ) );
        
        addConfigurableResource(storeSpecificationType);
        
        // The default date is taken once, when addResources runs, as milliseconds since the epoch;
        // addStoreSpecification in the library overwrites it with the specification's own date.
        ConfigResource storeSpecificationDate = new ConfigResource(
        		URI_STORE_REGISTRY_TABLE_ENTRY_DATE,
        		StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_DATE,
                new NmxNumber( (new Date()).getTime() ), 
                true,
                new Label(new NmxString( "Store Specification Date" )));
        
        // Negative values fall outside the 0 to Long.MAX_VALUE range given to the validator.
        storeSpecificationDate.setValidator( new RangeValidator(
    			getValidatorUri( URI_STORE_REGISTRY_TABLE_ENTRY_DATE ), 0L, Long.MAX_VALUE ) );
    	
        storeSpecificationDate.setComment("Number of milliseconds since epoch " +
        "(January 1, 1970 (UTC)");
        
        addConfigurableResource(storeSpecificationDate);
	}
	
	/**
	 * Static and protected, so subclasses can reuse the same non-empty string check for other
	 * resource URIs.
	 */
	protected static Validator getSpecificationValidator( NmxField resourceUri )
	{
    	return StringValidator.createNonZeroLengthStringValidator(resourceUri);
	}

	/**
	 * Each subclass decides which type values are valid for the given resource URI.
	 */
	protected abstract Validator getSpecificationTypeValidator(NmxField resourceUri);
}
