/*
 * Contract for a library of streaming entries: it exposes the entries and their data and enable
 * URIs, and accepts observers that are told when entries are added or deleted.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.ResourceChangeObservable;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.TemplateOwnerObserver;

import java.util.Collection;

public interface DataStreamingLibrary extends ResourceOwner, ResourceChangeObservable
{
    Collection getStreamingDataUris();

    Collection getEnableStreamingUris();

    Collection getEntries();

    public void addObserver( TemplateOwnerObserver observer );
}
