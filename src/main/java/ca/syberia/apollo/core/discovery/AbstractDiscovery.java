/*
 * Tracks the network instruments currently known, keyed by instrument id, and tells observers when
 * instruments appear or disappear. Subclasses call addNetworkInstrument and instrumentGone; each
 * updates the map under the object lock and then notifies the matching observers outside it.
 * Observers register for one model number or for MODEL_ALL and are kept in lists that are replaced
 * rather than edited, so a notification can iterate a snapshot while others add or remove. As a
 * packet observer of the data monitor, each incoming packet refreshes the timestamp of the
 * instrument named as its data source.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractDiscovery implements Discovery,
        NpPacketObserver {
    /**
     * Observer key for interest in every model; it shares the observer map with real model numbers
     * and is matched specially in backfillObserver and notifyObservers.
     */
    protected final static int MODEL_ALL = -1;

    protected final static int MAX_SIZE_MESSAGE = 64;

    /**
     * Instrument id to NetworkInstrument, guarded by this object's lock.
     */
    private final Map m_instruments = new HashMap();

    /**
     * Integer model key to a list of observers; lists are never changed in place but swapped for a
     * modified copy, so a list read under the lock can be iterated after the lock is released.
     */
    private final Map m_observers = new HashMap();

    private final InstrumentId m_myInstrumentId;

    /**
     * Stateless and shared by every instance.
     */
    private static final Notify m_notifyDiscovered = new NotifyDiscovered();

    private static final Notify m_notifyGone = new NotifyGone();

    public AbstractDiscovery(InstrumentId id, DataMonitor dataMonitor) {
        m_myInstrumentId = id;
        registerWithDataObserver(dataMonitor);
    }

    protected InstrumentId getMyInstrumentId() {
        return m_myInstrumentId;
    }

    private void registerWithDataObserver(DataMonitor dataMonitor) {
        // With a null monitor, registration is skipped and no packet will ever refresh instrument
        // times.
        if (dataMonitor != null)
            dataMonitor.registerAllDataObserver(this);
    }

    /**
     * Returns null instead of throwing when the local host cannot be resolved, so callers must
     * check.
     */
    protected InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Works on the snapshot from getInstruments, so it holds no lock; each stored instrument must
     * be a NetworkInstrumentImpl because each one is cast.
     */
    public String[] getInstrumentIpList() {
        ArrayList list = new ArrayList();

        Iterator iter = getInstruments();

        while (iter.hasNext())
            list.add(iter.next());

        String[] ipAddresses = new String[list.size()];
        for (int i = 0; i < ipAddresses.length; i++) {
            String ipAddress = ((NetworkInstrumentImpl) list.get(i))
                    .getAddress().getHostAddress();
            ipAddresses[i] = ipAddress;
        }
        return ipAddresses;
    }

    public synchronized int getNumInstruments() {
        return m_instruments.size();
    }

    /**
     * The iterator runs over a copy of the values, so callers can iterate without the lock and
     * later additions or removals do not affect it.
     */
    public synchronized Iterator getInstruments() {
        ArrayList instruments = new ArrayList(m_instruments.values().size());
        instruments.addAll(m_instruments.values());
        return instruments.iterator();
    }

    /**
     * The array is sized and filled under the same lock, so toArray fills it exactly.
     */
    public synchronized NetworkInstrument[] getInstrumentArray() {
        NetworkInstrument[] ret = new NetworkInstrument[m_instruments.size()];
        m_instruments.values().toArray(ret);
        return ret;
    }

    public synchronized NetworkInstrument getInstrument(NmxField id) {
        return (NetworkInstrument) m_instruments.get(id);
    }

    /**
     * Linear scan of a snapshot comparing textual host addresses; the first match wins, and null
     * means no known instrument has that address.
     */
    public NetworkInstrument getInstrument(String ipAddress) {
        Iterator iter = getInstruments();
        while (iter.hasNext()) {
            NetworkInstrumentImpl instr = (NetworkInstrumentImpl) iter.next();
            if (instr.getAddress().getHostAddress().equals(ipAddress))
                return instr;
        }
        return null;
    }

    /**
     * Removes under the lock and notifies after releasing it; observers are told even if the
     * instrument was not in the map.
     */
    protected final void instrumentGone(NetworkInstrument instrument) {
        if (Log.isVerbose())
            Log.verbose(this, 9, "Instrument gone: " + instrument.toString());

        synchronized (this) {
            m_instruments.remove(instrument.getInstrumentId());
        }

        notifyObservers(instrument, m_notifyGone);
    }

    /**
     * Each element must be a NetworkInstrument; each is stored and announced one at a time.
     */
    protected void addNetworkInstruments(List instruments) {
        for (Iterator i = instruments.iterator(); i.hasNext();)
            addNetworkInstrument((NetworkInstrument) i.next());
    }

    protected void notifyObserversOfNewInstrument(NetworkInstrument instrument) {
        notifyObservers(instrument, m_notifyDiscovered);
    }

    /**
     * Adds a watcher monitoring activity on instruments.
     * 
     * 
     * @param observer
     *            DiscoveryObserver object interested in action on instruments.
     * @param model
     *            int the model number such that observer is interested only in
     *            notices on instruments that match this model.
     */
    public synchronized void addObserver(DiscoveryObserver observer, int model) {
        // Rejects only models greater than MODEL_NAMES.length, so MODEL_ALL (-1) passes.
        if (model > InstrumentId.MODEL_NAMES.length)
            throw new IllegalArgumentException("Model number " + model
                    + " is unknown");
        Integer key = new Integer(model);
        Collection observers = (Collection) m_observers.get(key);
        // Copies the existing list before adding, so a notification already iterating the old list
        // is unaffected. Adding the same observer twice keeps both entries, and it is then
        // notified twice.
        if (observers == null) {
            observers = new ArrayList();
        } else {
            observers = new ArrayList(observers);
        }
        observers.add(observer);
        m_observers.put(key, observers);
    }

    /**
     * Adds a watcher monitoring all activity on instruments
     * 
     * 
     * 
     * @param observer
     *            DiscoveryObserver object interested in action on instruments.
     */
    public void addObserver(DiscoveryObserver observer) {
        addObserver(observer, MODEL_ALL);
    }

    /**
     * Checks every model key, so an observer registered under several models is removed from all
     * of them, but only one entry per list is removed when it was added twice. Emptied lists stay
     * in the map, and the result is true if any list lost the observer.
     */
    public synchronized boolean removeObserver(DiscoveryObserver observer) {
        boolean removed = false;

        Iterator it = (new HashSet(m_observers.keySet())).iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Collection observers = (Collection) m_observers.get(key);
            if (observers.contains(observer)) {
                observers = new ArrayList(observers);
                removed |= observers.remove(observer);
                m_observers.put(key, observers);
            }
        }

        return removed;
    }

    /**
     * add an observer for all instruments and backfill in with any existing
     * instruments.
     * 
     * 
     * @param o
     *            an observer of instrument discoveries
     */
    public void addAndBackfillObserver(DiscoveryObserver o) {
        addAndBackfillObserver(o, MODEL_ALL);
    }

    /**
     * Adds before backfilling, so an instrument added between the two steps can reach the observer
     * twice, once live and once from the backfill.
     */
    public void addAndBackfillObserver(DiscoveryObserver o, int model) {
        addObserver(o, model);
        backfillObserver(o, model);
    }

    public void backfillObserver(DiscoveryObserver observer) {
        backfillObserver(observer, MODEL_ALL);
    }

    /**
     * Replays a discovered notice for each instrument in a snapshot, filtered by model unless
     * MODEL_ALL is given; gone notices are never replayed.
     */
    public void backfillObserver(DiscoveryObserver observer, int model) {
        for (Iterator i = getInstruments(); i.hasNext();) {
            NetworkInstrument nextInstrument = (NetworkInstrument) i.next();

            if ((model == MODEL_ALL)
                    || (nextInstrument.getInstrumentId().getModel() == model))
                m_notifyDiscovered.notifyObserver(observer, nextInstrument);
        }
    }

    /**
     * Reads both lists under the lock but calls observers after releasing it. For an instrument of
     * model 3, observers under key 3 are told first and then those under -1; an observer
     * registered under both hears twice.
     */
    private void notifyObservers(NetworkInstrument instrument, Notify notify) {
        Integer key = new Integer(instrument.getInstrumentId().getModel());

        Collection modelObservers;
        Collection allObservers;
        synchronized (this) {
            modelObservers = (Collection) m_observers.get(key);
            allObservers = (Collection) m_observers.get(new Integer(MODEL_ALL));
        }
        notifyObservers(instrument, modelObservers, notify);
        notifyObservers(instrument, allObservers, notify);
    }

    private void notifyObservers(NetworkInstrument instrument,
            Collection observers, Notify notify) {
        if (observers != null) {
            Iterator it = observers.iterator();
            while (it.hasNext()) {
                notify.notifyObserver((DiscoveryObserver) it.next(), instrument);
            }
        }
    }

    /**
     * Runs for each packet the data monitor delivers; packets from a source not in the map are
     * ignored.
     */
    public void processPacket(NPPacket packet) {

        NetworkInstrument instrument = getNetworkInstrumentFromPacket(packet);

        touchNetworkInstrument(instrument);
    }

    protected NetworkInstrument getNetworkInstrumentFromPacket(NPPacket packet) {
        // The data source of the packet's band id is used as the map key, so it must equal the id
        // the instrument was stored under.
        NmxField id = packet.getBandId().getDataSource();

        return getInstrument(id);
    }

    protected void touchNetworkInstrument(NetworkInstrument instrument) {
        // A null instrument, meaning an unknown source, is left untouched.
        if (instrument != null) {
            instrument.setTime(Time.nowMillis());
        }
    }

    /**
     * Replaces any instrument already stored under the same id and announces it as discovered
     * again even then.
     */
    protected final void addNetworkInstrument(NetworkInstrument instrument) {
        if (Log.isVerbose())
            Log
                    .verbose(this, 8,
                            "Discovered new instrument: "
                                    + instrument.toString());

        synchronized (this) {
            m_instruments.put(instrument.getInstrumentId(), instrument);
        }

        notifyObserversOfNewInstrument(instrument);
    }

    /**
     * Selects which observer callback to fire, so one notify loop serves both discovered and gone
     * events.
     */
    private interface Notify {
        void notifyObserver(DiscoveryObserver observer,
                NetworkInstrument instrument);
    }

    protected static class NotifyDiscovered implements Notify {
        public void notifyObserver(DiscoveryObserver observer,
                NetworkInstrument instrument) {
            observer.instrumentDiscovered(instrument);
        }
    }

    protected static class NotifyGone implements Notify {
        public void notifyObserver(DiscoveryObserver observer,
                NetworkInstrument instrument) {
            observer.instrumentGone(instrument);
        }
    }
}
