/*
 * Builds the template for each entry of the file store registry table, labelled "Store Location".
 * Its specification type is limited to the file type by delegating to the shared validator in
 * FileStoreSpecificationResourceGroup. Instances come from the package-private create, which
 * initialises them.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.rdf.schema.Label;

public class FileStoreRegistryTemplateCreator extends AbstractStoreRegistryTemplateCreator
{
    static FileStoreRegistryTemplateCreator create( NmxField uri, ResourceOwnerFactoryApollo factory )
    {
        FileStoreRegistryTemplateCreator owner = new FileStoreRegistryTemplateCreator( uri );
        owner.init( true, factory );
        return owner;
    }
    
    private FileStoreRegistryTemplateCreator( NmxField uri )
    {
        super( uri, new Label( NmxString.getLiteral( "Store Location" ), false ) );
    }

    @Override
    protected AbstractRdfDefinedValidator getSpecificationTypeValidator( NmxField resourceUri )
    {
        // Reusing the shared validator keeps table entries and resource groups accepting the same
        // type values.
        return FileStoreSpecificationResourceGroup.getLocalSpecificationTypeValidator( resourceUri );
    }    
}
