/*
 * Provides the store registry library for file-only stores. create builds an instance and
 * initialises it, and the base class obtains its template owner through createTemplateOwner. That
 * owner describes the store registry table. When asked for a template creator, it returns a
 * FileStoreRegistryTemplateCreator for table entries, whose type validator accepts only the file
 * specification type.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.templates.JavaDefinedTemplateOwner;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class FileStoreRegistryLibrary extends AbstractStoreRegistryLibrary
{
    public static FileStoreRegistryLibrary create( ResourceOwnerFactoryApollo factory )
    {
        FileStoreRegistryLibrary library = new FileStoreRegistryLibrary();
        // create pairs construction with init; the empty protected constructor does not call init
        // itself.
        library.init( true, factory );
        return library;
    }
    
    protected FileStoreRegistryLibrary()
    { 
    }
    
    @Override
    protected AbstractTemplateOwner<ResourceOwnerFactoryApollo> createTemplateOwner( ResourceOwnerFactoryApollo factory )
    {
        return new FileStoreRegistryTemplateOwner( factory );
    }    
    
    private class FileStoreRegistryTemplateOwner extends JavaDefinedTemplateOwner<ResourceOwnerFactoryApollo>
    {
        public FileStoreRegistryTemplateOwner( ResourceOwnerFactoryApollo factory )
        {
            super( StoreRegistryLibrary.STOREREGISTRY_RESOURCE_TABLE_URI, new Label( "Store Registry Table" ), PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION, -1 );
            init( true, factory );
        }

        @Override
        protected ResourceOwnerLocal<ResourceOwnerFactoryApollo> createTemplateCreator( ResourceOwnerFactoryApollo factory )       
        {
            // Every template creator produced here uses the table entry token as its URI and
            // receives the same factory as the owner.
            return FileStoreRegistryTemplateCreator.create( PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY, factory );
        }
    } 
}
