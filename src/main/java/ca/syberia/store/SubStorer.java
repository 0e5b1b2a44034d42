/*
 * Copies the segments of a time range and band set from the task's store into a new store in a
 * given directory, then reindexes that new store. Progress is split into a copy half (0 to 50) and
 * a reindex half (50 to 100). The new store is closed whether or not the work fails, and taskError
 * deletes it by the same directory and file id.
 */
package ca.syberia.store;

import ca.syberia.io.SegmentAllocator;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

class SubStorer extends StoreTask
{
	private String m_directory;
	private String m_fileId;

	SubStorer(
		NPStore store,
		String directory,
		String fileId,
		TimeRange range,
		Collection bandIds)
	{
		super("SubStore", store, range, bandIds);

		m_directory = directory;
		m_fileId = fileId;
	}

	protected void doTask() throws IOException
	{
		// The result of mkdirs is ignored, so a directory that already exists is fine.
		new File(m_directory).mkdirs();

		long segmentSize = getSegmentSize(getStore());
		// One segment beyond getNumSegments, plus the overhead segments SegmentAllocator reports
		// for that count.
		int numSegments = 1 + getNumSegments(getStore());

		numSegments += SegmentAllocator.getNumOverheadSegments(
			(int)segmentSize, numSegments); 

		Log.verbose(this, 402, "Substore needs " + numSegments + " segments.");

		long storeSize = numSegments * segmentSize;
		// Volumes are capped at 1 << 30 = 1,073,741,824 bytes. For example, a 3,000,000,000-byte
		// store gets that cap as its volume size, while a 500,000,000-byte store keeps its own
		// size.
		long volumeSize = (storeSize < (1 << 30)) ? storeSize : (1 << 30);

		NPStore newStore = new NPStore(
			m_directory, 
			m_fileId, 
			storeSize, 
			volumeSize, 
			segmentSize,
			getStore().getMetaManager()); 

		try
		{
			// copy percentage from 0 to 50

			ProgressMonitor copyMonitor =
				new ProgressMonitor(getMonitor(), 0, 50);

			newStore.getManager().copySegmentsFrom(
				copyMonitor,
				getStore().getManager(), 
				getRange(),
				getBandIds());

			getStore().setPaused(false);
			reindexStore(newStore, 50, 100);
		}
		finally
		{
			// Closing in finally releases the new store even when copying or reindexing throws.
			newStore.close();
		}
	}

	protected void taskError()
	{
		// delete substore

		deleteSubstore();
	}

	/**
	 * Deletes the store at m_directory and m_fileId, the same pair that doTask created it with.
	 */
	private void deleteSubstore()
	{
		NPStore.deleteStore(m_directory, m_fileId);
	}
}
