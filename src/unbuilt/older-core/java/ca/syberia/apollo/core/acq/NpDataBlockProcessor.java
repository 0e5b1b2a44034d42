/*
 * Defines how a data block from a band server is processed: each packet goes to the given
 * observer, progress is reported, and the outcome comes back as a DataBlockProcessResponse.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.util.ProgressMonitor;

public interface NpDataBlockProcessor
{
  public DataBlockProcessResponse processDataBlock(NpDataBlock bandInBlock,
                                    BandServer dataSource,
                                    ProgressMonitor progressMonitor,
                                    NpDataBlockObserver observer);
  
  public ProgressMonitor getMonitor();
}
