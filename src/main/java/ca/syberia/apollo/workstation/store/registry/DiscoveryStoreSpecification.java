package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.AbstractStoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreOpener;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;
import ca.syberia.apollo.discovery.DiscoveryObserver;
import ca.syberia.apollo.discovery.NetworkDiscovery;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.apollo.workstation.services.DiscoveryFactoryServiceFinder;
import ca.syberia.apollo.workstation.store.proxy.ProxyStore;
import ca.syberia.apollo.workstation.util.IpAddressAndPort;
import ca.syberia.apollo.workstation.util.Pair;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.Log;
import ca.syberia.util.collections.CopyOnAddList;
import ca.syberia.util.thread.ThreadFactoryImpl;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
* <code>DiscoveryStoreSpecification</code> listens for discovered instruments
* on a multicast discovery group and opens a store on each of them.
* 
* The specification creates a {@link NetworkStoreOpener} for each discovered device
* and periodically retries opening its store until it succeeds. Each time a store is
* opened, observers of the specification are notified.
* 
* @see DiscoveryFactoryServiceFinder
* @see NetworkDiscovery
**/
public class DiscoveryStoreSpecification extends AbstractStoreSpecification
implements DiscoveryProxyStoreObservable, ProxyStoreObserver {

	private static final String PARAMETER_DESCRIPTION = "multicast group:port pair of discovery group of instruments";
	private static final String DEFAULT_NAME_PREFIX = "Discovery: ";
	/**
	 * Period between attempts to open a discovered instrument's store. It is also the first delay
	 * when a removed store is reopened.
	 */
	private static final int CREATE_RETRY_PERIOD_MINUTES = 2;
	
	private static final String NETWORK_STORE_DISCOVERY = "netStoreDiscovery";
	/**
	 * Three core threads run every retry task of this specification. At most three open attempts
	 * run at once and the rest wait their turn.
	 */
	private static ScheduledThreadPoolExecutor createSchedule() {
		return 	(ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(
			3,
			new ThreadFactoryImpl(NETWORK_STORE_DISCOVERY)
		);
	}

	public static final NmxField TYPE = PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_DISCOVERY;

	private final String m_ipAddress;
	private final int m_port;

	private final NetworkStoreOpenerFactory m_openerFactory;

	private final Set<NetworkStoreOpener> m_discoveredNetworkStores = new CopyOnWriteArraySet<>();
	private final NetworkDiscovery m_discovery;
	private final List<WeakReference<DiscoveryProxyStoreObserver>> m_observers = new CopyOnAddList<WeakReference<DiscoveryProxyStoreObserver>>();

	/** Tasks in this schedule retry opening the stores of discovered instruments */
	private final ScheduledThreadPoolExecutor m_schedule = createSchedule();
	/**
	 * Mapping between instrument endpoints (IP address and port) and the scheduled retry task.
	 */
	private final Map<IpAddressAndPort, RunnableScheduledFuture<?>> m_createTasksForAddresses = new ConcurrentHashMap<>();

	/**
	 * Create a specification, the default date is now.
	 * @param expression host:port pair of multicast discovery group
	 * @param openerFactory a factory to open the stores.
	 */
	public DiscoveryStoreSpecification (
		final String expression, 
		final NetworkStoreOpenerFactory openerFactory
	) {
		this(expression, new Date(), openerFactory);
	}

	public DiscoveryStoreSpecification (
		final String expression, 
		final Date fromDate,
		final NetworkStoreOpenerFactory openerFactory
	) {
		this(expression, fromDate, new DefaultDiscoveryStoreSpecExpressionEvaluator(), openerFactory);
	}
	
	public DiscoveryStoreSpecification (
		final String expression, 
		final StoreSpecificationValidator expressionEvaluator,
		final NetworkStoreOpenerFactory openerFactory
	) {
		this(expression, new Date(), expressionEvaluator, openerFactory);
	}

	public DiscoveryStoreSpecification (
		final String expression, 
		final Date fromDate,
		final StoreSpecificationValidator expressionEvaluator,
		final NetworkStoreOpenerFactory openerFactory
	) {
		super(expression, fromDate, expressionEvaluator);
		Pair<String, Integer> tuple = DefaultDiscoveryStoreSpecExpressionEvaluator.parseExpression(expression);
		m_ipAddress = tuple.getFirst();
		m_port = tuple.getSecond().intValue();
		m_openerFactory = openerFactory;
		m_discovery = DiscoveryFactoryServiceFinder.get().createNetworkDiscovery(m_ipAddress, m_port);
		// The observer is registered before start(), so instruments reported as soon as discovery
		// begins reach this specification. It holds this specification weakly, so the running
		// discovery does not keep it from being collected and finalize can shut the discovery down.
		m_discovery.addObserver(new DiscoveryStoreSpecObserver(this));
		m_discovery.start();
	}
	
	public boolean isLocal() {
		return false;
	}
	
	/**
	 * Each discovery notification schedules an immediate open attempt. An earlier task for the
	 * same endpoint is replaced and cancelled in scheduleRetryingCreateTask.
	 */
	public synchronized void addDiscoveredApollo(NetworkInstrument instrument) {
		NetworkStoreOpener networkStoreOpener = createNetworkStoreOpener(instrument);
		scheduleRetryingCreateTask(networkStoreOpener, false);
	}

	/**
	 * The task repeats every period until the store opens, and a null store means try again next
	 * period. Exceptions are caught and logged because one escaping a scheduleAtFixedRate task
	 * suppresses every later run.
	 */
	private Runnable createRetryGetRetrievalStoreTask(
		final NetworkStoreOpener opener
	) {
		return new Runnable() {
			@Override public void run() {
				try {
					RetrievalStore store = opener.openRetrievalStore();
					if (store != null) {
						addStoreOpener(opener, (ProxyStore)store);
						// Once opened, the task cancels itself through the endpoint map. A false
						// result means no task was recorded for this endpoint, so the task keeps
						// running.
						boolean removed = stopUpdatesForIpAddress(opener.getEndPoint());
						if (!removed) Log.error(DiscoveryStoreSpecification.this, 8, "couldn't stop retry task for "+opener.getStoreId());
					}
				}
				catch (Exception x) {
					Log.error(DiscoveryStoreSpecification.this, 7, "couldn't open retrieval store for "+opener.getStoreId(), x);
				}
			}
		};
	}

	/**
	 * @return whether the opener has been added to our list of discovered netstores compatible with {@link Set#add(Object)}
	 */
	boolean addStoreOpener(
		final NetworkStoreOpener networkStoreOpener,
		final ProxyStore store
	) {
		// Observers hear DISCOVERED even when an equal opener was already in the set.
		notifyStoreDiscovered(store.getStoreId());
		((StoreRegistryWorkstation)StoreRegistryFinder.get()).addObserverForStore(networkStoreOpener.getStoreId(), this);
		// False when an equal opener was already present.
		return m_discoveredNetworkStores.add(networkStoreOpener);
	}
	
	/**
	 * Stops retrying first, then drops the opener. If several openers share the endpoint, only the
	 * last one found is removed.
	 */
	public synchronized void removeDiscoveredIpAddress(IpAddressAndPort address) {
		stopUpdatesForIpAddress(address);
		NetworkStoreOpener opener = null;
		for (NetworkStoreOpener candidate : m_discoveredNetworkStores) {
			if (candidate.getEndPoint().equals(address)) opener = candidate;
		}
		if (opener != null) {
			removeStoreOpener(opener);
		}
	}
	
	/**
	 * @return whether there was a task retrying connections to this address
	 */
	boolean stopUpdatesForIpAddress(IpAddressAndPort address) {
		// Only the task recorded in the map is stopped. A task replaced earlier was already
		// cancelled when it was replaced.
		RunnableScheduledFuture<?> retryCreateTask = m_createTasksForAddresses.get(address);
		boolean wahoo = false;
		if (retryCreateTask != null) {
			m_createTasksForAddresses.remove(address);
			wahoo = stopScheduledTask(retryCreateTask);
		}
		return wahoo;
	}

	private boolean stopScheduledTask(RunnableScheduledFuture<?> retryCreateTask) {
		boolean wahoo;
		// cancel(false) lets an attempt already running finish rather than interrupting it
		// mid-open.
		wahoo = retryCreateTask.cancel(false);
		/* remove from queue so the cancelled task isn't kept in the schedule */
		wahoo |= m_schedule.remove(retryCreateTask);
		// True if either the cancel or the removal from the queue succeeded.
		return wahoo;
	}

	/**
	 * Removes the opener of the store, clears it, and schedules a task to reopen the store.
	 * Does *not* close the store.
	 */
	public void removeStore(RetrievalStore store){
		// Matched by identity against each opener's current store. When nothing matches, only an
		// error is logged and no retry is scheduled.
		NetworkStoreOpener opener = null;
		if (store != null) {
			for (NetworkStoreOpener candidate : m_discoveredNetworkStores) {
				if ((candidate != null) && (store == candidate.getStoreOrNull())) {
					opener = candidate;
					break;
				}
			}
		}
		if (opener != null) {
			removeStoreOpener(opener);
			opener.clear();
			// With delayAttempt true the first reopen attempt comes after one full period (2
			// minutes), not immediately.
			scheduleRetryingCreateTask(opener, true);
		} else Log.error(this, 2, "could not find opener for removal given store "+((store != null) ? store.getStoreId() : "null"));
	}

	private void scheduleRetryingCreateTask(
		final NetworkStoreOpener networkStoreOpener,
		final boolean delayAttempt
	) {
		Runnable createTask = createRetryGetRetrievalStoreTask(networkStoreOpener);
		// With no delay the first attempt runs at once, then every 2 minutes until cancelled.
		RunnableScheduledFuture<?> createTaskFuture = (RunnableScheduledFuture<?>) m_schedule.scheduleAtFixedRate(
			createTask,
			//If starting on a retry, wait a couple minutes before trying to recreate connection
			delayAttempt ? CREATE_RETRY_PERIOD_MINUTES : 0,
			CREATE_RETRY_PERIOD_MINUTES,
			TimeUnit.MINUTES
		);
		// Keyed by endpoint, so at most one retry task is kept per endpoint.
		RunnableScheduledFuture<?> old = m_createTasksForAddresses.put(networkStoreOpener.getEndPoint(), createTaskFuture);
		if (old != null) stopScheduledTask(old);
	}

	private boolean removeStoreOpener(NetworkStoreOpener targetOpener) {
		// The store is read before removal so observers can be told its id.
		ProxyStore store = (ProxyStore) targetOpener.getStoreOrNull();
		boolean wahoo = m_discoveredNetworkStores.remove(targetOpener);
		// Deregistration and GONE only happen when the opener was actually in the set, so a second
		// removal sends no second GONE.
		if (wahoo) {
			((StoreRegistryWorkstation)StoreRegistryFinder.get()).removeObserverForStore(targetOpener.getStoreId(), this);
			if (store != null) notifyStoreGone(store.getStoreId());
			else Log.error(this, 4, "couldn't stop updates and notify observers that the store is gone for "+targetOpener.getStoreId()+" because store was null");
		}
		return wahoo;
	}
	
	/**
	 * @return the addresses of the discovered stores
	 */
	public Set<InetAddress> getDiscoveredIpAddresses() {
		// Unresolvable addresses are logged and left out, so the result can hold fewer entries
		// than there are openers.
		Set<InetAddress> inetAddresses = new HashSet<>();
		for (NetworkStoreOpener opener : m_discoveredNetworkStores) {
			try {
				InetAddress hostname = InetAddress.getByName(opener.getEndPoint().getIpAddress());
				inetAddresses.add(hostname);
			}
			catch (UnknownHostException x) {
				Log.error(this, 1, "could not create inetaddress from "+opener.getEndPoint().getIpAddress(), x);
			}
		}
		return inetAddresses;
	}

	@Override
	public void storeUpdated(String storeId) {
		notifyStoreUpdated(storeId);
	}

	private void notifyStoreUpdated(String storeId) {
		notifyObservers(StoreObserverNotifiers.UPDATED, storeId);
	}
	
	private void notifyStoreGone(String storeId) {
		notifyObservers(StoreObserverNotifiers.GONE, storeId);
	}
	
	private void notifyStoreDiscovered(String storeId) {
		notifyObservers(StoreObserverNotifiers.DISCOVERED, storeId);
	}

	private void notifyObservers(StoreObserverNotifiers notifier, String storeId) {
		// Observers are held weakly and entries whose referent was collected are dropped here. An
		// exception from one observer is logged and does not stop the others.
		for (WeakReference<DiscoveryProxyStoreObserver> wo : m_observers) {
			DiscoveryProxyStoreObserver observer = wo.get();
			if (observer != null) {
				try {
					notifier.notify(observer, storeId);
				}
				catch (Exception x) {
					Log.error(this, 3, "could not notify observers with "+notifier, x);
				}
			}
			else m_observers.remove(wo);
		}
	}

	private void addObserver(DiscoveryProxyStoreObserver observer) {
		m_observers.add(new WeakReference<DiscoveryProxyStoreObserver>((observer)));
	}
	
	/**
	 * Uses the stores the registry lists for this specification, so a late observer hears
	 * DISCOVERED for stores opened before it subscribed.
	 */
	private void backfillObserver(DiscoveryProxyStoreObserver observer) {
		for (RetrievalStore store : StoreRegistryFinder.get().getRetrievalStores(this)) {
			StoreObserverNotifiers.DISCOVERED.notify(observer, store.getStoreId());
		}
	}

	/**
	 * Observer added and backfilled
	 */
	@Override
	public void addAndBackfillObserver(DiscoveryProxyStoreObserver observer) {
		// Adding before backfilling means a store discovered during the backfill still reaches the
		// observer, possibly twice.
		addObserver(observer);
		backfillObserver(observer);
	}

	@Override
	public boolean removeObserver(DiscoveryProxyStoreObserver observer) {
		boolean wahoo = false;
		// Removes at most one entry, matched by equals. Cleared references met on the way are
		// dropped too.
		for (WeakReference<DiscoveryProxyStoreObserver> wo : m_observers) {
			DiscoveryProxyStoreObserver o2 = wo.get();
			if (o2 == null) m_observers.remove(wo);
			else {
				if (observer.equals(o2)) {
					m_observers.remove(wo);
					wahoo = true;
					break;
				}
			}
		}
		return wahoo;
	}
	

	@Override
	public NmxField getType() {
		return TYPE;
	}

	public String getDefaultName() {
		return DEFAULT_NAME_PREFIX + getExpression();
	}

	public String getParameterDescription() {
		return PARAMETER_DESCRIPTION;
	}

	public Collection<? extends StoreOpener> getStoreOpeners() {
		// Read-only view backed by the live set, so later additions show through.
		return Collections.unmodifiableSet(m_discoveredNetworkStores);
	}
	
	private NetworkStoreOpener createNetworkStoreOpener(NetworkInstrument instrument) {
		return m_openerFactory.createNetworkStoreOpener(IpAddressAndPort.get(instrument));
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			m_discovery.shutdown();
		}
		finally {
			super.finalize();
		}
	}

	/**
	 * Callbacks go through synchronized methods, so adding and removing the same instrument do not
	 * interleave. Once the specification is collected, the observer does nothing until finalize
	 * has shut the discovery down.
	 */
	static class DiscoveryStoreSpecObserver implements DiscoveryObserver {

		private final WeakReference<DiscoveryStoreSpecification> m_spec;

		DiscoveryStoreSpecObserver(DiscoveryStoreSpecification spec) {
			m_spec = new WeakReference<DiscoveryStoreSpecification>(spec);
		}

		@Override
		public void instrumentDiscovered(NetworkInstrument netInst) {
			DiscoveryStoreSpecification spec = m_spec.get();
			if (spec != null) spec.addDiscoveredApollo(netInst);
		}

		@Override
		public void instrumentGone(NetworkInstrument netInst) {
			DiscoveryStoreSpecification spec = m_spec.get();
			if (spec != null) spec.removeDiscoveredIpAddress(IpAddressAndPort.get(netInst));
		}

	}

	/**
	 * One constant per observer callback, so notifyObservers shares pruning and error handling for
	 * all three.
	 */
	private enum StoreObserverNotifiers {
		GONE {
			@Override
			void notify(DiscoveryProxyStoreObserver observer, String storeId) {
				observer.storeGone(storeId);
			}
		},
		UPDATED {
			@Override
			void notify(DiscoveryProxyStoreObserver observer, String storeId) {
				observer.storeUpdated(storeId);
			}
		},
		DISCOVERED {
			@Override
			void notify(DiscoveryProxyStoreObserver observer, String storeId) {
				observer.storeDiscovered(storeId);
			}
		};
		
		abstract void notify(DiscoveryProxyStoreObserver observer, String storeId);
	}
	
}
