/*
 * Index updater that works packet by packet. Every time its parameters change, it wraps the
 * original supplier in a new caching forwarder. With a static network, that is
 * StaticNetworkPositionAndAvailabilitySupplierForwarder, which gets the configured time range.
 * Otherwise it is OmittedGapPositionAndAvailabilitySupplierForwarder, which gets the tolerance and
 * the time resolution. The position-time-ranges source it creates reads through that same
 * forwarder, so both share one cache.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bypacket;

import ca.syberia.apollo.workstation.binder.channelindex.AbstractBinderChannelIndexUpdater;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterParameters;
import ca.syberia.apollo.workstation.binder.channelindex.PositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.PositionTimeRangesSupplier;
import ca.syberia.binder.api.Binder;

import net.jcip.annotations.GuardedBy;

public class ByPacketBinderChannelIndexUpdater extends AbstractBinderChannelIndexUpdater
{
    private final PositionAndAvailabilitySupplier m_originalSupplier;
    /**
     * Replaced by initPositionAndAvailabilitySupplier on every parameter change and read under
     * getParametersLock() by getForwardingPositionAndAvailabilitySupplier.
     */
    @GuardedBy( "getParametersLock" )
    volatile CachingPositionAndAvailabilitySupplier m_forwardingSupplier; 
    
    public static ByPacketBinderChannelIndexUpdater create( Binder binder, PositionAndAvailabilitySupplier source, 
            BinderChannelIndexUpdaterParameters parameters )
    {
        ByPacketBinderChannelIndexUpdater updater = new ByPacketBinderChannelIndexUpdater( binder, source );
        // The parameters are applied straight after construction, so callers of create get an
        // updater that already has parameters.
        updater.setParameters( parameters );
        return updater;
    }
    
    public static ByPacketBinderChannelIndexUpdater create( Binder binder, PositionAndAvailabilitySupplier source )
    {
        return create( binder, source, BinderChannelIndexUpdaterParameters.defaultBuilder().build() );
    }
    
    private ByPacketBinderChannelIndexUpdater( Binder binder, PositionAndAvailabilitySupplier source )
    {
        super( binder );
        m_originalSupplier = source;
    }
    
    protected final CachingPositionAndAvailabilitySupplier getForwardingPositionAndAvailabilitySupplier()
    {
        synchronized ( getParametersLock() )
        {
            return m_forwardingSupplier;
        }
    }

    @Override
    protected PositionAndAvailabilitySupplier initPositionAndAvailabilitySupplier( BinderChannelIndexUpdaterParameters parameters )
    {
        // The outgoing forwarder is cleared before it is replaced, which drops its cached
        // positions and, through it, any cache in the original supplier. Nothing is cleared on the
        // first call, while the field is still null.
        if ( m_forwardingSupplier != null )
        {
            m_forwardingSupplier.clear();
        }
        if ( parameters.isNetworkStatic() )
        {
            m_forwardingSupplier = new StaticNetworkPositionAndAvailabilitySupplierForwarder( m_originalSupplier, parameters.getTimeRangeNanos() );
        }
        else
        {
        	m_forwardingSupplier = new OmittedGapPositionAndAvailabilitySupplierForwarder( m_originalSupplier, parameters.getToleranceMetres(), parameters.getTimeResolutionNanos() );
        }
        return m_forwardingSupplier;
    }

    @Override
    protected PositionTimeRangesSupplier createPositionTimeRangesSupplier() throws BinderChannelIndexUpdaterException
    {
        // Passes the current forwarder, so the new source sees this updater's cache and whichever
        // variant was last chosen.
        return new ByPacketPositionTimeRangesSource( getParameters(), m_forwardingSupplier );
    }
}
