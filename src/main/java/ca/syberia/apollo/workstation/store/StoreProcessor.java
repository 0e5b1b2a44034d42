/*
 * Runs work over every retrieval store that the store registry yields for a set of specifications.
 * Each store is closed afterwards, and expected failures are gathered into a list instead of being
 * thrown. processRetrievalStores wraps a caller's action in a closure, and processAtLeastOneStore
 * counts that closure's calls to add an error when no store was reached. On top of this,
 * collectors merge band ids or data sources across stores, and a key filter runs an action only on
 * stores holding all bands of a channel group, until the action asks to stop.
 */
package ca.syberia.apollo.workstation.store;

import ca.syberia.apollo.core.store.registry.RetrievalStoreClosure;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Log;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.workstation.functor.FunctionT1TResult;
import ca.syberia.workstation.functor.ProcedureT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreProcessor
{
    private StoreProcessor()
    {
    }

    public static final List<Exception> processRetrievalStores(Collection<StoreSpecification> specifications,
            final ProcedureT<RetrievalStore> action)
    {
        final List<Exception> exceptions = new ArrayList<Exception>();

        // Every store handed to the closure is closed in the finally block, whether the action
        // succeeded, threw, or was skipped because the store was null.
        processAtLeastOneStore(exceptions, new RetrievalStoreClosure()
        {

            @Override
            public void execute(RetrievalStore retrievalStore)
            {
                try
                {
                    if (retrievalStore == null)
                    {
                        Log.error(this, 6, "got null retrieval store");
                    }
                    else
                    {
                        action.run(retrievalStore);
                    }
                }
                catch (InterruptedException ie)
                {
                    // Restores the interrupt flag instead of recording the exception, so callers
                    // see the interrupt through the thread state and not in the returned list.
                    Thread.currentThread().interrupt();
                }
                catch (IOException ioe)
                {
                    // IO, store and too-many-gaps failures are recorded, and the closure returns
                    // normally instead of propagating them.
                    exceptions.add(ioe);
                }
                catch (StoreException se)
                {
                    exceptions.add(se);
                }
                catch (TooManyGapsInStoreException e)
                {
                    exceptions.add(e);
                }
                catch (Exception e)
                {
                    ExceptionsHelper.expectNoCheckedExceptions(e);
                }
                finally
                {
                    if (retrievalStore != null)
                    {
                        retrievalStore.close();
                    }
                }
            }
        }, specifications);
        return exceptions;
    }

    private static List<Exception> processAtLeastOneStore(List<Exception> exceptions,
            RetrievalStoreClosure closure, Collection<StoreSpecification> specifications)
    {
        StoreClosureCountingForwarder counter = new StoreClosureCountingForwarder(closure);

        StoreRegistryFinder.get().processRetrievalStores(specifications, counter);

        // The counter is incremented before the delegate runs, so a store whose action failed, or
        // a null store, still counts. Only a pass in which the closure never ran adds this error.
        if (counter.getCount() == 0)
        {
            exceptions.add(new IOException("could not connect to any stores"));
        }

        return exceptions;
    }

    public static Set<BandId> getBandsFromStore(RetrievalStore retrievalStore)
    {
        try
        {
            return retrievalStore.getBandIds();
        }
        catch (StoreException e)
        {
            Log.error(StoreProcessor.class, 1, "could not get bands from " + retrievalStore.getId());
            // Logs with the store id and rethrows, so inside processRetrievalStores the
            // StoreException still lands in the exception list.
            throw e;
        }

    }

    public static final Set<BandId> getAllBandsInStores(Collection<StoreSpecification> specifications)
            throws BinderChannelIndexUpdaterException
    {
        final BandCollector collector = new BandCollector();

        final List<Exception> exceptions = processRetrievalStores(specifications, collector);

        final Set<BandId> result = collector.getResults();
        // Failures are ignored as long as any store gave bands. If no store was reached, the list
        // holds only the could-not-connect IOException, the set is empty, and that IOException
        // becomes the cause. If one of two stores failed but the other gave bands, the bands are
        // returned and the failure is dropped.
        if (result.isEmpty() && exceptions.size() > 0)
        {
            throw new BinderChannelIndexUpdaterException(
                    "no bands found in any store and at least one exception thrown", getLast(exceptions));
        }
        return result;
    }

    public static final Set<InstrumentId> getAllDataSourcesInStores(Collection<StoreSpecification> specifications)
            throws BinderChannelIndexUpdaterException
    {
        final DataSourceCollector collector = new DataSourceCollector();

        final List<Exception> exceptions = processRetrievalStores(specifications, collector);

        final Set<InstrumentId> result = collector.getResults();
        if (result.isEmpty() && exceptions.size() > 0)
        {
            throw new BinderChannelIndexUpdaterException(
                    "no bands found in any store and at least one exception thrown", getLast(exceptions));
        }
        return result;
    }

    private static abstract class AbstractStoreCollector<T> implements ProcedureT<RetrievalStore>
    {
        /**
         * Shared across every store the collector visits, so ids found in several stores appear
         * once. getResults hands out this same live set.
         */
        private final Set<T> m_result = new HashSet<T>();

        AbstractStoreCollector()
        {

        }

        abstract Collection<T> get(RetrievalStore store);

        @Override
        public final void run(RetrievalStore retrievalStore) throws Exception, InterruptedException
        {
            m_result.addAll(get(retrievalStore));
        }

        final Set<T> getResults()
        {
            return m_result;
        }
    }

    static final class BandCollector extends AbstractStoreCollector<BandId>
    {
        protected Collection<BandId> get(RetrievalStore store)
        {
            return getBandsFromStore(store);
        }
    }

    static final class DataSourceCollector extends AbstractStoreCollector<InstrumentId>
    {
        Collection<InstrumentId> get(RetrievalStore store)
        {
            return store.getDataSources();
        }

    }

    public static boolean doesStoreContainKey(RetrievalStore retrievalStore, ChannelGroup key)
    {
        Collection<BandId> bandsFromStore = getBandsFromStore(retrievalStore);
        // A key with no bands never enters the loop, so such a key matches every store.
        for (BandId bandId : key.getBandIdsForData())
        {
            if (!bandsFromStore.contains(bandId))
            {
                return false;
            }
        }
        return true;
    }

    // runs the action on each store holding all bands of the key until the action returns false
    public static final List<Exception> processRetrievalStoresContainingKey(
            Collection<StoreSpecification> specifications, final ChannelGroup key,
            final FunctionT1TResult<RetrievalStore, Boolean> action)
    {
        final List<Exception> exceptions = processRetrievalStores(specifications, new ProcedureT<RetrievalStore>()
        {
            private boolean m_keepRunning = true;

            @Override
            public void run(RetrievalStore retrievalStore) throws Exception, InterruptedException
            {
                // Once the action's result fails EqualsHelper.isTrue, later stores are still
                // opened and closed by processRetrievalStores but skipped here. Stores lacking the
                // key's bands leave the flag unchanged.
                if (m_keepRunning)
                {
                    // doesStoreContainKey may throw the StoreException from getBandsFromStore,
                    // which the wrapper then records in the returned list.
                    if (doesStoreContainKey(retrievalStore, key))
                    {
                        Boolean keepRunningBoolean = action.evaluate(retrievalStore);
                        m_keepRunning = EqualsHelper.isTrue(keepRunningBoolean);
                    }
                }
            }
        });
        return exceptions;

    }


    public static <T> T getLast(List<T> list)
    {
        // Both callers in this class check size() > 0 first. On an empty list, list.get(-1) throws
        // IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }
}
