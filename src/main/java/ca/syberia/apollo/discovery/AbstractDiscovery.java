package ca.syberia.apollo.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.util.Log;
import ca.syberia.util.NetworkHelper;
import ca.syberia.util.Time;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks discovered instruments keyed by InstrumentId and notifies observers registered for one
 * model number or for MODEL_ALL. Packets passed to processPacket only refresh instruments already
 * known.
 */
public abstract class AbstractDiscovery implements ObservableDiscovery, NpPacketObserver
{

    /**
     * Observer key for every model. Observers under this key get events for instruments of any
     * model.
     */
    protected static final int MODEL_ALL = -1;

    protected static final int MAX_SIZE_MESSAGE = 64;

    /** for notifying on discovery */
    private static final Notify NOTIFY_DISCOVERED = new NotifyDiscovered();

    /** for notifying on network instrument gone */
    private static final Notify NOTIFY_GONE = new NotifyGone();

    /**
     * A concurrent map lets lookups and snapshot arrays be taken while instruments are added or
     * removed without locking.
     */
    private final Map<InstrumentId, NetworkInstrument> m_instruments = new ConcurrentHashMap<InstrumentId, NetworkInstrument>();

    /**
     * Each observer collection is replaced, never changed in place. A notification loop that is
     * already iterating an old collection is therefore never disturbed by add or remove.
     */
    private final Map<Integer, Collection<DiscoveryObserver>> m_observers = new HashMap<Integer, Collection<DiscoveryObserver>>();

    private final InstrumentId m_myInstrumentId;

    public AbstractDiscovery(InstrumentId id)
    {
        m_myInstrumentId = id;
    }

    protected InstrumentId getMyInstrumentId()
    {
        return m_myInstrumentId;
    }

    /** initialize the discovery service */
    protected abstract void start();

    /** shutdown the discovery service */
    protected abstract void shutdown();

    protected InetAddress getLocalHost()
    {
        try {
            return NetworkHelper.getDefaultInterfaceAddress();
        } catch (UnknownHostException e) {
            Log.warning(this, 5, "Could not get localhost", e);
            return null;
        }
    }

    public String[] getInstrumentIpList()
    {
    	List<NetworkInstrument> list = new ArrayList<NetworkInstrument>();
    	for (NetworkInstrument instrument : getNetworkInstruments())
    	{
			list.add(instrument);
		}
    	String[] ipAddresses = new String[list.size()];
    	for (int i=0; i<ipAddresses.length; i++)
    	{
    		// Every stored instrument must be a NetworkInstrumentImpl, or this cast throws
    		// ClassCastException.
    		String ipAddress = ((NetworkInstrumentImpl) list.get(i)).getAddress().getHostAddress();
    		ipAddresses[i]=ipAddress;
    	}
    	return ipAddresses;
    }
    /** returns the number of instruments currently discovered */
    public int getNumInstruments()
    {
        return m_instruments.size();
    }

    /** returns an array of the discovered instruments */
    public NetworkInstrument[] getNetworkInstruments()
    {
        // Returns a snapshot array. Later adds and removals do not change an array already
        // returned.
        return m_instruments.values().toArray(new NetworkInstrument[m_instruments.size()]);
    }

    /** if the id exists return the associated NetworkInstrument, otherwise returns null */
    public NetworkInstrument getInstrument(NmxField id)
    {
        // Finds an instrument only when id equals one of the InstrumentId keys.
        return m_instruments.get(id);
    }

    public boolean isDiscovered(InstrumentId id)
    {
        return m_instruments.containsKey(id);
    }

    /** if the ipAddress exists return the associated NetworkInstrument, otherwise returns null */
    public NetworkInstrument getInstrument(String ipAddress)
    {
        for (NetworkInstrument instrument : getNetworkInstruments())
        {
            if (instrument.getAddress().getHostAddress().equals(ipAddress))
                return instrument;
        }
        return null;
    }

    /** call when an instrument has gone away */
    protected final void instrumentGone(NetworkInstrument instrument)
    {
        if (Log.isVerbose())
            Log.verbose(this, 9, "Instrument gone: " + instrument.toString());
        // The instrument is removed before observers are told, so an observer querying this
        // discovery no longer finds it.
        m_instruments.remove(instrument.getInstrumentId());
        notifyObservers(instrument, NOTIFY_GONE);
    }

    /** add addNetworkInstruments to the internal map for tracking */
    protected void addNetworkInstruments(List<NetworkInstrument> instruments)
    {
        for (NetworkInstrument networkInstrument : instruments)
        {
            addNetworkInstrument(networkInstrument);
        }
    }

    protected void notifyObserversOfNewInstrument(NetworkInstrument instrument)
    {
        notifyObservers(instrument, NOTIFY_DISCOVERED);
    }

    /**
     * adds the observer to the collection of observers for the model number.
     * @param observer the observer
     * @param model the model to observe, use MODEL_ALL to observe all models or use the model
     *      number found in the Device.MODEL_*
     */
    public synchronized void addObserver(DiscoveryObserver observer, int model)
    {
        // Only model numbers greater than the MODEL_NAMES length are rejected. Negative values,
        // including MODEL_ALL, are accepted.
        if (model > NmxInstrumentId.MODEL_NAMES.length) { throw new IllegalArgumentException("Model number " + model
                + " is unknown"); }
        Integer key = new Integer(model);
        Collection<DiscoveryObserver> observers = m_observers.get(key);
        // Copy, add, then put back, so a loop iterating the previous collection is unaffected.
        if (observers == null)
            observers = new ArrayList<DiscoveryObserver>();
        else
            observers = new ArrayList<DiscoveryObserver>(observers);
        observers.add(observer);
        m_observers.put(key, observers);
    }

    public void addObserver(DiscoveryObserver observer)
    {
        addObserver(observer, MODEL_ALL);
    }

    /**
     * the observer will no longer receive notification of events for instruments of any model number
     * @param observer
     * @return true if the provided observer was previously registered, otherwise false
     */
    public synchronized boolean removeObserver(DiscoveryObserver observer)
    {
        boolean removed = false;
        // Iterates a copy of the keys because the map is written inside the loop.
        for (Integer key : new HashSet<Integer>(m_observers.keySet()))
        {
            Collection<DiscoveryObserver> observers = m_observers.get(key);
            if (observers.contains(observer))
            {
                observers = new ArrayList<DiscoveryObserver>(observers);
                // Removes one occurrence per model key. An observer added twice under the same
                // model stays registered once.
                removed |= observers.remove(observer);
                m_observers.put(key, observers);
            }
        }
        return removed;
    }

	/**
	 * Adds the specified observer to the observers list, and automatically 
	 * notifies this new observer with a list of all known discovered instrument. 
	 * Note that when the removeObserver method is called for the specified 
	 * observer, the latter will be removed from the list of those who should
	 * receive notifications, but will not have gone through a backfill process.
	 * 
	 * @param o
	 */
    public void addAndBackfillObserver(DiscoveryObserver o)
	{
    	addAndBackfillObserver(o, MODEL_ALL);
	}
    /**
	 * Adds the specified observer to the observers list, and automatically 
	 * notifies this new observer with a list of all known discovered instrument. 
	 * Note that when the removeObserver method is called for the specified 
	 * observer, the latter will be removed from the list of those who should
	 * receive notifications, but will not have gone through a backfill process.
	 * 
	 * @param o
	 * @param model the model to observe, use MODEL_ALL to observe 
	 * all models or use the model number found in the Device.MODEL_*
	 */
    public void addAndBackfillObserver(DiscoveryObserver o, int model)
	{
    	// Registering before the backfill means an instrument added between the two steps may be
    	// reported twice, but is not missed.
    	addObserver(o, model);
    	backfillObserver(o, model);
	}
    /**
     * Used to update the provided DiscoveryObserver with a list of discovered 
     * instruments. The method will create notification messages for all instruments
     * currently discovered.
     * 
     * <h5>Notes</h5>
     * <ul>
     * <li>this method does not add the observer to the list of those that should be notified</li>
     * <li>the observer will not be notified of instruments that are discovered (or not) after this method is called.
     * Use {@link #addAndBackfillObserver(DiscoveryObserver)} if you want the observer to continue getting notified</li>
     * </ul>
     * 
     * @param observer the DiscoveryObserver that should receive the notification (will be notified on the same
     * thread that is calling this method)
     */
    public void backfillObserver(DiscoveryObserver observer)
    {
    	backfillObserver(observer, MODEL_ALL);
    }
    /**
     * Used to update the provided DiscoveryObserver with a list of discovered 
     * instruments. The method will create notification messages for all instruments
     * currently discovered.
     * 
     * <h5>Notes</h5>
     * <ul>
     * <li>this method does not add the observer to the list of those that should be notified</li>
     * <li>the observer will not be notified of instruments that are discovered (or not) after this method is called.
     * Use {@link #addAndBackfillObserver(DiscoveryObserver, int)} if you want the observer to continue getting notified</li>
     * </ul>
     * 
     * @param observer the DiscoveryObserver that should receive the notification (will be notified on the same thread that is calling this method)
     * @param model the model of instrument to backfill with (<code>MODEL_ALL</code> will give all instruments)
     */
    public void backfillObserver(DiscoveryObserver observer, int model)
    {
    	NetworkInstrument[] instruments = getNetworkInstruments();
    	for (NetworkInstrument instrument : instruments)
		{
    		// MODEL_ALL backfills every instrument. Any other value backfills only instruments of
    		// that exact model.
    		boolean shouldNotify = model == MODEL_ALL;
    		if (!shouldNotify)
    			shouldNotify = instrument.getInstrumentId().getModel() == model;
        	if (shouldNotify)
        		NOTIFY_DISCOVERED.notifyObserver(observer, instrument);
		}
    }
    private void notifyObservers(NetworkInstrument instrument, Notify notify)
    {
        // Model observers are notified first, then MODEL_ALL observers. An observer registered
        // under both gets the event twice.
        Integer key = new Integer(instrument.getInstrumentId().getModel());
        Collection<DiscoveryObserver> modelObservers;
        Collection<DiscoveryObserver> allObservers;
        synchronized (this)
        {
            modelObservers = m_observers.get(key);
            allObservers = m_observers.get(new Integer(MODEL_ALL));
        }
        notifyObservers(instrument, modelObservers, notify);
        notifyObservers(instrument, allObservers, notify);
    }
    private void notifyObservers(NetworkInstrument instrument, Collection<DiscoveryObserver> observers, Notify notify)
    {
        if (observers != null)
        {
            for (DiscoveryObserver discoveryObserver : observers)
            {
                // A failing observer is logged and skipped so the remaining observers are still
                // notified.
                try {
                    notify.notifyObserver(discoveryObserver, instrument);
                } catch (Exception e) {
                    Log.warning(this, 238, "Could not notify " + discoveryObserver + " of "
                            + instrument, e);
                }
            }
        }
    }
    /**
     * Packets from data sources not yet discovered are ignored. This never adds an instrument.
     */
    public void processPacket(NPPacket packet)
    {
        NetworkInstrument instrument = getNetworkInstrumentFromPacket(packet);
        touchNetworkInstrument(instrument);
    }

    /**
     * looks up the network instrument associated with the packet. Uses the NPPacket data source id
     * to search for the network instrument
     * @param packet the packet
     * @return returns a NetworkInstrument for the data source Id, and null otherwise
     */
    protected NetworkInstrument getNetworkInstrumentFromPacket(NPPacket packet)
    {
        NmxField id = packet.getBandId().getDataSource();
        return getInstrument(id);
    }

    /**
     * Resets the modified time of the corresponding instrument, if there is one.
     */
    protected void touchNetworkInstrument(NetworkInstrument instrument)
    {
        if (instrument != null)
        {
            instrument.setTime(Time.nowMillis());
        }
    }

    /** Adds the specified networkInstrument to the internal map and notifies the observers */
    protected final void addNetworkInstrument(NetworkInstrument instrument)
    {
        if (Log.isVerbose())
            Log.verbose(this, 8, "Discovered new instrument: "
                    + instrument.toString());
        // An instrument with an existing id replaces the stored one, and observers are told it was
        // discovered again.
        m_instruments.put(instrument.getInstrumentId(), instrument);
        notifyObserversOfNewInstrument(instrument);
    }

    /**
     * Selects which DiscoveryObserver callback is made, so one loop serves both discovered and
     * gone events.
     */
    private interface Notify
    {
        public void notifyObserver(DiscoveryObserver observer, NetworkInstrument instrument);
    }

    /** used to notify DiscoveryObserver of a new instruments */
    protected static class NotifyDiscovered implements Notify
    {
        public void notifyObserver(DiscoveryObserver observer, NetworkInstrument netInstrument)
        {
            observer.instrumentDiscovered(netInstrument);
        }
    }

    /** calls the instrumentGone method of the DiscoveryObserver */
    protected static class NotifyGone implements Notify
    {
        public void notifyObserver(DiscoveryObserver observer, NetworkInstrument netInstrument)
        {
            observer.instrumentGone(netInstrument);
        }
    }

}
