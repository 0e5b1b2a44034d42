/*
 * Keeps the store registry as a configuration resource library in which each templated entry holds
 * one store specification as resources for its expression, its type and a date in milliseconds.
 * addStoreSpecification writes those resources plus a name, and getStoreSpecification reads them
 * back and rebuilds the specification through the factory from getStoreSpecificationFactory;
 * removal and touching scan the entries this way and match with equals. The active retrieval store
 * lives in a separate resource group that a subclass builds in addOtherResources; until that call
 * the group field is null, so both active-store methods depend on it having run.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.store.StoreResourceOwner;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceLibrary;
import ca.syberia.cfg.TemplateOwner;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;
import ca.syberia.web.security.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public abstract class AbstractStoreRegistryLibrary extends ResourceLibrary 
	implements StoreResourceOwner, StoreRegistryLibrary
{
	private static final NmxField LABEL = new NmxString(
			"Store Registry");
	
	private static final NmxField ACTIVE_STORE_LABEL = new NmxString(
			"Active Retrieval Store");
	
	private AbstractStoreSpecificationResourceGroup m_activeRetrievalStoreGroup;
	
	protected AbstractStoreRegistryLibrary()
	{
		super( StoreRegistryLibrary.STOREREGISTRY_URI, 
				StoreRegistryLibrary.TYPE_STORE_REGISTRY,
				-1, 
				new Label(LABEL) );
	}
	
	protected abstract AbstractStoreSpecificationResourceGroup createActiveRetrievalGroup( Label label );
	
	protected void addOtherResources()
	{
		m_activeRetrievalStoreGroup = createActiveRetrievalGroup( new Label( ACTIVE_STORE_LABEL ) );
		
		addResourceGroup( m_activeRetrievalStoreGroup );
	}

	public void addStoreSpecification(StoreSpecification storeSpecification)
	{
		// The entry is created before the try, so if loading the expression or setting a value
		// throws, the warning is logged and the entry stays in the library holding only the values
		// set so far.
		TemplatedEntry entry = addTemplatedEntry( null );
		
		try
		{
			NmxField specification = NmxFieldFactory.load(storeSpecification.getExpression());
			// The loaded expression is stored both as the entry's name and as its expression; the
			// date is kept as milliseconds since the epoch so getStoreSpecification can rebuild a
			// Date from it.
			entry.setValue( entry.getType(), ConfigSchema.TYPE_NAME, specification );
			entry.setValue( entry.getType(), StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_EXPRESSION, specification );
			entry.setValue( entry.getType(), StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_TYPE, storeSpecification.getType() );
			entry.setValue( entry.getType(), StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_DATE, 
					new NmxNumber( storeSpecification.getDate().getTime() ) );
		}
		catch(Exception e)
		{
			Log.warning( this, 22, "Could not add store specification", e );
		}
	}

	public void removeStoreSpecification(StoreSpecification storeSpecification)
	{
		for( Iterator it = getEntries().iterator(); it.hasNext(); )
		{
			TemplatedEntry entry = (TemplatedEntry)it.next();
			StoreSpecification possible = getStoreSpecification(entry);

			if( possible != null && storeSpecification.equals(possible) )
			{
				// Only the first entry equal to the argument is deleted, so each duplicate needs
				// its own call; with no match nothing changes.
				deleteTemplatedEntry( entry.getUri() );
				break;
			}
		}
	}

	public void touchStoreSpecification(StoreSpecification storeSpecification)
	{
		try
		{
			for( Iterator it = getEntries().iterator(); it.hasNext(); )
			{
				TemplatedEntry entry = (TemplatedEntry)it.next();
				StoreSpecification possible = getStoreSpecification(entry);
	
				if( possible != null && storeSpecification.equals(possible) )
				{
					// Resets the first matching entry's date to the current time in milliseconds;
					// failures are logged as warnings, not thrown.
					entry.setValue( entry.getType(), StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_DATE, new NmxNumber(new Date().getTime()) );
					break;
				}
			}
		}
		catch(Exception e)
		{
			Log.warning( this, 23, "Could not touch store specification", e );
		}
	}

	public Collection getStoreSpecifications()
	{
		Collection entries = getEntries();
		Collection result = new ArrayList( entries.size() );
		
		for( Iterator it = entries.iterator(); it.hasNext(); )
		{
			TemplatedEntry entry = (TemplatedEntry)it.next();
			StoreSpecification storeSpec = getStoreSpecification(entry);
			
			// Entries with no type resource yield null and are left out, so the result can be
			// shorter than the entry count.
			if( storeSpec != null ) result.add(storeSpec);
		}
		
		return result;
	}

	private StoreSpecification getStoreSpecification(TemplatedEntry entry)
	{
		NmxField specType = null;
		String spec = null;
		// Defaults apply when a resource is absent: the date falls back to now and the expression
		// stays null, while the type alone decides whether anything is loaded. If a resource type
		// repeats, the last one read wins.
		Date specDate = new Date();
		
		for( Iterator it = entry.getResources().iterator(); it.hasNext(); )
		{
			ConfigResource resource = (ConfigResource)it.next();
			
			if( resource.getType().equals( StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_EXPRESSION ) )
				spec = resource.getValue().getString();
			else if( resource.getType().equals( StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_TYPE ) )
				specType = resource.getValue();
			else if( resource.getType().equals( StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_DATE ) )
				specDate = new Date(((NmxNumber) resource.getValue()).longValue());
		}
		
		if(specType != null) return loadStoreSpecification(specType, spec, specDate);
		
		return null;
	}

	public void setActiveRetrievalStore(StoreSpecification storeSpec)
	{
		try
		{
			// A ValidationException from the group is logged and not rethrown.
			m_activeRetrievalStoreGroup.setValues(storeSpec);
		}
		catch(ValidationException e)
		{
			Log.warning( this, 2, 
				"Could not set store " + storeSpec + " as default", e );
		}
	}
	
	public StoreSpecification getActiveRetrievalStore()
	{
		// Rebuilt on each call from the group's current type, expression and millisecond date,
		// through the same factory as the registry entries.
		NmxField specificationType = m_activeRetrievalStoreGroup.getSpecificationType();
		String spec = m_activeRetrievalStoreGroup.getSpecification().getString();
		Date specificationDate = new Date( m_activeRetrievalStoreGroup.getSpecificationDate().longValue() );
		
		return loadStoreSpecification(specificationType, spec, specificationDate);
	}
	
	private StoreSpecification loadStoreSpecification( NmxField specificationType, String expression,
			Date date )
	{
		StoreSpecificationFactory specificationFactory = getStoreSpecificationFactory();
		
		return specificationFactory.load(specificationType, expression, date);
	}

	protected StoreSpecificationFactory getStoreSpecificationFactory()
	{
		return StoreRegistryFinder.get().getSpecificationFactory();
	}

	protected abstract TemplateOwner createTemplateOwner();

	public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField defaultParentView)
	{
		super.addViewRdf(rdf, viewGuru, defaultParentView);
		
		// After the superclass view data, the configure-settings permission is attached to this
		// library's view URI.
		rdf.addPermission(getViewUri(), NmxFieldFactory.load(Permission.CONFIGURE_NMX_SETTINGS
				.getUri()));
	}
}
