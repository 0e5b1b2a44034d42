package ca.syberia.apollo.alert;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.acq.AcquisitionManager;
import ca.syberia.apollo.acq.MetadataSequencer;
import ca.syberia.apollo.acq.NeverChangingMetadataSequencer;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the processing of alerts - a single instance manages a worker that adds alerts to the store.
 */
public class AlertManager {

    private final static int NANOSECONDS_PER_MILLISECOND = 1000000;
    private final static int META_FREQUENCY = 100; // send meta packet every META_FREQUENCY packets.
    private static AlertManager m_instance;
    private AlertConsumer m_alertConsumerThread;
    private MetadataSequencer m_metadataStorer;
    private boolean m_metaSent = false; // have we sent one yet? (if not we'll do that first) 
    /**
     * -1 means the first number has not yet been read from the store. See getNextSeqNo.
     */
    private int m_seqNo = -1;
    private InstrumentId m_dataSource;
    private NPPacket m_metaPacket;
    private int m_alertsSent = 0;

    public static synchronized AlertManager instance() {
	if (m_instance == null) {
	    m_instance = new AlertManager();
	}
	return m_instance;
    }

    /**
     * Creates the class and its AlertConsumer thread; the thread is started by
     * startProcessing().
     */
    private AlertManager() {
	m_alertConsumerThread = new AlertConsumer();
	// getDataSource runs here, so MissionControl must already be able to supply the data source
	// when the first instance is made.
	m_metadataStorer = new NeverChangingMetadataSequencer(getMetaAlertBandId());
    }
    
    /**
     * allows whoever calls this to determine when to start processing... 
     */
    public void startProcessing(){
     if(m_alertConsumerThread != null && !m_alertConsumerThread.isAlive()) m_alertConsumerThread.start();    
    }
    
    private AlertConsumer getAlertConsumerThread() {
        return m_alertConsumerThread;
    }

    /**
     * Waits at most 50 × 500 ms = 25 s for the queue to drain, then stops the thread. Alerts still
     * queued are not stored. Interrupts do not end the wait early. Alerts held in the consumer's
     * buffer are not counted by entriesOnQueue.
     */
    public synchronized void close() {

        // make sure all the alerts are done.
        int timesToTry = 0;
        while (getAlertConsumerThread().entriesOnQueue() && timesToTry++ < 50) {
            try {
                if (Log.isDebug()) {
                    Log.debug(this, 20, "Trying to close alerts: " + getAlertConsumerThread().queueSize() + " alerts left.");
                }
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        getAlertConsumerThread().stop();
    }

    /**
     * Queues an alert to be added to the store.
     */
    public void alert(Alert alert) {
	// an alert without a timestamp (MIN_VALUE) gets the current time
	if(alert.getTimeInMillis() == Long.MIN_VALUE)
            alert.setTimeInMillis(System.currentTimeMillis());
        // Storing happens later on the consumer thread, not on the caller's.
        getAlertConsumerThread().put(alert);
    }

    void processAlertToStore(Alert alert) {
	// The meta packet goes out before the first alert, then again whenever m_alertsSent is a
	// multiple of 100 (0, 100, 200, ...).
	if (!m_metaSent || ((m_alertsSent % META_FREQUENCY) == 0)) {
	    processMetaPacket();
	    m_metaSent = true;
	}
	// The long time forces long arithmetic: 1500 ms becomes 1,500,000,000 ns.
	long timeInNanosecs = alert.getTimeInMillis() * NANOSECONDS_PER_MILLISECOND;
	NPPacket packet = new NPPacket(getNextSeqNo(), 
                getMetadataSeqNo(),
                timeInNanosecs,
		new EarthLocation(), 
                getDataSource(),
                PredefinedTokens.BAND_ALERT);

	// The packet's header is needed to build the payload, so the payload is added after the packet
	// exists.
	addAlertPayload(packet, alert);

	AcquisitionManager.instance().processNPPacket(packet, false);
	m_alertsSent++;
    }

    private void addAlertPayload(NPPacket packet, Alert alert) {
	BinaryRDFPayload alertPayload = new BinaryRDFPayload(packet.getHeader(), "");
	Iterator it = alert.getTriples().iterator();
	while (it.hasNext()) {
	    alertPayload.addTriple((NPTriple) it.next());
	}
	// The alert-type triple is appended last. AlertFactory.getType reads it back to pick the
	// loader when the alert is loaded.
	alertPayload.addTriple(new NPTriple(PredefinedTokens.NMX_TERMS_ALERT_TYPE, alert.getType()));
	packet.addPayload(alertPayload);
    }

    /**
     * Not synchronized. It is called only from processAlertToStore on the consumer thread.
     */
    private int getNextSeqNo() {
        if (m_seqNo < 0) {
            setFirstSeqNo();
        } else {
            m_seqNo++;
        }
        return m_seqNo;
    }
    
    private void setFirstSeqNo() {
        BandId alertBandId = getAlertBandId();
        m_seqNo = calculateFirstSeqNo(alertBandId);
    }
    
    /**
     * Numbering continues after the most recent stored alert packet. An empty band starts at 0.
     * A failed lookup throws, so the alert stays buffered and the lookup is tried again.
     */
    private int calculateFirstSeqNo(BandId bandId) {
        try {
            NPPacket lastPacket = NPStore.instance().getMostRecentPacket(bandId);
            if (lastPacket == null) {
                return 0;
            }
            return lastPacket.getSeqNo() + 1;
        } catch (Exception e) {
            if (Log.isWarning()) {
                Log.warning(this, 1, "Problem getting the next Alert Sequence Number.", e);
            }
            throw new RuntimeException("Problem getting the next Alert Sequence Number.", e);
        }
    }

    private BandId getAlertBandId() {
        return new BandId(getDataSource(),
                PredefinedTokens.BAND_ALERT);
    }
    private BandId getMetaAlertBandId() {
        return new BandId(getDataSource(),
                PredefinedTokens.BAND_ALERT_META);
    }

    /**
     * Looked up once, then cached.
     */
    private InstrumentId getDataSource() {
        if (m_dataSource == null) {
            m_dataSource = MissionControl.instance().getDataSource();
        }
        return m_dataSource;
    }

    /**
     * A start time of 0 returns alerts from the beginning, up to maxCollectionSize.
     */
    public Collection getAlertsSinceService(int maxCollectionSize) throws StoreException, IOException {
        return getAlertsSince(0, maxCollectionSize);
    }

    /**
     * gets collection of given size of recent alerts (temporal) since given
     * time (in milliseconds)
     */
    public Collection getAlertsSince(long timeInMillis, int maxCollectionSize)
	    throws StoreException, IOException {
	// Milliseconds are converted to nanoseconds. The start is inclusive and the range is
	// open-ended up to Long.MAX_VALUE.
	TimeRange tRange = new InclusiveExclusiveTimeRange(timeInMillis * 1000000, Long.MAX_VALUE);
	return getAlerts(getAlertBandId(), tRange, maxCollectionSize);
    }
    public Collection getAlertsUsingSequence(int startSeqNum, int maxCollectionSize)
    throws StoreException, IOException {
        
        // Covers maxCollectionSize sequence numbers from startSeqNum. Duplicates are kept, as in
        // getAlerts.
        SequenceRange sRange = new SequenceRange(startSeqNum, startSeqNum + maxCollectionSize - 1);

        AlertCollectionHandler handler = new AlertCollectionHandler();
        handler.addBandId(getAlertBandId());
        handler.setCollectionSize(maxCollectionSize);
        handler.setIgnoreDuplicates(false);

        NPStore.instance().getUsingSequence(handler, sRange);

        return handler.getResult();
    }

    public Collection getAlerts(BandId alertBandId, TimeRange time, int maxCollectionSize)
	    throws StoreException, IOException {

	AlertCollectionHandler handler = new AlertCollectionHandler();

	handler.addBandId(alertBandId);
	handler.setCollectionSize(maxCollectionSize);
	handler.setIgnoreDuplicates(false);

	NPStore.instance().getUsingTime(handler, time);

	return handler.getResult();
    }
    
    public SequenceRange getAlertsSequenceRange() throws StoreException{
     return NPStore.instance().getOverallAvailableSequence(getAlertBandId()); 
    }
    
    private int getMetadataSeqNo(){
        return m_metadataStorer.getSeqNo();
    }
    /**
     * Built once and reused for every meta send.
     */
    private NPPacket getMetadataPacket(){
    	if (m_metaPacket == null){
    		m_metaPacket = generateMetadataPacket();
    	}
    	return m_metaPacket;
    }
    
    private void processMetaPacket(){
        m_metadataStorer.processMetaPacket(getMetadataPacket(), true);
    }
    
    private AlertMetaNPPacket generateMetadataPacket(){
        return new AlertMetaNPPacket(-1, -1, 
                System.currentTimeMillis() * NANOSECONDS_PER_MILLISECOND, 
                new EarthLocation(),
                MissionControl.instance().getDataSource());
    }

    /**
     * The workhorse of the AlertManager. A thread that pulls alerts from a
     * queue and saves them as np packets to the store.
     */
    protected class AlertConsumer extends BufferedConsumer {

	private int m_numAlertsProcessed = 0;
	private List m_bufferOfAlerts;

	public AlertConsumer() {
	    super("Alerter");
	}

	public void put(Alert alert) {
	    append(alert);
	}

	public boolean entriesOnQueue() {
	    if (getQsize() > 0) {
		return true;
	    }
	    return false;
	}

	public int queueSize() {
	    return getQsize();
	}

	/**
	 * A null object, or any alert arriving while the store is read-only, is dropped, not buffered.
	 */
	public void process(Object object) {
	    if (object == null || MissionControl.instance().isStoreReadOnly()) {
		// don't save while the store is read-only
		return;
	    }

	    // Until acquisition is ready, alerts are held in arrival order. Once it is ready, held
	    // alerts are stored before the new one, so order is kept.
	    if (!AcquisitionManager.instance().isReady()) {
		// lets not do anything quite yet.
		addBufferedAlert(object);
	    } else {
		// lets go through the buffered ones first and start saving
		addBufferedAlert(object);
		processBufferOfAlerts();
	    }
	}

	/**
	 * makes sure that the alerts don't just sit around in the case that very few alerts
	 * are appearing and the acquisition manager becomes ready.
	 */
	protected void tick() {
	    // Drains the held alerts even when no new alert arrives to trigger it.
	    processBufferOfAlerts();
	}

	private void processAlert(Alert alert) {
	    processAlertToStore(alert);
	    alertProcessed();
	    if (getNumAlertsProcessed() % 50 == 0) {
		Log.debug(this, 50, getNumAlertsProcessed() + " alerts processed since system startup.");
	    }
	}

	private void processBufferOfAlerts() {
	    if (m_bufferOfAlerts != null && m_bufferOfAlerts.size() > 0) {
		// we are good to go through everything now
		if (AcquisitionManager.instance().isReady()) {
		    for (Iterator it = m_bufferOfAlerts.iterator(); it.hasNext();) {
			Object object = it.next();
			try {
			    processAlert((Alert) object);
			} catch (RuntimeException e) {
			    // Only a failed read of the first sequence number keeps this alert and later
			    // ones held, to be tried again at the next tick. Any other failure is logged and
			    // the alert dropped.
			    if (m_seqNo < 0) {
				return;
			    }
			    Log.error(this, 51, getName() + " could not process " + object, e);
			}
			// Each alert is removed only after it is stored or dropped, so stored alerts are
			// not repeated.
			it.remove();
		    }
		}
	    }
	}

	private void addBufferedAlert(Object alert) {
	    if (m_bufferOfAlerts == null) {
		m_bufferOfAlerts = new ArrayList();
	    }
	    m_bufferOfAlerts.add(alert);
	}

	private void alertProcessed() {
	    m_numAlertsProcessed++;
	}

	private int getNumAlertsProcessed() {
	    return m_numAlertsProcessed;
	}
    }
}
