/*
 * A resource library that lists two things for its streaming entries: the URI of every entry, and
 * the URI of each entry's enable setting. Both lists are built fresh from getEntries on each call,
 * so the returned list is a new ArrayList that later changes to the library do not alter.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.Resource;
import ca.syberia.cfg.ResourceLibrary;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.meta.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractStreamingLibrary extends ResourceLibrary implements DataStreamingLibrary
{
    public AbstractStreamingLibrary( NmxField uri, NmxField type, int minimumEntries, Label label)
    {
        super(uri, type, minimumEntries, label);
    }

    /**
     * Every entry must be a Resource or the cast throws ClassCastException; output order follows
     * getEntries.
     */
    public Collection getStreamingDataUris()
    {
        Collection entries = getEntries();
        Collection streamingData = new ArrayList(entries.size());
        for (Iterator iterator = entries.iterator(); iterator.hasNext();)
        {
            streamingData.add( ((Resource) iterator.next()).getUri());
        }
        return streamingData;
    }

    /**
     * Entries that are not TemplatedEntry, or that have no enable resource, are skipped, so this
     * list can be shorter than getStreamingDataUris.
     */
    public Collection getEnableStreamingUris()
    {
        Collection enableStreaming = new ArrayList(getEntries().size());
        Collection entries = getEntries();
        Iterator iterator = entries.iterator();
        while (iterator.hasNext())
        {
            Object object = iterator.next();
            TemplatedEntry tableEntry = null;
            if (object instanceof TemplatedEntry)
            {
                tableEntry = (TemplatedEntry)object;
                NmxField data = getEnableStreamingValue(tableEntry);
                if ( data != null )
                {
                    enableStreaming.add( data );
                }
            }
        }
        return enableStreaming;
    }

    /**
     * Returns the URI of the first config resource whose type equals ConfigSchema.TYPE_ENABLE, not
     * that resource's value. It returns null when the entry has no config resources or none of
     * them matches.
     */
    private NmxField getEnableStreamingValue(TemplatedEntry tableEntry)
    {
        Collection configResources = tableEntry.getConfigResources();
        if ( configResources != null )
        {
            for (Iterator iterator = configResources.iterator(); iterator.hasNext();)
            {
                ConfigResource cr = (ConfigResource) iterator.next();
                if ( cr.getType().equals( ConfigSchema.TYPE_ENABLE ) )
                {
                    return cr.getUri();
                }
            }
        }
        return null;
    }
}
