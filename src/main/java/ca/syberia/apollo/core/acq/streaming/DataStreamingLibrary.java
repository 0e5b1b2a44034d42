package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.ResourceChangeObservable;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.TemplateOwnerObserver;

import java.util.Collection;

/**
 * DataStreamingManager scans these libraries for entries and passes itself to addObserver to hear
 * of added and deleted entries.
 */
public interface DataStreamingLibrary extends
		ResourceOwner,
		ResourceChangeObservable
{
	public Collection getStreamingDataUris();

	public Collection getEnableStreamingUris();

	/**
	 * Gets a collection of the entries associated with this
	 * resource library.
	 *
	 * @return A collection of entries, or an empty, non-<code>null</code>
	 * collection if there are no entries associated with the resource library.
	 */
	public Collection getEntries();

	void addObserver(TemplateOwnerObserver observer);
}
