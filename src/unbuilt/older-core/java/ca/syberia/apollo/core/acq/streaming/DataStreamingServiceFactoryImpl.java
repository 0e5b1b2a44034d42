/*
 * Creates a streaming service for an entry and supports only the Np streaming type.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.streaming.np.NpStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.np.NpStreamingResourceHelper;
import ca.syberia.apollo.core.acq.streaming.np.NpStreamingResourceHelperImpl;
import ca.syberia.apollo.core.acq.streaming.np.NpStreamingService;
import ca.syberia.cfg.TemplatedEntry;

public class DataStreamingServiceFactoryImpl implements DataStreamingServiceFactory
{
    
    private final NpStreamingFactory m_npFactory;

    public DataStreamingServiceFactoryImpl( NpStreamingFactory npFactory )
    {
        m_npFactory = npFactory;
    }

    /**
     * The entry's type must be the very object NpStreamingResourceHelper.TYPE_STREAMING, since it
     * is compared with ==. In that case an Np service is built around a resource helper for the
     * entry; any other type throws IllegalArgumentException.
     */
    public DataStreamingService create( TemplatedEntry entry )
    {
        if ( entry.getType() == NpStreamingResourceHelper.TYPE_STREAMING )
        {
            return new NpStreamingService( new NpStreamingResourceHelperImpl( entry ), m_npFactory );
        }
        else
        {
            throw new IllegalArgumentException( "Unknown streaming type: " + entry );
        }
    }

}
