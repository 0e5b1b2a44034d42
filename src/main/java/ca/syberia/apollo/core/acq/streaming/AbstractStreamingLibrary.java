/*
 * Exposes a resource library's entries to the streaming code as two URI lists: the URI of every
 * entry, and, for each templated entry, the URI of its enable config resource. Construction is
 * passed straight to ResourceLibrary, and both lists are rebuilt from getEntries() on each call.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.Resource;
import ca.syberia.cfg.ResourceLibrary;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractStreamingLibrary extends ResourceLibrary implements DataStreamingLibrary
{
	/**
	 * Abstract implementation constructor.
	 *
	 * @param uri
	 *        The URI of the library.
	 * @param type
	 *        The RDF type of the library.
	 * @param label
	 *        A label that can be associated with the library.
	 */
	public AbstractStreamingLibrary(
		final NmxField uri,
		final NmxField type,
		final int multiplex,
		final Label label)
	{
		super(uri, type, multiplex, label);
	}

	/**
	 * Every entry is cast to Resource, so an entry of another type raises ClassCastException; the
	 * result keeps the entries' iteration order.
	 */
	public Collection getStreamingDataUris()
	{
		final Collection entries = this.getEntries();
		final Collection result = new ArrayList(entries.size());
		final Iterator it = entries.iterator();
		while (it.hasNext())
		{
			final Resource resource = (Resource)it.next();
			result.add(resource.getUri());
		}
		return result;
	}

	/**
	 * Entries that are not TemplatedEntry, or that have no enable resource, are skipped, so the
	 * result can be shorter than the entry count.
	 */
	public Collection getEnableStreamingUris()
	{
		final Collection result = new ArrayList(this.getEntries().size());
		final Collection resources = this.getEntries();
		final Iterator it = resources.iterator();
		while (it.hasNext())
		{
			final Object o = it.next();
			TemplatedEntry templatedEntry = null;
			if (o instanceof TemplatedEntry)
			{
				templatedEntry = (TemplatedEntry)o;
				final NmxField enableStreamingUri = this.getEnableStreamingValue(templatedEntry);
				if (enableStreamingUri != null)
				{
					result.add(enableStreamingUri);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the URI of the first config resource whose type is enable, or null when the entry
	 * has no config resources or none match.
	 */
	private NmxField getEnableStreamingValue(TemplatedEntry templatedEntry)
	{
		final Collection resources = templatedEntry.getConfigResources();
		if (resources != null)
		{
			final Iterator it = resources.iterator();
			while (it.hasNext())
			{
				final ConfigResource configResource = (ConfigResource)it.next();
				if (configResource.getType().equals(ConfigSchema.TYPE_ENABLE))
				{
					return configResource.getUri();
				}
			}
		}
		return null;
	}
}
