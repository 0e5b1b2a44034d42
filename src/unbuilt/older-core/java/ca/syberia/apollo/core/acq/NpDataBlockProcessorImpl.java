/*
 * Walks the packets of one NpDataBlock, hands each to an NpDataBlockObserver wrapped with its
 * BandServer source, and reports progress, timing and how many bytes were consumed. A decode error
 * in the block ends the walk but still counts as completion. Any other exception is logged and
 * yields a byte count that leaves out the last packet read. A monitor passed in wins over the one
 * held by the processor.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

public class NpDataBlockProcessorImpl
  implements NpDataBlockProcessor
{
  /**
   * The block processing monitor.
   */
  private final ProgressMonitor m_blockProgressMonitor;

  public NpDataBlockProcessorImpl()
  {
    this(new ProgressMonitor("Data Block Processing"));
  }
  
  public NpDataBlockProcessorImpl(ProgressMonitor monitor)
  {
    m_blockProgressMonitor = monitor;
  }

  /**
   * @see ca.syberia.apollo.core.acq.NpDataBlockProcessor#getMonitor()
   */
  public ProgressMonitor getMonitor()
  {
    return m_blockProgressMonitor;
  }
  
  /**
   * @see ca.syberia.apollo.core.acq.NpDataBlockProcessor#processDataBlock(ca.syberia.packet.np.core.NpDataBlock,
   *      ca.syberia.apollo.core.acq.BandServer,
   *      ca.syberia.util.ProgressMonitor,
   *      ca.syberia.apollo.core.acq.NpDataBlockObserver)
   */
  public DataBlockProcessResponse processDataBlock(
    NpDataBlock dataBlock, BandServer dataSource,
    ProgressMonitor progressMonitor, NpDataBlockObserver observer)
  {
    // A null monitor argument falls back to the processor's own monitor, which this instance
    // reuses across calls.
    ProgressMonitor monitor =
      (progressMonitor == null ? m_blockProgressMonitor : progressMonitor);

    int numPackets = 0;
    int totalObjectTime = 0;
    int totalStorePutTime = 0;
    int totalObjectCreationTime = 0;
    NPPacket packet = null;

    long overallStart = System.currentTimeMillis();
    try
    {
      try {
        int bytesRead = 0;
        monitor.setPercentDone(0);
        // One wrapper is reused for every packet; only its packet is swapped, so observers get the
        // same object on each call.
        AddressableNPPacket addressablePacket = new AddressableNPPacket(dataSource, null);
        while (dataBlock.hasNextPacket())
        {
            packet = dataBlock.getNextPacket();
            addressablePacket.setPacket(packet);

            // Only the observer call is timed here; the sum goes out as the store-put total.
            long start = System.currentTimeMillis();
            observer.processPacket(addressablePacket);
            long end = System.currentTimeMillis();
            totalStorePutTime += (int) (end - start);

            numPackets++;
            bytesRead += packet.getSize();
            // Percent is integer arithmetic on bytes read so far: 250 bytes of a 1000-byte block
            // gives 25.
            monitor.setPercentDone((100 * bytesRead / dataBlock.getLength()));
        } 
     } 
     catch (NPException e) 
     {
        // A bad packet stops the walk; blockComplete below still runs with the counts reached so
        // far.
        observer.badPacketInBlock(dataBlock);
     } 
  
      long overallEnd = System.currentTimeMillis();
      // Whole elapsed time of the walk, observer calls included.
      totalObjectTime += (int) (overallEnd - overallStart);
      observer.blockComplete(dataBlock, numPackets, totalObjectTime,
          totalStorePutTime, totalObjectCreationTime);
    }
    catch (Exception e)

    {
      if (Log.isError())
      {
        Log.error(
          this,
          7,
          "Error processing data: ",
          e);

      }
      // Bytes up to the next offset minus the last packet read, so that packet counts as
      // unprocessed: a next offset of 1200 with a 200-byte last packet gives 1000.
      int bytesProcessed = dataBlock.getNextOffset();
      if (packet != null)
      {
        bytesProcessed -= packet.getSize();
      }

      return new DataBlockProcessResponse(bytesProcessed, numPackets);
    }
    finally
    {
      // Runs on both return paths, so the monitor ends at 100 either way.
      monitor.setPercentDone(100);
    }

    // On the normal path, including after a bad packet, the block itself reports where its last
    // valid packet ended.
    return new DataBlockProcessResponse(dataBlock.getOffsetToEndOfLastValidPacket(), numPackets);
  }

 
}
