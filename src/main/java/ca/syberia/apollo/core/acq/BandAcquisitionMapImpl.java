/*
 * Keeps the registry of bands being acquired. It maps each BandId to a BandAcquisitionInfo that
 * holds the band's packet stream index and its gap-filling start-time tracker. Indices come from a
 * sorted set, which fills the lowest free slot from 1 upward, and they are released when a band is
 * removed or an add fails. The first band-set, size or existence query loads the store's band ids
 * once the store is ready. Each band put in the map is announced to the registered
 * DynamicBandObserver instances, as is each removal. Map state is guarded by the instance lock,
 * and the index set also by its own lock.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.store.GapFillingStartTimeInitStrategy;
import ca.syberia.apollo.core.acq.store.GapFillingStartTimeTracker;
import ca.syberia.apollo.core.channeldata.channelserver.DynamicBandObserver;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.field.BandId;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class BandAcquisitionMapImpl implements BandAcquisitionMap 
{
	/**
	 * One entry per band; a band enters only through createAndPutBandInfo.
	 */
	@GuardedBy("this") private final Map<BandId,BandAcquisitionInfo> m_bandMap = new HashMap<BandId,BandAcquisitionInfo>();
	/**
	 * Reserved indices, sorted so the gap search walks them in ascending order.
	 */
	@GuardedBy("this") private final Set<Integer> m_packetStreamIndices = new TreeSet<Integer>();
	/**
	 * Observers told of every band added to or removed from the map.
	 */
	private final Collection<DynamicBandObserver> m_bandObservers = new ArrayList<DynamicBandObserver>(1);
	private final GapFillingStartTimeInitStrategy m_gapFillingTimeInitStrategy;
	/**
	 * Set once the store's bands have been read, so the store is queried only once.
	 */
	@GuardedBy("this") private boolean m_initializedFromBandsInStore = false;
	
	/**
	 * The strategy is handed to the tracker created for each band in this map.
	 */
	public BandAcquisitionMapImpl(GapFillingStartTimeInitStrategy strategy)
	{
		m_gapFillingTimeInitStrategy = strategy;
	}

	/**
	 * Returns the packet stream index of the band, adding the band
	 * to the map first if it is not yet known.
	 */
	@Override
	public int getBandIndex(BandId bandId)
	{
		return getBandAcquisitionInfo(bandId).getPacketStreamIndex();
	}
	
	/**
	 * Creates the band with a fresh index if it is missing, then overwrites only the stored index;
	 * the reserved-index set is left as it is.
	 */
	protected void setPacketStreamIndex(BandId bandId, int packetStreamIndex)
	{
		getBandAcquisitionInfo(bandId).setPacketStreamIndex(packetStreamIndex);
	}
	
	@Override
	public GapFillingStartTimeTracker getGapFillingStartTimeTracker(BandId bandId, boolean createIfNecessary) 
	{
		// With createIfNecessary false, an unknown band yields null instead of being added.
		final BandAcquisitionInfo info = getBandAcquisitionInfo(bandId,createIfNecessary);
		return (info == null) ? null : info.getGapFillingStartTimeTracker();
	}
	
	@Override
	public synchronized Set<BandId> getBands(ProgressMonitor monitor) 
	{
		initializeFromBandsInStore(monitor); // Must be done before call to getBandMap()
		// Returns a copy, so callers can iterate it without holding the lock.
		return new HashSet<BandId>(getBandMap().keySet());
	}
	
	@Override
	public synchronized int size()
	{
		initializeFromBandsInStore(null); // Must be done before call to getBandMap()
		return getBandMap().size();
	}
	
	@Override
	public synchronized boolean bandExists(BandId bandId)
	{
		initializeFromBandsInStore(null); // Must be done before call to getBandMap()
		final BandAcquisitionInfo bandInfo = getBandMap().get(bandId);
		if (null == bandInfo)
		{
			return false;
		}
		return true;
	}
	
	private synchronized BandAcquisitionInfo getBandAcquisitionInfo(BandId bandId)
	{
		return getBandAcquisitionInfo(bandId,true);
	}

	private synchronized BandAcquisitionInfo getBandAcquisitionInfo(BandId bandId, boolean create)
	{
		// Creation reserves the next free index and notifies observers while the lock is held.
		if (create && !getBandMap().containsKey(bandId))
		{
			createAndPutBandInfo(bandId,null);
		}

		return getBandMap().get(bandId);
	}

	private BandAcquisitionInfo createAndPutBandInfo(BandId bandId, ProgressMonitor monitor)
	{
		int packetStreamIndex = -1;

		packetStreamIndex = getNextPacketStreamIndex();
		
		return createAndPutBandInfo(bandId,packetStreamIndex,monitor);
	}
	
	private BandAcquisitionInfo createAndPutBandInfo(BandId bandId, int packetStreamIndex, ProgressMonitor monitor) 
	{
		if (Log.isDebug())
		{
			Log.debug(this,1,"Adding band "+bandId+" for "+packetStreamIndex);
		}
		
		final BandAcquisitionInfo info = new BandAcquisitionInfo(bandId,packetStreamIndex,getGapFillingTimeInitStrategy(), monitor);
		getBandMap().put(bandId, info);
		
		// Observers run on the adding thread with the map lock held, after the band is already in
		// the map; an observer that throws keeps the later ones from being told.
		notifyNewBandAdded(packetStreamIndex,bandId);
		
		return info;
	}

	public GapFillingStartTimeInitStrategy getGapFillingTimeInitStrategy()
	{
		return m_gapFillingTimeInitStrategy;
	}
	
	/**
	 * Always reserves the index it returns, so the caller owns it from here on.
	 */
	int getNextPacketStreamIndex()
	{
		int prevIndex = 0;
		
		// find the next "gap" in packetStreamIndices
		synchronized(m_packetStreamIndices)
		{
			for (int index: m_packetStreamIndices)
			{
				// Indices are counted from 1. For example, with {1,2,4} the values 1 and 2 match,
				// and 4 is not 3, so 3 is reserved and returned. An empty set gives 1, and {1,2,3}
				// gives 4.
				if (index != prevIndex + 1) // gap found
				{
					// use the first index in the gap
					return createPacketStreamIndex(prevIndex);
				}
				prevIndex = index;
			}
			
			// if there were no gaps then create a new packet stream index
			return createPacketStreamIndex(prevIndex);
		}
	}

	private int createPacketStreamIndex(int prevIndex)
	{
		int index = prevIndex + 1;

		// Runs inside the index-set lock taken by the caller, so two callers cannot receive the
		// same gap.
		addPacketStreamIndex(index);

		return index;
	}

	private void addPacketStreamIndex(int index)
	{
		synchronized(m_packetStreamIndices)
		{
			m_packetStreamIndices.add(index);
		}
	}

	private Map<BandId,BandAcquisitionInfo> getBandMap()
	{
		return m_bandMap;
	}

	
	/**
	 * Add a DynamicBandObserver to be notified when a new band is added
	 * 
	 * @param bandObserver DynamicBandObserver
	 */
	@Override
	public synchronized void addObserver(DynamicBandObserver bandObserver) 
	{
		if (Log.isDebug())
		{
			Log.debug(this,6,"Adding Dynamic Band Observer: "+bandObserver);
		}
		m_bandObservers.add(bandObserver);
	}
	
	/**
	 * Remove the DynamicBandObserver which will no longer be notified on new bands.
	 * 
	 * @param bandObserver DynamicBandObserver
	 */
	@Override
	public synchronized void removeObserver(DynamicBandObserver bandObserver) 
	{
		if (Log.isDebug())
		{
			Log.debug(this,7,"Removing Dynamic Band Observer: "+bandObserver);
		}
		m_bandObservers.remove(bandObserver);
	}


	/**
	 * Add the given observer as an observer of the band acquisition map changes and 
	 * then backfill it so that it reflects the band acquisition map.
	 * 
	 * @param mapObserver DynamicBandObserver
	 * @param monitor ProgressMonitor
	 */
	@Override
	public void addObserverAndBackFill(DynamicBandObserver mapObserver, ProgressMonitor monitor)
	{
		// Registering before the backfill means a band added in between can reach the observer
		// twice instead of being missed.
		addObserver(mapObserver);
		backFillsObservers(mapObserver, monitor);
	}

	/**
	 * Backfills an observer on the BandAcquisitionMap. It
	 * calls the observers newBandAdded() method for all current members
	 * in the map.
	 * 
	 * @param mapObserver DynamicBandObserver
	 * @param monitor ProgressMonitor
	 */
	@Override
	public void backFillsObservers(DynamicBandObserver mapObserver, ProgressMonitor monitor)
	{
		// getBands triggers the one-time store load, and getBandIndex then reads each band's index
		// one at a time.
		final Set<BandId> bandIds = getBands(monitor);
		for (BandId bandId: bandIds)
		{
			final int index = getBandIndex(bandId);
			mapObserver.newBandAdded(index, bandId);
		}
	}
	

	private void notifyNewBandAdded(int index, BandId bandId)
	{
		for (DynamicBandObserver observer: m_bandObservers)
		{
			observer.newBandAdded(index,bandId);
		}
	}
	
	private void notifyBandRemoved(int index, BandId bandId)
	{
		for (DynamicBandObserver observer: m_bandObservers)
		{
			observer.bandRemoved(index,bandId);
		}
	}
	
	@Override
	public boolean hasObservers() 
	{
		return !m_bandObservers.isEmpty();
	}
	
	@Override
	public synchronized void clearMap()
	{
		// Also drops every observer, while the store-load flag stays set, so later queries do not
		// reload the store's bands.
		m_bandMap.clear();
		m_bandObservers.clear();
		synchronized(m_packetStreamIndices)
		{
			m_packetStreamIndices.clear();			
		}
	}
	
	
	/**
	 * Per-band state: the index can be changed later, but the tracker is fixed at construction.
	 */
	public static class BandAcquisitionInfo 
	{
		private final GapFillingStartTimeTracker m_gapFillingStartTimeTracker;
		private int m_packetStreamIndex;
		
		public BandAcquisitionInfo(BandId bandId, int packetStreamIndex, GapFillingStartTimeInitStrategy strategy, ProgressMonitor monitor) 
		{
			m_gapFillingStartTimeTracker = new GapFillingStartTimeTracker(bandId,strategy,monitor);
			setPacketStreamIndex(packetStreamIndex);
		}
	
		int getPacketStreamIndex()
		{
			return m_packetStreamIndex;
		}
		
		void setPacketStreamIndex(int packetStreamIndex)
		{
			m_packetStreamIndex = packetStreamIndex;
		}
		
		GapFillingStartTimeTracker getGapFillingStartTimeTracker()
		{
			return m_gapFillingStartTimeTracker;
		}
		
	} // BandAcquisitionInfo inner class


	/**
	 * Reserves the next free index, then adds the band. If the add fails, the reservation is
	 * released unless the band already holds that index. For example, a band known with index 5
	 * and a reserved 7 gives a mismatch exception, which frees 7 and is rethrown.
	 */
	public final synchronized void addBand(BandId bandId)
		throws Exception
	{
		final int packetStreamIndex = getNextPacketStreamIndex();
		try
		{
			addBand(bandId,packetStreamIndex, null);
		}
		catch (Exception e)
		{
			final BandAcquisitionInfo info = getBandMap().get(bandId);
			if (info == null || info.getPacketStreamIndex() != packetStreamIndex)
			{
				synchronized(m_packetStreamIndices)
				{
					m_packetStreamIndices.remove(packetStreamIndex);
				}
			}
			throw e;
		}
	}
	
	public final void addBand(BandId bandId, ProgressMonitor monitor)
		throws Exception
	{
		addBand(bandId,getNextPacketStreamIndex(), monitor);
	}
	
	/**
	 * The caller-chosen index is put in the reserved set, so getNextPacketStreamIndex skips it.
	 */
	public final void addBand(BandId bandId, int packetStreamIndex)
		throws Exception
	{
		addBand(bandId,packetStreamIndex,null);
	}
	
	/**
	 * An existing band with the same index is accepted unchanged, and a different index throws
	 * before anything is modified.
	 */
	private synchronized void addBand(BandId bandId, int packetStreamIndex, ProgressMonitor monitor)
		throws Exception
	{	
		// if the band exists make sure it has the same index
		BandAcquisitionInfo info = getBandMap().get(bandId);
		if (info == null)
		{
			// band does NOT exist so we add it
			info = createAndPutBandInfo(bandId,packetStreamIndex,monitor);
		}
		else if (info.getPacketStreamIndex() != packetStreamIndex)
		{
			throw new Exception("Existing Band "+bandId+" has different packet stream index(expected: "+packetStreamIndex+", had "+info.getPacketStreamIndex()+")");
		}		
		// Adding an index that is already reserved leaves the set unchanged.
		addPacketStreamIndex(packetStreamIndex);
	}
	
	@Override
	public final synchronized void removeBand(BandId bandId)
	{
		// Observers receive the index the band had, and that index then becomes free for
		// getNextPacketStreamIndex to reuse.
		BandAcquisitionInfo removed = getBandMap().remove(bandId);
		if (removed != null)
		{
			Log.info(this,55,"Band removed " + bandId);
			notifyBandRemoved(removed.getPacketStreamIndex(), bandId);
			synchronized(m_packetStreamIndices)
			{
				m_packetStreamIndices.remove(removed.getPacketStreamIndex());
			}
		}
	}
	

	/**
	 * Relies on its callers (getBands, size, bandExists) to hold the instance lock.
	 */
	private void initializeFromBandsInStore(ProgressMonitor monitor)
	{
		// Until the store is ready, or when reading it fails, the flag stays false, so the load is
		// tried again on the next query.
		if (!m_initializedFromBandsInStore && StoreReady.is())
		{
			Set<BandId> bandIds;
			try
			{
				bandIds = DefaultStoreFinder.get().getBandIds();
			}
			catch (StoreException e)
			{
				Log.warning(this,90,"Could not obtain the list of bands from the Store",e);
				return;
			}

			int numBands = bandIds.size();
			// Each band gets an equal share of the parent monitor; 3 bands give 33 each, since
			// integer division can leave the total under 100.
			int percentPerBand = numBands == 0 ? 100 : 100/numBands;
			for (BandId bandId : bandIds)
			{
				BandAcquisitionInfo info = getBandMap().get(bandId);
				ProgressMonitor bandMonitor = monitor;
				if (monitor != null && numBands > 0)
				{
					bandMonitor = new ProgressMonitor(monitor.getName()+": "+bandId, monitor, percentPerBand, false);
				}
				
				// Bands already in the map keep their index. A failed add is only logged, and the
				// load still counts as done.
				if (info == null)
				{
					try
					{
						addBand(bandId, bandMonitor);
					}
					catch (Exception e)
					{
						Log.warning(this,91,"Failed to add "+bandId+" to band acquisition map",e);
					}
				}
			}
			m_initializedFromBandsInStore = true;
		}
	}
	
	
	
} // BandAcquisitionMapImpl
