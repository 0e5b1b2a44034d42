package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.retrieval.store.archive.soh.ArchiveSohFormat;
import ca.syberia.apollo.retrieval.store.archive.soh.CsvSohArchiver;
import ca.syberia.apollo.retrieval.store.archive.soh.NpSohArchiver;
import ca.syberia.apollo.retrieval.store.archive.timeseries.AllInstrumentsTimeSeriesArchiver;
import ca.syberia.apollo.retrieval.store.archive.timeseries.ArchiveTimeSeriesFormat;
import ca.syberia.apollo.retrieval.store.archive.timeseries.PerChannelTimeSeriesArchiver;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.collections.CopyOnAddList;

import java.io.File;
import java.util.Collection;

/**
 * Fascade to the archiving operation
 *
 */
public class ArchiveMaker 
{
	/**
	 * Built before the checker so the checker reports through this same composite, which reaches
	 * every added observer.
	 */
	private final CompositeArchiveObserver m_observer = new CompositeArchiveObserver();
	private final ArchiveChecker m_checker = new ArchiveChecker(m_observer);	
	private final ArchiveBandProvider m_bandProvider;
	private final ArchiveOutputFactory m_outputFactory;

	/**
	 * Create an archive maker
	 * @param bandProvider provides the bands to archive
	 * @param factory app specific archive output factory. 
	 */
	public ArchiveMaker(ArchiveBandProvider bandProvider, ArchiveOutputFactory factory)
	{
		m_bandProvider = bandProvider;
		m_outputFactory = factory;
	}
	
	/**
	 * Get a reference to the observer. The {@code CompositeArchiveObserver} allows the 
	 * clients to get archiving changes.
	 * @return the observer
	 */
	public ArchiveObserver getObserver()
	{
		return m_observer;			
	}
	
	/**
	 * adds a observer to get the status and updates from the workflow 
	 * @param observer object that observers the Make Archiver
	 */
	
	public void addObserver(ArchiveObserver observer)
	{
		m_observer.addObserver(observer);		
	}
	
	/**
	 * Remove the observer from the sending updates
	 * @param observer object that observers the Make Archiver
	 */
	
	public void removeObserver(ArchiveObserver observer)
	{
		m_observer.removeObserver(observer);
	}
	
	/**
	 * Archive a period of time. The archive directory is retrieved from
	 * {@code ResourceOwnerArchive}. Starts the process to create the archive.
	 * @param periodNanos length of the period to archive in nanoseconds
	 * @param time start/end times to archive
	 */
	void doArchive(long periodNanos, TimeRange time)
	{
		// No packet observer is passed to the streamer.
		doArchive(periodNanos, time, null);
	}	
	
	/**
	 * Archive a period of time. The archive directory is retrieved from
	 * {@code ResourceOwnerArchive}. Starts the process to create the archive.
	 * @param periodNanos length of the period to archive in nanoseconds
	 * @param time time information to archive
	 * @param packetObserver if not null, this will be sent to the streamer
	 */
	
	void doArchive(long periodNanos, TimeRange time, NpPacketObserver packetObserver)
	{
		try
		{
			long sizeWritten = 0;
			long startMark = MonotonicTime.mark();
			File directory = ResourceOwnerArchive.getArchiveDirectory();			
			
			// check the archive media	
			if ( !directory.exists() )
			{					
				m_observer.archiveStatusUpdate(ArchiveStatus.MEDIA_NOT_PRESENT, "Archive media not present");
				return;				
			}
			    
			// Time series is always archived first. SOH follows only when enabled, using the same
			// directory, period and range, and its size is added to the total.
			Archiver timeSeriesArchiver = getTimeSeriesArchiver(m_outputFactory.getTimeSeriesFormat(), packetObserver);
			
			sizeWritten = timeSeriesArchiver.doArchive(directory, periodNanos, time);

			if ( ResourceOwnerArchive.isArchiveSoh())
			{
				Archiver sohArchive = getSohArchiver(ResourceOwnerArchive.getArchiveSohFormat());
				sizeWritten += sohArchive.doArchive(directory, periodNanos, time);
			}
			
			Log.info(this, 10, "Data archive complete in " + MonotonicTime.elapsedMillis(startMark) + " ms " + sizeWritten + " B");
			// report completion only when data was written
			if ( sizeWritten > 0)			
				m_observer.archiveStatusUpdate(ArchiveStatus.OK, "Archive completed");
		}

		// maybe, the media was removed or it's full
		catch (Exception exception)
		{
			// Exceptions from either archiver end up here, including IllegalStateException for an
			// unknown format, and the checker turns them into a status update. Nothing is thrown
			// to the caller.
			checkArchiveMedia(exception);
		}
	}

	private Archiver getTimeSeriesArchiver(ArchiveTimeSeriesFormat format, NpPacketObserver packetObserver)
	{
		switch (format)
		{
			case ALL_INSTRUMENTS:
				return new AllInstrumentsTimeSeriesArchiver(m_checker, m_bandProvider, m_outputFactory, packetObserver);				

			case PER_CHANNEL:
				return new PerChannelTimeSeriesArchiver(m_checker, m_bandProvider, m_outputFactory, packetObserver);

			default:
				// Reached only if the setting holds a constant not listed above; it is then
				// reported through the checker as an error.
				throw new IllegalStateException("Unknown MiniSEED archive format " + format);
		}
	}
	
	private void checkArchiveMedia(Exception exception)
	{
		m_checker.checkArchiveMedia(exception);
	}
		
	private Archiver getSohArchiver(ArchiveSohFormat format)
	{
		switch (format)
		{
			case NP:
				return new NpSohArchiver(m_checker, m_bandProvider, m_outputFactory);				

			case CSV:
				return new CsvSohArchiver(m_checker, m_bandProvider, m_outputFactory);

			default:
				// Same handling as for an unknown time-series format: it is caught in doArchive
				// and reported.
				throw new IllegalStateException("Unknown SOH archive format " + format);
		}
	}	
	
	static final class CompositeArchiveObserver implements ArchiveObserver
	{
		Collection<ArchiveObserver> m_observers = new CopyOnAddList<ArchiveObserver>(2);

		void addObserver(ArchiveObserver observer)
		{
			m_observers.add(observer);
		}

		void removeObserver(ArchiveObserver observer)
		{
			m_observers.remove(observer);
		}
		
		@Override
		public void archiveStatusUpdate(ArchiveStatus status, String message)
		{
			// Observers are called one after another on the calling thread. An exception from one
			// skips the rest and reaches the caller; from doArchive, it lands in the checker.
			for (ArchiveObserver observer : m_observers)			
			{
				observer.archiveStatusUpdate(status, message);
			}
		}
	}	
}
