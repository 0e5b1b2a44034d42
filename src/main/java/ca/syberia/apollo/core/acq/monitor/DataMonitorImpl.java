package ca.syberia.apollo.core.acq.monitor;

import ca.syberia.apollo.core.acq.AcquisitionManager;
import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.AddressablePacketObserver;
import ca.syberia.apollo.core.acq.InternalPacketProcessingObserver;
import ca.syberia.apollo.core.acq.NpDataBlockObserver;
import ca.syberia.apollo.core.acq.PacketCounter;
import ca.syberia.field.BandId;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketObserver;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.MaximumTimePacketRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.util.DoNothingStepsTimer;
import ca.syberia.util.Log;
import ca.syberia.util.PropertyHelper;
import ca.syberia.util.StepsTimer;
import ca.syberia.util.TimingBreakdown;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/** The general implementation of a DataMonitor.
 *
 *  The overall design of this class is to pass incoming
 *  packets to observers on a best effort basis.
 *
 *  All data observers receive every packet; metadata packets are
 *  additionally passed to 'metadata' observers.
 * 
 *  Block observers are notified of completed blocks and of bad packets in blocks.
 * 
 *  Addressable packets, that is, packets with network origin information,
 *  are forwarded to all addressable packet observers.
 *  
 * If an observer throws some kind of unexpected exception while processing a packet, 
 * that exception will be logged as an error and, as long as the packet is still valid,
 * processing of the packet will proceed for other observers.
 * <p>
 * Observer sets are replaced by modified copies on registration and removal, so 
 * iteration during processing needs no locking.
 * 
 */
public class DataMonitorImpl implements DataMonitor 
{
	private final static String ERROR_PROCESSING_PACKET_TO = "Error processing packet to ";

	/** The length of time to remember packets already processed.  
	 *  <p>
	 *  This will also limit the size of the list of processed packets. */
	private static final long TIME_TO_CHECK_FOR_DUPLICATES = 60; 
		
	private static final boolean DO_TIMING_BREAKDOWNS = PropertyHelper.isEnabled("enableStepsTiming");
	
	private LinkedHashSet<NpPacketObserver> m_metadataObservers = new LinkedHashSet<NpPacketObserver>();
		// metadata observers receive only meta data packets.
	
	private LinkedHashSet<NpPacketObserver> m_allDataObservers = new LinkedHashSet<NpPacketObserver>();
		// all data observers are notified of all packets.

	private LinkedHashSet<AddressablePacketObserver> m_metadataAddressableObservers = new LinkedHashSet<AddressablePacketObserver>();
		// metadata addressable observers receive only meta data packets.
	
	private LinkedHashSet<AddressablePacketObserver> m_allDataAddressableObservers = new LinkedHashSet<AddressablePacketObserver>();
		// all data addressable observers are notified of all packets. 

	private LinkedHashSet<NpDataBlockObserver> m_blockObservers = new LinkedHashSet<NpDataBlockObserver>();
		// block observers are notified of completed blocks, and also of bad packets in blocks

	private LinkedHashSet<InternalPacketProcessingObserver> m_internalPacketProcessingObservers = new LinkedHashSet<>();
	
	private LinkedHashSet<NcPacketObserver> m_ncPacketObservers = new LinkedHashSet<>(); 
		//ncPacketObservers are notified of NC (network control) packets received.
	
	private final Map<BandId,PacketRangeList<PacketRange>> m_processedPackets;
		// BandId->List of packetRanges. 
		// Keeps track of what has been previously processed; null if duplicates are not checked.

	//------------------------------------------------------------------------------------------------------------------
	/** Constructor.
	 * @param checkDuplicates if true, processed packet ranges are tracked to detect duplicates
	 */
	public DataMonitorImpl( boolean checkDuplicates ) {
		m_processedPackets = checkDuplicates ? new HashMap<BandId,PacketRangeList<PacketRange>>() : null;
	}
	
	/**
	 * The getters are synchronized so a processing thread sees the latest set reference swapped in
	 * by a register or remove call. The returned set is never modified afterwards, so callers
	 * iterate it without holding the lock.
	 */
	private synchronized Collection<NpPacketObserver> getMetadataObservers() {
		return m_metadataObservers;
	}

	private synchronized Collection<NpPacketObserver> getAllDataObservers() {
		return m_allDataObservers;
	}
	
	private synchronized Collection<AddressablePacketObserver> getMetadataAddressableObservers() {
		return m_metadataAddressableObservers;
	}
	
	private synchronized Collection<AddressablePacketObserver> getAllDataAddressableObservers() {
		return m_allDataAddressableObservers;
	}
	
	private synchronized Collection<NpDataBlockObserver> getBlockObservers() {
		return m_blockObservers;
	}

	private synchronized Collection<InternalPacketProcessingObserver> getInternalPacketProcessingObservers() {
		return m_internalPacketProcessingObservers;
	}
	
	private synchronized LinkedHashSet<NcPacketObserver> getNcPacketObservers() {
		return m_ncPacketObservers;
	}
	
	/**
	 * Copies rather than modifies, so any loop still iterating the old set is unaffected. The copy
	 * is shallow, and adding an observer already present leaves the set unchanged.
	 */
	private <T> LinkedHashSet<T> cloneAndAdd( LinkedHashSet<T> list, T object ) {
		LinkedHashSet<T> clone = (LinkedHashSet<T>)list.clone();
		clone.add(object);
		return clone;
	}

	/**
	 * Removing an observer that was never registered just yields an unchanged copy.
	 */
	private <T> LinkedHashSet<T> cloneAndRemove( LinkedHashSet<T> list, Object object ) {
		LinkedHashSet<T> clone = (LinkedHashSet<T>)list.clone();
		clone.remove(object);
		return clone;
	}
	
	@Override
	public synchronized void registerMetadataObserver( NpPacketObserver observer ) {
		m_metadataObservers = cloneAndAdd(m_metadataObservers, observer);
	}
	
	@Override
	public synchronized void registerMetadataObserver( AddressablePacketObserver observer ) {
		m_metadataAddressableObservers = cloneAndAdd(m_metadataAddressableObservers, observer);
	}
	
	@Override
	public synchronized void registerAllDataObserver( AddressablePacketObserver observer ) {
		m_allDataAddressableObservers = cloneAndAdd(m_allDataAddressableObservers, observer);
		// An addressable observer also joins the block and internal packet sets only when
		// registered here. The metadata registration does not add it to them.
		if (observer instanceof NpDataBlockObserver) {
			m_blockObservers = cloneAndAdd(m_blockObservers, (NpDataBlockObserver)observer);
		}
		if (observer instanceof InternalPacketProcessingObserver) {
			m_internalPacketProcessingObservers = cloneAndAdd(m_internalPacketProcessingObservers, (InternalPacketProcessingObserver)observer);
		}
	}
	
	@Override
	public synchronized void registerAllDataObserver( NpPacketObserver observer ) {
		m_allDataObservers = cloneAndAdd(m_allDataObservers, observer);
	}
	
	@Override
	public synchronized void registerNcObserver( NcPacketObserver observer ) {
		m_ncPacketObservers = cloneAndAdd(m_ncPacketObservers, observer);
	}
	
	@Override
	public synchronized void removeObserver( NpPacketObserver observer ) {
		// One removal clears the observer from both the all-data and the metadata sets, whichever
		// it was registered in.
		m_allDataObservers = cloneAndRemove(m_allDataObservers, observer);
		m_metadataObservers = cloneAndRemove(m_metadataObservers, observer);
	}
	
	@Override
	public synchronized void removeObserver( AddressablePacketObserver observer ) {
		m_allDataAddressableObservers = cloneAndRemove(m_allDataAddressableObservers, observer);
		m_metadataAddressableObservers = cloneAndRemove(m_metadataAddressableObservers, observer);
		m_blockObservers = cloneAndRemove(m_blockObservers, observer);
		m_internalPacketProcessingObservers = cloneAndRemove(m_internalPacketProcessingObservers, observer);
	}
	
	@Override
	public synchronized void removeNcObserver( NcPacketObserver observer ) {
		m_ncPacketObservers = cloneAndRemove(m_ncPacketObservers, observer);
	}
	
	//------------------------------------------------------------------------------------------------------------------
	/** Passes a packet to all data observers and, for metadata packets, to the metadata observers.
	 *  Stops once an observer fails and the packet turns out to be invalid. */
	public void processPacketToObservers( AddressableNPPacket packet ) {
		// Timing is recorded per step only when the enableStepsTiming property is set; otherwise a
		// no-op timer keeps the calls below free of branching.
		StepsTimer stepsTimer = DO_TIMING_BREAKDOWNS ? new TimingBreakdown("Process packet") : DoNothingStepsTimer.instance();
		
		// records the packet range; a packet already processed is not delivered to observers again
		if (isAlreadyProcessed(packet.getPacket())) {
			return;
		}
		
		stepsTimer.recordStepCompletion("check already processed");
		
		// Order is all-data, all-data addressable, then metadata and metadata addressable. A false
		// result means an observer threw and the packet then failed validation, so every later
		// group is skipped. An observer registered in both an all-data and a metadata set sees a
		// metadata packet twice.
		boolean processNextObserver = processPacketToObservers(getAllDataObservers(), packet, stepsTimer);
		if (processNextObserver) {
			processNextObserver = processPacketToAddressableObservers(getAllDataAddressableObservers(), packet, stepsTimer);
		}

		if (processNextObserver && packet.getPacket().getBandId().isMeta())
		{
			processNextObserver = processPacketToObservers(getMetadataObservers(), packet, stepsTimer);
			if (processNextObserver) {
				processNextObserver = processPacketToAddressableObservers(getMetadataAddressableObservers(), packet, stepsTimer);
			}
		}
		
		stepsTimer.checkTotalTime(AcquisitionManager.MAX_MILLIS_EXPECTED_TO_PROCESS_PACKET);
	}

	/** Not the same as the InternalPacketProcessingObserver.
	 *  <p>
	 *  Records the packet's range and reports whether it had already been seen.
	 *  Always false if duplicates are not checked.
	 */
	private boolean isAlreadyProcessed( NPPacket packet )
	{
		boolean result = false;
		
		if (m_processedPackets != null) {
			// The contains-then-add must be atomic. Otherwise two threads with the same range
			// could both find it absent. This uses the same lock as registration.
			synchronized(this) { // synchronize so concurrent duplicates are not both recorded as new
				BandId bandId = packet.getBandId();
				PacketRange packetRange = packet.getPacketRange();
						
				PacketRangeList<PacketRange> processed = getProcessedRanges(bandId);
				if (processed.contains(packetRange)) {
					if (Log.isVerbose()) {
						Log.verbose(this, 90, "Packet already processed: " + bandId + ' ' + packetRange );
					}
					result = true;
				}
				else {
					processed.add(packetRange);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Caller must hold the lock on this, because the HashMap is not thread-safe. A band gets its
	 * list the first time it is seen. Each list is bounded by TIME_TO_CHECK_FOR_DUPLICATES, so
	 * memory grows with the number of bands, not packets.
	 */
	private PacketRangeList<PacketRange> getProcessedRanges( BandId type )
	{
		// This method is synchronized via isAlreadyProcessed.
		PacketRangeList<PacketRange> ranges = m_processedPackets.get(type);
		if (ranges == null) {
			ranges = new MaximumTimePacketRangeList(TIME_TO_CHECK_FOR_DUPLICATES);
			m_processedPackets.put(type, ranges);
		}
		return ranges;
	}

	/**
	 * A failing observer is logged and skipped. Unlike packet delivery, there is no validity check
	 * here, so every block observer is always tried.
	 */
	protected void notifyBadPacketInBlock( NpDataBlock dataBlock ) {
		for (NpDataBlockObserver observer : getBlockObservers()) {
			try {
				observer.badPacketInBlock(dataBlock);
			}
			catch (Exception ex) {
				Log.error(this, 3, "Error processing packet", ex);
			}
		}
	}

	public void notifyBlockComplete(
				NpDataBlock dataBlock,
				PacketCounter packetCount,
				int totalProcessedPacketTime,
				int totalStorePutTime,
				int packetCreationTime,
				ProgressMonitor progressMonitor )
	{
		for (NpDataBlockObserver observer : getBlockObservers()) {
			try {
				observer.blockComplete(dataBlock, packetCount, totalProcessedPacketTime, totalStorePutTime, packetCreationTime, progressMonitor);
			}
			catch (Exception ex) {
				Log.error(this, 4, "Error processing block complete", ex);
			}
		}
	}
	
	/** Notifies internal packet processing observers that consecutive internal packets were processed. */
	public void notifyConsecutiveInternalPacketsProcessed(
			int totalPacketSize, 
			ProgressMonitor progressReporter
	) {
		for (InternalPacketProcessingObserver observer : getInternalPacketProcessingObservers()) {
			try {
				observer.processedConsecutiveInternalPackets(totalPacketSize, progressReporter);
			}
			catch (Exception ex) {
				Log.error(this, 6, "Error post-processing internal packet", ex);
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	/** Sends a single NC packet to all NC packet observers.
	 *  @param packet the packet for all observers to process
	 */
	public void processNcPacketToObservers( NcPacket packet )
	{
		for (NcPacketObserver observer : getNcPacketObservers()) {
			try {
				observer.processNcPacket(packet);
			}
			catch (Exception ex) {
				Log.error(this, 5, "Error processing NC packet " + packet, ex);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * @return an iterator over the current all data observers
	 */
	public Iterator<NpPacketObserver> getAllDataObserversIterator() {
		return getAllDataObservers().iterator();
	}

	/**
	 * An exception ends the loop only if the packet no longer validates. Validation is re-run
	 * after each failure, and an observer that throws gets no timing step recorded.
	 */
	private boolean processPacketToObservers( Iterable<NpPacketObserver> observers, AddressableNPPacket packet, StepsTimer timing )
	{
		for (NpPacketObserver observer : observers) {
			try {
				observer.processPacket(packet.getPacket());
				timing.recordStepCompletion(observer);
			}
			catch (Exception ex) {
				Log.error(this, 1, ERROR_PROCESSING_PACKET_TO + observer, ex);
				if (!isValid(packet)) {
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean processPacketToAddressableObservers( Iterable<AddressablePacketObserver> observers, AddressableNPPacket packet, StepsTimer timing )
	{
		for (AddressablePacketObserver observer : observers) {
			try {
				observer.processPacket(packet);
				timing.recordStepCompletion(observer);
			}
			catch (Exception ex) {
				Log.error(this, 2, ERROR_PROCESSING_PACKET_TO + observer, ex);
				if (!isValid(packet)) {
					return false;
				}
			}
		}
		
		return true;
	}

	/** Validates that is an acceptable packet.  
	 * <p>
	 * This is to handle bad packets on the network.
	 */
	public boolean isValid( AddressableNPPacket addressablePacket ) {
		// Kept outside the try so the warning can name the band when it was read before the
		// failure, or "Unknown" if getPacket or getBandId threw.
		BandId type = null;
		try {
			NPPacket packet = addressablePacket.getPacket();
			type = packet.getBandId();
			// Any exception from validate, not only a specific one, marks the packet invalid.
			packet.validate();
		}
		catch (Exception ex) {
			Log.warning(this, 89, "Invalid packet received from " + ((type == null) ? "Unknown" : type.toString()) + ':'
						+ addressablePacket.getBandServer(), ex);
			return false;
		}
		return true;
	}
}
