/*
 * Collects band positions from a RetrievalStore at a given time by running the inherited
 * addPositions as a function over the store, and returns its boolean result. Fast backward search
 * is always reported as available for local stores. For other stores, the answer comes from the
 * store itself, viewed as a ProxyStore.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bypacket;

import ca.syberia.apollo.workstation.store.proxy.ProxyStore;
import ca.syberia.field.BandId;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.handler.BandPositionCollector;
import ca.syberia.workstation.functor.FunctionT1TResult;

public class RetrievalStorePositionCollector extends BandPositionCollector< RetrievalStore >
    implements FunctionT1TResult< RetrievalStore, Boolean >
{
	public RetrievalStorePositionCollector( BandId bandId, long whenNanos )
	{
		super( bandId, whenNanos );
	}

	@Override
	public Boolean evaluate( RetrievalStore store ) throws Exception, InterruptedException
	{
		return addPositions( store );
	}

	@Override
	protected boolean isFastSeachBackwardsSupported( RetrievalStore store )
	{
        boolean hasFastSearchBackwards = true;
        if ( !store.isLocal() )
        {
            // A non-local store that is not a ProxyStore makes this cast throw ClassCastException.
            hasFastSearchBackwards = ((ProxyStore)store).isFastSeachBackwards();
        }
        return hasFastSearchBackwards;
	}
}
