package ca.syberia.store.handler;

import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeIF;
import ca.syberia.range.PacketRangeList;
import ca.syberia.util.ProgressMonitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for handlers that receive NPPackets for a set of bands.
 * Packets passed to process() are counted and, unless disabled, checked
 * for duplicates before being handed to processPacket(), which subclasses
 * implement.
 */
public abstract class NPPacketHandler {
	private Set					m_bandIds;
	private ProgressMonitor		m_monitor;
	protected boolean			m_done;
	private int		m_numPacketsProcessed = 0;
	private	boolean	m_removeDuplicates = true;
	private PacketRangeList m_processedPackets;
	private boolean			m_isSequential = true;
	private PacketRange		m_firstRange = null;
	/**
	 * MAX_VALUE means no packet has been seen yet. The first packet overwrites m_prevSeqNo in
	 * preprocessPacketForDuplicates.
	 */
	private int 			m_prevSeqNo = Integer.MAX_VALUE;
	private long			m_prevEndTime = Long.MAX_VALUE;

	
	/**
	 * Constructs a new NPPacketHandler and does not associate any
	 * band names or monitor.
	 **/
	public NPPacketHandler() {
	}
	/**
	 * Constructs a new NPPacketHandler.
	 * @param bands	A Collection of band names (channels) which this
	 * 				handler will process
	 **/
	public NPPacketHandler(Collection bands) {
		setBandNames(bands);
	}
	/**
	 * Constructs a new NPPacketHandler.
	 * @param bands	A Collection of band names (channels) which this
	 * 				handler will process
	 * @param monitor	The monitor to supply updates to
	 **/
	public NPPacketHandler(Collection bands, ProgressMonitor monitor) {
		setBandNames(bands);
		setMonitor(monitor);
	}
	
	public boolean isRemoveDuplicates() {
		return m_removeDuplicates;
	}
	public void setRemoveDuplicates(boolean removeDuplicates) {
		m_removeDuplicates = removeDuplicates;
	}
	
	/**
	 * Returns the collection of band ids this handler will process
	 **/
	public Collection getBandIds() {
		return m_bandIds;
	}
	/**
	 * Sets the band ids this handler will process
	 **/
	public void setBandIds(Collection bands) {
		// A Set is kept by reference, so later changes to the caller's set change this handler's
		// bands. Other collections are copied into a HashSet, which drops repeats.
		if (bands == null) {
			m_bandIds = null;
		}
		else if (bands instanceof Set) {
			m_bandIds = (Set)bands;
		}
		else {
			m_bandIds = new HashSet(bands.size());
			m_bandIds.addAll(bands);
		}
	}
	/**
	 * Sets the collection of bands to process based on their
	 * name. 
	 * @param bands	a collection of the names to process
	 **/
	public void setBandNames(Collection bands) {
		// Names are added to the existing set rather than replacing it, and null or empty input
		// leaves it unchanged. Each element's toString() is taken as the band name.
		if (bands != null && bands.size() > 0) {
			Iterator bandIter = bands.iterator();
			while (bandIter.hasNext()) {
				String bandName = bandIter.next().toString();
				BandId bandId = new BandId(bandName);
				addBandId(bandId);
			}
		}
	}
	/**
	 * Adds a band id to track.
	 **/
	public void addBandId(BandId bandId) {
		if (m_bandIds == null) {
			m_bandIds = new HashSet(1);
		}
		m_bandIds.add(bandId);
	}
	/**
	 * Same as {@link #addBandId(BandId) addBandId} except
	 * this method expects a String containing the band name.
	 **/
	public void addBandName(String bandName) {
		addBandId(new BandId(bandName));
	}
	
	/**
	 * Returns the progress monitor used to display overall progress.
	 **/
	public ProgressMonitor getMonitor() {
		return m_monitor;
	}
	/**
	 * Sets the progress monitor used to display overall progress.
	 **/
	public void setMonitor(ProgressMonitor monitor) {
		m_monitor = monitor;
	}

	public void setPercentDone(int percentDone) {
		if (m_monitor != null) m_monitor.setPercentDone(percentDone);
	}
	
	
	/**
	 * checks if this packet handler is done.
	 **/
	public boolean isDone() {
		return m_done;
	}
	/**
	 * checks if this packet handler has started.  It is started if
	 * any packets have been processed.
	 **/
	public boolean isStarted() {
		return getNumPacketsProcessed() > 0;
	}
	
	public int getNumPacketsProcessed() {
		return m_numPacketsProcessed;
	}
	
	/**
	 * Initializes this packet handler
	 **/
	public void init() {
		m_done = false;
		initDuplicateCheck();
	}
	
	private void initDuplicateCheck() {
		// When duplicate removal is off, the tracking state is left as it was.
		if (isRemoveDuplicates()) {
			m_firstRange= null;
			m_prevSeqNo = Integer.MAX_VALUE;
			m_prevEndTime = Long.MAX_VALUE;
			m_isSequential = true;
			m_processedPackets = null;
		}
	}
	/**
	 * This state only exists when duplicate removal is on, so any other call throws.
	 */
	protected boolean isCurrentBandSequential() {
		if (!isRemoveDuplicates()) {
			throw new IllegalStateException("Only checks for sequential when removing duplicates");
		}
		return m_isSequential;
	}
	
	/**
	 * Prepares this packet handler for the next band to process.  It is up
	 * to this method to clean up the state of this packet handler so that
	 * old data that isn't needed to process the new bands, is dropped.
	 **/
	public void startNextBand() {
		initDuplicateCheck();

	}
	
	/**
	 * Marks this packet handler as done
	 **/
	public void finish() {
		m_done = true;
	}
	
	protected abstract void processPacket(NPPacket packet);

	
	/**
	 * Try to process this packet and count it.  
	 * @param packet
	 */
	public void process(NPPacket packet) {
		// While sequence numbers stay consecutive, packets pass straight through with no lookup.
		// After the first gap, the band stays non-sequential until init or startNextBand, and
		// every packet is checked against the indexed ranges.
		if (isRemoveDuplicates()) {
			preprocessPacketForDuplicates(packet);
			if (!m_isSequential) {
				if (processPacketInNonSequentialBand(packet)) {
					// Only packets that were actually processed are counted, so skipped duplicates
					// are not.
					m_numPacketsProcessed++;
				}
			}
			else {
				processPacket(packet);
				m_numPacketsProcessed++;
			}
			// This runs even for a skipped duplicate, so the next gap check compares against the
			// last packet received.
			postProcessPacketForDuplicates(packet);
		}
		else {
			processPacket(packet);
			m_numPacketsProcessed++;
		}
	}
	
	private void postProcessPacketForDuplicates(NPPacket packet) {
		m_prevSeqNo = packet.getSeqNo();
		m_prevEndTime = packet.getEndTime();
	}
	
	/**
	 * Processes the packet unless it has already been processed by this class.
	 * @param packet
	 * @return true if the packet was processed
	 */
	private boolean processPacketInNonSequentialBand(NPPacket packet) {
		long packetTime = packet.getTime();
		int packetSeqNo = packet.getSeqNo();
		if (!isPacketProcessed(packetSeqNo, packetTime)) {
			processPacket(packet);
			indexPacketForDuplicates(packet.getPacketRange());
			return true;
		}
		return false;
	}

	/**
	 * Checks to see if the packet sequence is broken.  If it is, we index the packets seen
	 * so far to later determine if other packets are duplicates.
	 * @param packet
	 */
	private void preprocessPacketForDuplicates(NPPacket packet) {
		// On the first packet, the previous seqNo is set one below its range's first seqNo so it
		// passes the gap check. Example: a first seqNo of 100 gives m_prevSeqNo 99.
		if (m_firstRange == null) {
			m_firstRange = packet.getPacketRange();
			m_prevSeqNo = m_firstRange.getFirstSeqNo() - 1;
		}
		// At the first gap, everything seen so far is indexed as one range, from the first
		// packet's start time up to the previous packet's end time and seqNo. Example: packets
		// 100..149 followed by 160 index the range 100..149.
		if (m_isSequential && packet.getSeqNo() != m_prevSeqNo+1 ) {
			m_isSequential = false;
			
			m_processedPackets = new PacketRangeList();
			long firstTime = m_firstRange.getStartTime();
			long lastTime = m_prevEndTime;
			int firstSeqNo = m_firstRange.getFirstSeqNo();
			int lastSeqNo = m_prevSeqNo;
			indexPacketForDuplicates(m_firstRange.create(firstTime, lastTime, firstSeqNo, lastSeqNo));
		}
	}
	
	private void indexPacketForDuplicates(PacketRangeIF pr) {
		m_processedPackets.add(pr);
	}
	
	/**
	 * A packet counts as processed if the list contains its time and seqNo. It also counts if it
	 * sits exactly at the end time and last seqNo of the most recent range.
	 */
	protected boolean isPacketProcessed(int seqNo, long ts) {
		return 
			m_processedPackets.contains(ts, seqNo)
			|| (m_processedPackets.size() > 0 && ts == m_processedPackets.getLastRange().getEndTime() 
					&& seqNo == m_processedPackets.getLastRange().getLastSeqNo());
	}
	
}
