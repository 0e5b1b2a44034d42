package ca.syberia.store.handler;

import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.BandId;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.util.Collection;

/**
 * Passes packets read from an NPStore on to a wrapped handler. Band ids and the monitor live only
 * in the wrapped handler.
 */
public class StoreNPPacketHandler extends NPPacketHandler {
	/** The current band that this handler is working on */
	private BandId			m_currentBandId;
	/** The handler that will deal with this data */
	private NPPacketHandler	m_handler;	
	/** The time the current band started to be processed. */
	private long 			m_bandStartTime;
	private final NPStore 	m_store;
	private final Object 	m_handlerLock;
	/** debugging- the number of packets which have been processed for all the previous bands. */
	private int				m_previousBandsNumPackets = 0;
	

		
	/** 
	 * Passes packets pulled from the store on to the data handler for processing. 
	 * @param store	the store that the data resides in
	 * @param handler	the data handler that will deal with the data, once it is pulled from the store
	 * @param handlerLock	a lock guarding access to the data handler
	 */
	public StoreNPPacketHandler(NPStore store, NPPacketHandler handler, Object handlerLock) {
		super();
		m_store = store;
		setHandler(handler);
		setDone(false);
		m_handlerLock = handlerLock;
	}
	

	public NPPacketHandler getHandler() {
		return m_handler;
	}
	public void setHandler(NPPacketHandler handler) {
		m_handler = handler;
	}
	

	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#processPacket(ca.syberia.np.NPPacket)
	 */
	protected void processPacket(NPPacket np) {
		// A closed store ends the request: the packet is dropped and this handler reports done.
		// process() still counts the packet.
		if (m_store.isClosed()) {
			if (Log.isWarning()) Log.warning(this, 3, 
					"Store closed during data request.  Request terminated.");
			setDone(true);
			return;
		}
		// The current band is tracked only for the debug summary.
		if (Log.isDebug()) {
			m_currentBandId = np.getBandId();
		}
		
		m_store.getActivityMonitor();

		
		getHandler().process(np);
	}

	/**
	 * This keeps the base class from building duplicate ranges here. All duplicate removal happens
	 * in the wrapped handler, so this count includes every packet received.
	 */
	public boolean isRemoveDuplicates() {
		return false;
	}
	
	public Collection getBandIds() {
		return getHandler().getBandIds();
	}
	public void setBandNames(Collection names) {
		getHandler().setBandNames(names);
	}
	public void setBandIds(Collection ids) {
		getHandler().setBandIds(ids);
	}
	public void addBandName(String bandName) {
		getHandler().addBandName(bandName);
	}
	public void addBandId(BandId id) {
		getHandler().addBandId(id);
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#init()
	 */
	public void init() { 
		super.init();
		getHandler().init();
		setBandStartTime();
		m_previousBandsNumPackets = 0;
	}
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#startNextBand()
	 */
	public void startNextBand() {
		// The summary must print before the resets below, because startNextBand clears the wrapped
		// handler's sequential state that it reads.
		if (Log.isDebug()) {
			printDebugMessage();
			m_currentBandId = null;
		}

		super.startNextBand();
		getHandler().startNextBand();
		setBandStartTime();
	}
	private void printDebugMessage() {
		long time = System.currentTimeMillis() - getBandStartTime();
		int numPackets = getNumPacketsProcessed() - m_previousBandsNumPackets;
		m_previousBandsNumPackets = getNumPacketsProcessed();
		StringBuffer msg = new StringBuffer();
		// post results.
		msg.append(numPackets + " packets processed");
		if (m_currentBandId != null) {
			msg.append(" for " + m_currentBandId.toString());
		}
		if (getHandler().isRemoveDuplicates()) {
			msg.append(" (");
			msg.append(getHandler().getNumPacketsProcessed());
			msg.append(" different)");
		}
		msg.append(" in ");
		msg.append(time);
		msg.append("ms");
		msg.append(numPackets<1?"":"(" + (time / numPackets) +"ms/packet)");
		if (getHandler().isRemoveDuplicates() && !getHandler().isCurrentBandSequential()) {
			msg.append(" Non-Sequential");
		}
		Log.debug(this, 2, msg.toString());
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#finish()
	 */
	public void finish() {
		super.finish();
		getHandler().finish();
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#isStarted()
	 */
	public boolean isStarted() {
		return getNumPacketsProcessed() > 0;
	}

	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#isDone()
	 */
	public boolean isDone() {
		// m_done and the wrapped handler's state are read under the caller-supplied lock that
		// guards the wrapped handler.
		synchronized (getHandlerLock()) {
			return m_done || getHandler().isDone();
		}
	}

	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#getMonitor()
	 */
	public ProgressMonitor getMonitor() {
		return getHandler().getMonitor();
	}

	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#setMonitor(ca.syberia.util.ProgressMonitor)
	 */
	public void setMonitor(ProgressMonitor monitor) {
		getHandler().setMonitor(monitor);
	}

	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#setPercentDone(int)
	 */
	public void setPercentDone(int percentDone) {
		getHandler().setPercentDone(percentDone);
	}

	private void setDone(boolean b) {
		m_done = b;
	}
	

	private long getBandStartTime() {
		return m_bandStartTime;
	}
	private void setBandStartTime() {
		m_bandStartTime = System.currentTimeMillis();
	}
	
	private Object getHandlerLock() {
		return m_handlerLock;
	}
	
}
