/*
 * Builds the streaming service that serves one templated entry.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.TemplatedEntry;

public interface DataStreamingServiceFactory
{
    
    public DataStreamingService create( TemplatedEntry entry );

}
