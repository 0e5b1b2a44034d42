package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.SchemaFinder;

import java.util.Iterator;
import java.util.List;

/**
 * A SchemaDefinedResourceOwner represents a ResourceOwner
 * whose configurable parts are subclasses of Part in the schema.
 *
 */
public class SchemaDefinedResourceOwner extends ResourceOwnerLocal
{
	public SchemaDefinedResourceOwner(NmxField uri, Label label)
	{
		// Type and index are read from the schema for this URI. init(true) then derives the view
		// URI from the URI and loads the resources.
		super(uri, SchemaFinder.get().getRdf().getType(uri), SchemaFinder.get().getRdf().getIndex(uri), label);
		init(true);
	}


	protected void addMyFreshRdf(ResourceInfo rdf)
	{
		// super is not called, so no type or label triples are emitted for this owner, only the
		// non-modifiable flag.
		rdf.setModifiable(getUri(), false);
	}

	protected void addResources()
	{
		try
		{
			final MetaBundle schema = SchemaFinder.get().getRdf();
			final ResourceInfo rdf = new ResourceInfo(schema);
			final List parts = schema.getParts(getUri());
			Iterator it = parts.iterator();
			while (it.hasNext())
			{
				final NmxField part = (NmxField)it.next();
				final List subparts = schema.getParts(part);
				// A part with no subparts becomes a read-only ConfigResource. A part with subparts
				// becomes a nested owner built the same way, one level per schema level.
				if (subparts.size() < 1)
				{
					final ConfigResource resource = ResourceFactory.loadConfigResource(part, rdf, part);
					resource.setModifiable(false);
					addConfigurableResource(resource);
				}
				else
				{
					final Label label = rdf.getLabel(part);
					final ResourceOwner owner = new SchemaDefinedResourceOwner(part, label);
					addResourceGroup(owner);
				}
			}
		}
		catch (SchemaException e)
		{
			// On a schema error the owner cannot be built completely, so the error is passed on.
			throw new IllegalStateException("Schema lookup failed for " + getUri(), e);
		}
	}
}
