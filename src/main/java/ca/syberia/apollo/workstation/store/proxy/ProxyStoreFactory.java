/*
 * Builds proxy stores for a remote Store at an IP address and port, registers them, and runs their
 * background updates and verification. Creation probes the host over HTTP to choose a version-two
 * or version-three store. Each store gets a strategy factory that builds its strategy, wrapped in
 * a band-ID caching forwarder, and the host's concurrent HTTP connections are capped.
 * startUpdatesForStore walks the store's strategy chain and schedules each updating strategy on a
 * shared two-thread pool. It records the futures per store ID in m_updatesForStores, which
 * stopUpdates and OnUpdate use to cancel them. Metadata and available-times checks run on a
 * separate cached thread pool and send failures to the error report.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.apollo.core.meta.MetadataSourceWithMissingModel;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.workstation.application.HttpRetryConfigurationServiceFinder;
import ca.syberia.apollo.workstation.store.registry.LoggingRemoteStoreOpenerErrorReport;
import ca.syberia.apollo.workstation.store.registry.RemoteStoreOpenerErrorReport;
import ca.syberia.apollo.workstation.store.registry.StoreRegistryWorkstation;
import ca.syberia.field.BandId;
import ca.syberia.field.FieldException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadataImpl;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.source.SimpleMetadataSourceGetter;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.collections.MultiValueMap;
import ca.syberia.util.thread.DaemonThreadFactory;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;
import ca.syberia.web.client.SynchronousHttpClient;
import ca.syberia.workstation.util.cache.UpdatingMemoizer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RunnableScheduledFuture;

/**
 * Class responsible for creating proxy stores and validating them.
 */
public class ProxyStoreFactory
{
	/**
	 * Per-host HTTP connection limit that createCachingProxyStore applies to hosts not identified
	 * as Apollo servers; Apollo servers get CONCURRENT_APOLLO_SERVER_CONNECTIONS instead.
	 */
	private static final int CONCURRENT_APOLLO_CONNECTIONS = 3;

    private static final int CONCURRENT_APOLLO_SERVER_CONNECTIONS = 16;
	
	/**
	 * Thread count of the single scheduler that runs the periodic updates of every store created
	 * by this factory.
	 */
	private static final int NUMBER_OF_UPDATE_TASKS = 2;

    /**
     * Band-ID cache refresh periods: 120 s for other stores and 30 s when the host was identified
     * as an Apollo server, chosen in getCacheUpdatePeriodMillis.
     */
    static final long DEFAULT_CACHE_UPDATE_PERIOD_MILLIS = Time.secondsToMillis(120);
    static final long APOLLO_SERVER_CACHE_UPDATE_PERIOD_MILLIS = Time.secondsToMillis(30);

    private static final String PROXY_UPDATES = "proxyUpdates";

    /**
     * This is used to verify times and metadata asynchronously.
     */
    private static final String PROXY_VERIFIERS = "proxyVerifier";

    /**
     * Fixed once at class load as the 60 seconds (60,000,000,000 ns) before that moment; used only
     * as the query range of the probe in isAvailableTimesSupported.
     */
    private static final InclusiveExclusiveTimeRange DUMMY_TIME = new InclusiveExclusiveTimeRange((Time.nowNanos() - 60000000000L), Time.nowNanos());

    /**
     * Band used together with DUMMY_TIME for the probe request in isAvailableTimesSupported.
     */
    private static final BandId DUMMY_BANDID = BandId.get(NmxInstrumentId.get(11, 1234), PredefinedTokens.BAND_TIME_SERIES_1);
    
    private HttpClientFactory m_clientFactory;

    /**
     * Shared by all stores: startUpdatesForStore hands it to each updating strategy, and
     * stopUpdate removes cancelled tasks from it.
     */
    private final UpdatingMemoizer.CompatibleScheduledThreadPoolExecutor m_schedule = createSchedule();

    /**
     * Uses daemon threads, so a running verification does not keep the JVM alive; the pool starts
     * a new thread when none is idle.
     */
    private final Executor m_verifierExecutor = Executors.newCachedThreadPool(new DaemonThreadFactory(PROXY_VERIFIERS));

    /**
     * Scheduled update futures keyed by store ID; one store can hold several, since each updating
     * strategy in its chain may return more than one.
     */
    final MultiValueMap<String, RunnableScheduledFuture<?>> m_updatesForStores = new MultiValueMap<String, RunnableScheduledFuture<?>>();

    private final RemoteStoreOpenerErrorReport m_report;
	
	public ProxyStoreFactory(RemoteStoreOpenerErrorReport report)
	{
		m_report = report;
	}
	
	public ProxyStoreFactory()
	{
		this(new LoggingRemoteStoreOpenerErrorReport());
	}
	
	private static UpdatingMemoizer.CompatibleScheduledThreadPoolExecutor createSchedule()
	{
		return UpdatingMemoizer.createCompatibleScheduledThreadPoolExecutor(NUMBER_OF_UPDATE_TASKS, new DaemonThreadFactory(PROXY_UPDATES));
	}

    /**
     * Only version-two stores get this wrapper; the forwarder, not the inner store, is what
     * createProxyStore returns and registers.
     */
    private AbstractProxyStore createProxyStoreWithWorkarounds(AbstractProxyStore proxyStore)
    {
        return new GetFirstOrLastPacketInContiguousRangeWorkaroundForwarder(proxyStore);
    }

    /**
     * A 404 from the availability path means version two, which is never treated as an Apollo
     * server and is not probed further. Otherwise a version-three store is built, and a request to
     * /instrumentId decides whether the host is an Apollo server. That flag sets both the band-ID
     * cache period and the connection limit.
     */
    private ProxyStore createCachingProxyStore(String ipAddress, int port) throws IOException, StoreException
    {
        final boolean isApolloServer;
        AbstractProxyStore correctVersionProxyStore;
        if (isVersionTwo(ipAddress, port))
        {
            isApolloServer = false;
            final VersionTwoProxyStoreStrategyFactory strategyFactory = new VersionTwoProxyStoreStrategyFactory(isApolloServer);
            correctVersionProxyStore = new VersionTwoProxyStore(ipAddress, port, getHttpClientFactory(), strategyFactory);
            // init must run after the store exists because the strategy is built for that store;
            // until it runs, the factory's getStrategy returns null.
            strategyFactory.init((VersionTwoProxyStore) correctVersionProxyStore);
            correctVersionProxyStore = createProxyStoreWithWorkarounds(correctVersionProxyStore);
        }
        else
        {
            final VersionThreeProxyStoreHelper helper = new VersionThreeProxyStoreHelper(getHttpClientFactory());
            String ipAndPort = ipAddress + ':' + port;
            isApolloServer = isApolloServer(ipAddress, port);
            final VersionThreeProxyStoreStrategyFactory strategyFactory = new VersionThreeProxyStoreStrategyFactory(helper, isApolloServer, ipAndPort);
            correctVersionProxyStore = new VersionThreeProxyStore(ipAddress, port, helper, strategyFactory);
            strategyFactory.init((VersionThreeProxyStore) correctVersionProxyStore);
        }
        final int concurrentConnections = getConcurrentConnections(isApolloServer);
        // Sets the limit for this host and port on SynchronousHttpClient, e.g. 16 connections for
        // an Apollo server and 3 otherwise.
        SynchronousHttpClient.setNumberConcurrentConnectionsToHost(ipAddress, port, concurrentConnections);
        return correctVersionProxyStore;
    }

    private int getConcurrentConnections(final boolean isApolloServer) {
        return   isApolloServer ? CONCURRENT_APOLLO_SERVER_CONNECTIONS : CONCURRENT_APOLLO_CONNECTIONS;
    }

    /**
     * Makes a real request. Only a ProxyStoreException with HTTP status 400 (Bad Request) marks
     * the feature unsupported. Any other ProxyStoreException status still returns true. A
     * TooManyGapsInStoreException also returns true, because the store did answer the query.
     */
    static final boolean isAvailableTimesSupported(ProxyStoreStrategy<VersionThreeProxyStore> strategy)
    {
        try
        {
            strategy.getAvailableTimes(null, DUMMY_BANDID, DUMMY_TIME);
        }
        catch (ProxyStoreException e)
        {
            if (e.getStatusCode() == 400)
            {
                return false;
            }
        }
        catch (TooManyGapsInStoreException e)
        {
            Log.warning(ProxyStoreFactory.class, 5, "There are a lot of gaps, but the Store does support available times");
        }

        // if we made it this far, then we're OK
        return true;
    }

    /**
     * Creates a proxy store for the Store at the specified IP address and port number
     * and registers it with the store registry.
     */
    public ProxyStore createProxyStore(String ipAddress, int port) throws IOException, StoreException
    {
        // Registration follows creation, so an IOException or StoreException thrown while probing
        // leaves the registry unchanged.
        final ProxyStore cachedProxyStore = createCachingProxyStore(ipAddress, port);
        ((StoreRegistryWorkstation) StoreRegistryFinder.get()).addProxyStore(cachedProxyStore);
        return cachedProxyStore;
    }
    
    /**
     * Requires an AbstractProxyStore, since it is cast to one. Returns false as soon as an
     * updating strategy yields a null future; futures already recorded for the store stay
     * scheduled.
     */
    public boolean startUpdatesForStore(ProxyStore proxyStore)
    {
        final String storeId = proxyStore.getStoreId();
        final AbstractProxyStore proxyStoreWithDelegates = (AbstractProxyStore)proxyStore;
        @SuppressWarnings("rawtypes")
        ProxyStoreStrategy next = proxyStoreWithDelegates.getStrategy();

        // Cancels the futures from any earlier call first, so calling this again for the same
        // store does not schedule duplicate updates.
        stopUpdates(proxyStore.getStoreId());
				AsynchronousStoreVerifier verifier = new AsynchronousStoreVerifier(proxyStore);
        // Verification runs in the background: this method does not wait for it, and its outcome
        // does not affect the return value.
        m_verifierExecutor.execute(verifier);

        // Walks from the store's strategy inward through getDelegate; the walk ends at the first
        // strategy that is not a DelegatingProxyStoreStrategy, or at a null delegate.
        while (next != null)
        {
            if (next instanceof UpdatingProxyStoreStrategy)
            {
                final UpdatingProxyStoreStrategy<?> updatingStrategy = (UpdatingProxyStoreStrategy<?>) next;
                // OnUpdate holds the strategy only through a weak reference, so the scheduled
                // callback itself does not keep the strategy reachable.
                final Collection<RunnableScheduledFuture<?>> newUpdates = updatingStrategy.startUpdates(m_schedule, new OnUpdate(updatingStrategy, storeId));

                for (RunnableScheduledFuture<?> newUpdate : newUpdates)
                {
                    if ( newUpdate != null)
                    {
                        m_updatesForStores.put(storeId, newUpdate);
                        Log.debug(this, 5, "Starting updates for " + storeId  + '(' + Log.getSimpleName(updatingStrategy.getClass()) + ')');
                    }
                    else
                    {
                        Log.error(this, 3, "Could not start updates for Store " + storeId + " the scheduled future was null");
                        return false;
                    }
                }
            }
            if (next instanceof DelegatingProxyStoreStrategy)
            {
                next = ((DelegatingProxyStoreStrategy)next).getDelegate();
            }
            else
            {
                next = null;
            }
        }
        return true;
    }

    /**
     * Each recorded future goes through stopUpdate, which cancels it and drops it from both the
     * map and the scheduler; a store ID with no entry yields a null iterator and nothing happens.
     */
    private void stopUpdates(String storeId)
    {
        final Iterator<RunnableScheduledFuture<?>> updates = m_updatesForStores.getValues(storeId);
        if (updates != null)
        {
            while (updates.hasNext())
            {
                final RunnableScheduledFuture<?> update = updates.next();
                stopUpdate(storeId, update);
            }
        }
    }

    /**
     * cancel(true) may interrupt an update that is running. The result is true if the cancel
     * succeeded or if m_schedule.remove reports it removed the task.
     */
    boolean stopUpdate(String storeId, RunnableScheduledFuture<?> update)
    {
        m_updatesForStores.remove(storeId, update);
        boolean stopped = update.cancel(true);
        return m_schedule.remove(update) | stopped;
    }

    /**
     * Fetches each band's available times through an error-latching forwarder and reports all
     * failing bands in one call; a store with no bands passes. Any exception, including one from
     * getBandIds, is reported as such and returns false.
     */
    boolean verifyAvailableTimes(ProxyStore proxyStore)
    {
        Set<BandId> invalidTimesBandIds = new HashSet<>();
    	ErrorLatchingProxyStoreForwarder errorLatchProxyStore = new ErrorLatchingProxyStoreForwarder(proxyStore);
    	
    	try
        {
			final Collection<BandId> bandIds = proxyStore.getBandIds();
	        for (BandId band : bandIds)
	        {
	        	errorLatchProxyStore.getAvailableTimesClone(band);
	        	
	        	if (errorLatchProxyStore.errorDetected())
	        	{
	        		Log.error(this, 4, "could not get available times for band " + band + " from store " + proxyStore.getStoreId());
	        		invalidTimesBandIds.add(band);
	        	}
	        	// Cleared after every band, so an error latched on one band is not charged to the
	        	// next.
	        	errorLatchProxyStore.clearErrorState();
	        }
	        
	        if (invalidTimesBandIds.isEmpty())
	        {
	        	return true;
	        }
	        else
	        {
	        	m_report.reportInvalidTimes(proxyStore, invalidTimesBandIds);
	        	return false;
	        }
        }
        catch (Exception e)
        {
            m_report.reportExceptionValidatingTimes(proxyStore, e);
            return false;
        }
	}
    
	/**
	 * Builds global metadata on top of the error-latching forwarder, so every store call made
	 * while resolving an instrument's metadata is watched. Each data source is flagged for at most
	 * one reason, checked in the order empty, incomplete, store error. Exceptions are reported and
	 * return false, as in verifyAvailableTimes.
	 */
	boolean verifyMetadata(ProxyStore proxyStore)
	{
		Set<InstrumentId> dataSourcesWithInvalidMetadata = new HashSet<InstrumentId>();
    	ErrorLatchingProxyStoreForwarder errorLatchProxyStore = new ErrorLatchingProxyStoreForwarder(proxyStore);
    	
    	// ensure that store operations fail properly
    	GlobalMetadataImpl impl = new GlobalMetadataImpl(
    			new SimpleMetadataSourceGetter(
    					new MetadataSourceWithMissingModel(
    							new SimpleMetadataSourceGetter(errorLatchProxyStore))));
    	
    	// now, we can use the global metadata for testing
    	try
        {
			final Collection<InstrumentId> dataSources = proxyStore.getDataSources();
	        for (InstrumentId id : dataSources)
	        {
	        	final InstrumentMetadata instrumentMetadata = impl.getInstrumentMetadata(id);
	        	
	        	String message = "could not get metadata for " + id + " from store " + proxyStore.getStoreId();
	        	
	        	if (instrumentMetadata.isEmpty())
	        	{
	        		Log.warning(this, 5, message + ": instrument metadata is empty");
	        		dataSourcesWithInvalidMetadata.add(id);
	        	}
	        	else if (!instrumentMetadata.isComplete())
	        	{
	        		Log.error(this, 7, message + ": instrument metadata is not complete");
	        		dataSourcesWithInvalidMetadata.add(id);
	        	}
	        	else if (errorLatchProxyStore.errorDetected())
	        	{
	        		Log.error(this, 6, message + ": error detected during store operations");
	        		dataSourcesWithInvalidMetadata.add(id);
	        	}

	        	// Reset for each data source, so a latched error is tied to the instrument whose
	        	// lookup caused it.
	        	errorLatchProxyStore.clearErrorState();
	        }
	        
	        if (dataSourcesWithInvalidMetadata.isEmpty())
	        {
	        	return true;
	        }
	        else
	        {
	        	m_report.reportInvalidMetadata(proxyStore, dataSourcesWithInvalidMetadata);
	        	return false;
	        }
        }
        catch (Exception e)
        {
            m_report.reportExceptionValidatingMetadata(proxyStore, e);
            return false;
        }
	}
	
	/**
	 * Treats HTTP 404 on /retrieval/availability/ as version two; any other status, including
	 * success, means version three. An IOException from the request propagates up through
	 * createProxyStore.
	 */
	boolean isVersionTwo(String ipAddress, int port) throws IOException
    {
		final String url = createUrl(ipAddress + ':' + port, "/retrieval/availability/");
		final GenericHttpClient client = getHttpClient(url);
    	client.get();
    	if (client.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND)
    	{
    		return false;
    	}
    	
    	return true;
    }
	
	/**
	 * Returns true only for HTTP 200 with a body that parses to an instrument ID of model 18. Any
	 * other status, a null parse result or a FieldException gives false.
	 */
	boolean isApolloServer(String ipAddress, int port) throws IOException
	{
        final String url = createUrl(ipAddress + ':' + port, "/instrumentId");
        final GenericHttpClient client = getHttpClient(url);
        client.get();
        if (client.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            return false;
        }

        try
        {
	        final InstrumentId remoteInstrumentId = InstrumentIdFactory.load(client.getResponseBodyAsString());
	        return remoteInstrumentId != null && remoteInstrumentId.getModel() == 18;
        }
        catch (FieldException e)
        {
        	// if it is not a valid message, then it cannot be an Apollo Server
        	return false;
        }
	}
	
    protected String createUrl(String ipAddress, String url)
    {
        return "http://" + ipAddress + url;
    }
	
	void setHttpClientFactory(HttpClientFactory clientFactory)
	{
		m_clientFactory = clientFactory;
	}
	
	/**
	 * Created lazily on first use; calling setHttpClientFactory before that replaces the default.
	 */
	HttpClientFactory getHttpClientFactory()
	{
		if (m_clientFactory == null)
		{
			m_clientFactory = new HttpClientFactory(true);
		}
		return m_clientFactory;
	}
	
   protected GenericHttpClient getHttpClient (final String url) throws MalformedURLException, IOException
    {
        // Each probe uses the retry count and interval from the application's HTTP retry
        // configuration.
        return getHttpClient(url, HttpRetryConfigurationServiceFinder.get().getNumHttpRetries(), HttpRetryConfigurationServiceFinder.get().getHttpRetryIntervalMillis());
    }

	
   protected GenericHttpClient getHttpClient (final String url, int numRetries, int retryInterval) throws MalformedURLException, IOException
   {
       return getHttpClientFactory().getHttpClient(url, numRetries, retryInterval);
   }
	
	static final class VersionThreeProxyStoreStrategyFactory extends AbstractProxyStoreStrategyFactory<VersionThreeProxyStore>
	{
		private final VersionThreeProxyStoreHelper m_helper;
		private final String m_ipAndPort;
        private final boolean m_isApolloServer;

		VersionThreeProxyStoreStrategyFactory(VersionThreeProxyStoreHelper helper,
                                              final boolean isApolloServer, String ipAndPort)
		{
			m_helper = helper;
            m_isApolloServer = isApolloServer;
			m_ipAndPort = ipAndPort;
		}

		@Override
		ProxyStoreStrategy<VersionThreeProxyStore> createStrategy(VersionThreeProxyStore store)
		{
			ProxyStoreStrategy<VersionThreeProxyStore> strategy = new VersionThreeProxyStoreStrategy(m_helper, m_ipAndPort);
            // The probe is a live request made during init, so building a version-three store
            // contacts the remote once more after the version and Apollo-server probes.
            if (!isAvailableTimesSupported(strategy))
            {
                strategy = new AvailableTimesAndConstrainedRangesWorkaroundStrategy(m_helper, m_ipAndPort);
            }
            // The band-ID cache refreshes every 30 s for an Apollo server and every 120 s
            // otherwise.
            strategy = createCachingProxyStore(strategy, store, m_isApolloServer);
            return strategy;
		}		
	}
	
	static final class VersionTwoProxyStoreStrategyFactory extends AbstractProxyStoreStrategyFactory<VersionTwoProxyStore>
	{
        private final boolean m_isApolloServer;

        VersionTwoProxyStoreStrategyFactory(boolean isApolloServer)
        {
            m_isApolloServer = isApolloServer;
        }

		@Override
		ProxyStoreStrategy<VersionTwoProxyStore> createStrategy(VersionTwoProxyStore store)
		{
			// Version two has no probe and no workaround strategy; it only gets the band-ID cache,
			// with the period chosen by the constructor flag.
			ProxyStoreStrategy<VersionTwoProxyStore> strategy = new VersionTwoProxyStoreStrategy();
            strategy = createCachingProxyStore(strategy, store, m_isApolloServer);
            return strategy;
		}
	}
	
	/**
	 * Holds the strategy built by init; getStrategy returns null before init, and a second init
	 * replaces the strategy.
	 */
	static abstract class AbstractProxyStoreStrategyFactory<S extends AbstractProxyStore> implements ProxyStoreStrategyFactory<S>
	{
		private ProxyStoreStrategy<S> m_strategy;
		
		final void init(S store)
		{
			m_strategy = createStrategy(store);
		}

		public ProxyStoreStrategy<S> getStrategy()
		{
			return m_strategy;
		}
		
		abstract ProxyStoreStrategy<S> createStrategy(S store);

        ProxyStoreStrategy<S> createCachingProxyStore(ProxyStoreStrategy<S> strategy, S store, final boolean isApolloServer) {
            strategy = new CachedBandIdsProxyStoreStrategyForwarder<>(store, strategy, getCacheUpdatePeriodMillis(isApolloServer));
            return strategy;
        }

        final long getCacheUpdatePeriodMillis(final boolean isApolloServer)
        {
            return isApolloServer ? APOLLO_SERVER_CACHE_UPDATE_PERIOD_MILLIS : DEFAULT_CACHE_UPDATE_PERIOD_MILLIS;
        }
	}
	
	static interface ProxyStoreStrategyFactory<S extends AbstractProxyStore>
	{
		ProxyStoreStrategy<S> getStrategy();		
	}

    /**
     * Checks metadata every time, and checks available times only when the store says its
     * availability answers are not reliable. Results reach the report through the verify methods;
     * their return values are ignored.
     */
    class AsynchronousStoreVerifier implements Runnable
    {
        private final ProxyStore m_proxyStore;

        public AsynchronousStoreVerifier(ProxyStore proxyStore)
        {
            m_proxyStore = proxyStore;
        }

        @Override
        public void run()
        {
            verifyMetadata(m_proxyStore);
            if (!m_proxyStore.isReliableGetAvailabilities())
            {
                verifyAvailableTimes(m_proxyStore);
            }
        }
    }

    /**
     * Listener class that ensures that the StoreRegistry is notified when a ProxyStore is updated.
     * Instances of this class mustn't hold strong references to the Store; otherwise, the store
     * registry might hang onto the ProxyStore.
     */
    private class OnUpdate implements Runnable
    {
        private final WeakReference<UpdatingProxyStoreStrategy<?>> m_updatingStrategyReference;
        private final String m_storeId;

        public OnUpdate(UpdatingProxyStoreStrategy<?> updatingStrategy, String storeId)
        {
            m_updatingStrategyReference = new WeakReference<UpdatingProxyStoreStrategy<?>>(updatingStrategy);
            m_storeId = storeId;
        }

        @Override
        public void run()
        {
            // While the strategy is still reachable, each run just notifies observers of this
            // store ID. Once it has been collected, every recorded update for the store is
            // cancelled so the scheduled work stops.
            final UpdatingProxyStoreStrategy<?> cachedProxyStoreStrategy = m_updatingStrategyReference.get();
            if (cachedProxyStoreStrategy != null)
            {
                ((StoreRegistryWorkstation) StoreRegistryFinder.get()).notifyObserversForStore(m_storeId);
            }
            else
            {
                Log.error(ProxyStoreFactory.this, 1, "can't update observer: the ProxyStore was garbage colleted");
                final Iterator<RunnableScheduledFuture<?>> updates = m_updatesForStores.getValues(m_storeId);
                if (updates != null)
                {
                    while (updates.hasNext())
                    {
                        final RunnableScheduledFuture<?> update = updates.next();
                        if (!stopUpdate(m_storeId, update))
                        {
                            Log.error(ProxyStoreFactory.this, 2, "couldn't stop updates for store " + m_storeId + " after the proxy store was garbage collected");
                        }
                    }
                }
            }
        }
    }
}
