package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.retrieval.store.retrieval.RetrievalConstants;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalException;
import ca.syberia.range.TimeRange;

import java.io.File;
import java.io.IOException;

/**
 * INCLUDED_SOH_TRIDENT305 holds only instrument SOH, a subset of INCLUDED_SOH. doArchive returns
 * the bytes of retrieved data put into the archive.
 */
public interface Archiver {

  /** The SOH which will be included in the archive */
  RetrievalConstants.Output[] INCLUDED_SOH = new RetrievalConstants.Output[] {
    RetrievalConstants.Output.ENVIRONMENT_SOH
    ,RetrievalConstants.Output.GPS_TIME_SOH
    ,RetrievalConstants.Output.GPS_SATELLITE_SOH
    ,RetrievalConstants.Output.INSTRUMENT_SOH
  };

  /** The SOH which will be included in the archive for all Trident 305 units */
  RetrievalConstants.Output[] INCLUDED_SOH_TRIDENT305 = new RetrievalConstants.Output[] {
    RetrievalConstants.Output.INSTRUMENT_SOH
  };

  /**
   * Create an archive file in the given destination context
   * @param destination
   * @param periodNanos the length of time to archive
   * @param requestedRange the time period of archive (may also include bands)
   * @return the amount of data (bytes) retrieved which were included in the archive
   * @throws RetrievalException if an error occurs retrieving data
   * @throws IOException if an error occurs writing to the file
   */
  long doArchive (File destination, long periodNanos, TimeRange requestedRange) throws RetrievalException, IOException;

}
