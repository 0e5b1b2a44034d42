package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.field.BandId;

import java.util.List;

/**
 * Provides an interface to bands that need to be archived
 */

public interface ArchiveBandProvider
{
	/**
	 * Get a list of time series bands to archive after a given time.
	 * @param startTimeNanos start time for the band activity in nanoseconds since the epoch
	 * @return a {@code List<BandId>} with the bands to archive
	 */
	List<BandId> getTimeSeriesBandsToArchive(long startTimeNanos);
}
