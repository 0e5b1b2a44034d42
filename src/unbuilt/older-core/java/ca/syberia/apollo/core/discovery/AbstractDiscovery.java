/*
 * Keeps a table of network instruments, keyed by instrument id, and tells registered observers
 * when an instrument is discovered or gone. Subclasses add entries through addNetworkInstrument
 * and remove them through instrumentGone. Both run under the object lock and call observers while
 * still holding it. Observers are grouped by model number, and the key -1 means all models, so
 * each change reaches the group for the instrument's model and then the -1 group. Registered as a
 * packet observer on the data monitor, it refreshes the last-seen time of a known instrument
 * whenever a packet arrives from it.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractDiscovery implements Discovery, NpPacketObserver
{
    /**
     * Used as the receive buffer size, in bytes, when listening for discovery messages.
     */
    protected static final int MAX_SIZE_MESSAGE = 64;

    /**
     * Maps instrument id to NetworkInstrument. It is read and written only under this object's
     * lock, and the methods that hand out contents return snapshots.
     */
    private final Map m_instruments = new HashMap();
    /**
     * Maps an Integer model number to the Collection of observers registered for that model.
     * Entries are created on first add and never removed, even when their collection becomes
     * empty.
     */
    private final Map m_observers = new HashMap();

    private final InstrumentId m_myInstrumentId;

    private static final Notify m_notifyDiscovered = new NotifyDiscovered();
    private static final Notify m_notifyGone = new NotifyGone();

    /**
     * A null data monitor skips the registration, so processPacket is then never called and
     * last-seen times are refreshed only by subclasses.
     */
    public AbstractDiscovery(InstrumentId id, DataMonitor dataMonitor) {
        m_myInstrumentId = id;
        registerWithDataObserver(dataMonitor);
    }

    protected InstrumentId getMyInstrumentId() {
        return m_myInstrumentId;
    }

    private void registerWithDataObserver(DataMonitor dataMonitor) {
        if (dataMonitor != null) {
            dataMonitor.registerAllDataObserver(this);
        }
    }

    /**
     * Returns null instead of throwing when the local host name cannot be resolved, so callers
     * must check the result before use.
     */
    protected InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public String[] getInstrumentIpList() {
        ArrayList list = new ArrayList();
        Iterator iter = getInstruments();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        String[] ipAddresses = new String[list.size()];
        for (int i = 0; i < ipAddresses.length; i++) {
            String ipAddress = ((NetworkInstrumentImpl)list.get(i)).getAddress().getHostAddress();
            ipAddresses[i] = ipAddress;
        }
        return ipAddresses;
    }

    @Override
    public synchronized int getNumInstruments() {
        return m_instruments.size();
    }

    @Override
    public synchronized Iterator getInstruments() {
        // copy the map to avoid ConcurrentModificationException problems when
        // iterating over the list and an instrument entry is removed
        ArrayList instruments = new ArrayList(m_instruments.values().size());
        instruments.addAll(m_instruments.values());
        return instruments.iterator();
    }

    @Override
    public synchronized NetworkInstrument[] getInstrumentArray() {
        // Sizes the array and fills it under the same lock, so the count and the contents match.
        NetworkInstrument[] ret = new NetworkInstrument[m_instruments.size()];
        m_instruments.values().toArray(ret);
        return ret;
    }

    @Override
    public synchronized NetworkInstrument getInstrument(NmxField id) {
        return(NetworkInstrument)m_instruments.get(id);
    }

    /**
     * Scans a snapshot linearly and compares dotted address strings exactly. Returns the first
     * match, or null if none is found.
     */
    @Override
    public NetworkInstrument getInstrument(String ipAddress) {
        Iterator iter = getInstruments();
        while (iter.hasNext()) {
            NetworkInstrumentImpl instr = (NetworkInstrumentImpl)iter.next();
            if (instr.getAddress().getHostAddress().equals(ipAddress)) return instr;
        }
        return null;
    }

    /**
     * Removes the instrument from the known instruments and notifies the
     * observers that it is gone.
     */
    protected final synchronized void instrumentGone(NetworkInstrument instrument){
        // Holds the lock for the whole removal, including the observer callbacks.
        if (Log.isVerbose()) Log.verbose(this,9,"Instrument gone: " + instrument.toString());
        m_instruments.remove(instrument.getInstrumentId());
        notifyObservers(instrument, m_notifyGone);
    }

    protected void addNetworkInstruments(List instruments) {
        Iterator i = instruments.iterator();
        while (i.hasNext()) {
            addNetworkInstrument((NetworkInstrument)i.next());
        }
    }

    protected void notifyObserversOfNewInstrument(NetworkInstrument instrument) {
        notifyObservers(instrument, m_notifyDiscovered);
    }

    /**
     * Model -1 registers for every model. Values larger than the length of MODEL_NAMES are
     * rejected. Adding the same observer twice puts it in the collection twice, so it will be
     * notified twice.
     */
    @Override
    public synchronized void addObserver(DiscoveryObserver observer, int model) {
        if (model > InstrumentId.MODEL_NAMES.length) {
            throw new IllegalArgumentException("Model number " + model + " is unknown");
        }
        Integer key = new Integer(model);
        Collection observers = (Collection)m_observers.get(key);
        if (observers == null) {
            observers = new ArrayList();
            m_observers.put(key, observers);
        }
        observers.add(observer);
    }

    @Override
    public void addObserver(DiscoveryObserver observer) {
        addObserver(observer, -1);
    }

    /**
     * Removes the observer from every model group and returns true if at least one group held it.
     */
    @Override
    public synchronized boolean removeObserver(DiscoveryObserver observer) {
        boolean removed = false;
        Iterator it = m_observers.keySet().iterator();
        while (it.hasNext()) {
            Collection observers = (Collection)m_observers.get(it.next());
            removed |= observers.remove(observer);
        }
        return removed;
    }

    @Override
    public void addAndBackfillObserver(DiscoveryObserver o) {
        addAndBackfillObserver(o, -1);
    }

    /**
     * Registers first and then replays the current instruments, so the observer sees existing
     * entries as discoveries as well as future ones.
     */
    @Override
    public void addAndBackfillObserver(DiscoveryObserver o, int model) {
        addObserver(o, model);
        backfillObserver(o, model);
    }

    @Override
    public void backfillObserver(DiscoveryObserver observer) {
        backfillObserver(observer, -1);
    }

    @Override
    public void backfillObserver(DiscoveryObserver observer, int model) {
        Iterator i = getInstruments();
        while (i.hasNext()) {
            NetworkInstrument nextInstrument = (NetworkInstrument)i.next();
            // Skips instruments of other models unless model is -1. For example, with model 3 and
            // instruments of models 3 and 5, only the model-3 instrument is replayed.
            if (model != -1 && nextInstrument.getInstrumentId().getModel() != model) continue;
            m_notifyDiscovered.notifyObserver(observer, nextInstrument);
        }
    }

    /**
     * Notifies the group for the instrument's model first and then the -1 group. An observer
     * registered in both groups is called twice.
     */
    private void notifyObservers(NetworkInstrument instrument, Notify notify) {
        Integer key = new Integer(instrument.getInstrumentId().getModel());
        notifyObservers(instrument, (Collection)m_observers.get(key), notify);
        notifyObservers(instrument, (Collection)m_observers.get(new Integer(-1)), notify);
    }

    private void notifyObservers(NetworkInstrument instrument, Collection observers, Notify notify) {
        if (observers != null) {
            Iterator it = observers.iterator();
            while (it.hasNext()) {
                notify.notifyObserver((DiscoveryObserver)it.next(), instrument);
            }
        }
    }

    /**
     * Uses the packet's data-source id as the instrument key. Packets from unknown sources are
     * ignored and never create an entry.
     */
    @Override
    public void processPacket(NPPacket packet) {
        NmxField id = packet.getBandId().getDataSource();
        NetworkInstrument instrument = getInstrument(id);
        if (instrument != null) {
            instrument.setTime(System.currentTimeMillis());
        }
    }

    /**
     * An instrument whose id is already present replaces the old entry, and observers are still
     * told it was discovered.
     */
    protected synchronized void addNetworkInstrument(NetworkInstrument instrument){
          if(Log.isVerbose()) Log.verbose(this,8,"Discovered new instrument: " + instrument.toString());
          m_instruments.put(instrument.getInstrumentId(),instrument);
          notifyObserversOfNewInstrument(instrument);
    }

    /**
     * Lets one notifyObservers loop serve both the discovered and the gone events.
     */
    private interface Notify {
        void notifyObserver(DiscoveryObserver observer, NetworkInstrument instrument);
    }

    protected static class NotifyDiscovered implements Notify {
        @Override
        public void notifyObserver(DiscoveryObserver observer, NetworkInstrument netInstrument) {
            observer.instrumentDiscovered(netInstrument);
        }
    }

    protected static class NotifyGone implements Notify {
        @Override
        public void notifyObserver(DiscoveryObserver observer, NetworkInstrument netInstrument) {
            observer.instrumentGone(netInstrument);
        }
    }
}
