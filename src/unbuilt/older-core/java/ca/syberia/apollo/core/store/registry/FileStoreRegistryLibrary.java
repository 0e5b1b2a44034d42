/*
 * Provides the store registry library for file-based stores. It builds an initialised instance and
 * supplies, through overridden factory methods, the active-store resource group and a template
 * owner for the registry table. Each table entry is created by FileStoreRegistryTemplateCreator
 * and labelled as an indexed "Store Location".
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.TemplateOwner;
import ca.syberia.cfg.TemplateOwnerLocal;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;

public class FileStoreRegistryLibrary
	extends AbstractStoreRegistryLibrary
{
	/**
	 * Construction and init( true ) are paired here, so callers of this factory always receive an
	 * initialised library.
	 */
	public static FileStoreRegistryLibrary create()
	{
		FileStoreRegistryLibrary library = new FileStoreRegistryLibrary();
		library.init( true );
		return( library );
	}


	protected FileStoreRegistryLibrary()
	{
		// a subclass that instantiates directly should ensure that the init( true ) method is called
	}


	/**
	 * The active group sits at the active-store URI with the active-choice schema type and index
	 * -1.
	 */
	protected AbstractStoreSpecificationResourceGroup createActiveRetrievalGroup( Label label )
	{
		return( FileStoreSpecificationResourceGroup.create( StoreRegistryLibrary.ACTIVE_STORE_RESOURCE_URI,
															ConfigSchema.TYPE_ACTIVECHOICE,
															-1,
															label ));
	}

	@Override
	protected TemplateOwner createTemplateOwner()
	{
		return( new FileStoreRegistryTemplateOwner() );
	}


	/**
	 * As an inner class, each template owner is bound to its enclosing library. It initialises
	 * itself in its own constructor rather than relying on the caller.
	 */
	private class FileStoreRegistryTemplateOwner
		extends TemplateOwnerLocal
	{
		public FileStoreRegistryTemplateOwner()
		{
			super( StoreRegistryLibrary.STOREREGISTRY_RESOURCE_TABLE_URI,
				   new Label( "Store Registry Table" ),
				   StoreRegistryLibrary.TYPE_STORE_SPECIFICATION,
				   -1 );
			init( true );
		}

		@Override
		protected ResourceOwnerLocal createTemplateCreator()
		{
			return( FileStoreRegistryTemplateCreator.create( PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY ));
		}

		@Override
		protected Label getEntryLabel( int entryNumber )
		{
			// Each entry label is the "Store Location" text indexed by its entry number.
			return( new Label( NmxFieldFactory.makeIndexed( new NmxString("Store Location"),
															entryNumber ),
							   true ));
		}
	}
}
