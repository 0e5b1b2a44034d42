/*
 * A concrete resource group for file-type store specifications. create constructs the group and
 * initialises it. getStoreSpecification rebuilds a FileStoreSpecification from the configured
 * expression when the configured type is the file type, and returns null otherwise. The type
 * validator allows only the file type and is exposed as a static method so
 * FileStoreRegistryTemplateCreator can share it.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.AbstractResource;
import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class FileStoreSpecificationResourceGroup extends AbstractStoreSpecificationResourceGroup
{
    public static FileStoreSpecificationResourceGroup create( NmxField uri, NmxField type, int typeIndex, Label label,
            ResourceOwnerFactoryApollo factory  )
    {
        FileStoreSpecificationResourceGroup group = new FileStoreSpecificationResourceGroup( uri, type, typeIndex, label );
        group.init( true, factory );
        return group;
    }
    
    protected FileStoreSpecificationResourceGroup( NmxField uri, NmxField type, int typeIndex, Label label )
    {
        super( uri, type, typeIndex, label );
    }

    @Override
    public StoreSpecification getStoreSpecification()
    {
        if( getSpecificationType().equals( FileStoreSpecification.TYPE ) )
        {
            // A new specification is built on each call and dated now by the one-argument
            // constructor, not from the stored date resource.
            return new FileStoreSpecification( getSpecification().getString() );
        }
        else
            return null;
    }
    
    protected static AbstractRdfDefinedValidator getLocalSpecificationTypeValidator( NmxField resourceUri )
    {
        // The validator URI is derived from the resource URI, so each resource gets its own list
        // holding only the file-type value.
        ValidValuesList validator = new ValidValuesList( AbstractResource.getValidatorUri( resourceUri ) );
        validator.addValue( PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_FILE );
        return validator;
    }


    @Override
    protected AbstractRdfDefinedValidator getSpecificationTypeValidator( NmxField uri )
    {
        return getLocalSpecificationTypeValidator( uri );
    }
    
    
}
