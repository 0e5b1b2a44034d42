/*
 * Drains packets stored in files, one stored address at a time, feeding each file's data to a
 * block processor and routing the decoded packets back to the shared acquisition object. Each
 * address's storage is read in blocks while holding the acquisition's file-storage lock and then
 * processed outside that lock. The storage is deleted once a short block, no block or an error is
 * seen. When the thread ends, normally or not, it clears the processing flag and reports the store
 * as available.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.NpDataBlockObserver;
import ca.syberia.apollo.core.acq.NpDataBlockProcessorImpl;
import ca.syberia.apollo.core.acq.http.HttpBandServer;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This runnable processes packets in a file.
 *
 * It reads packets from the file in chunks and then gives
 * these packets to the NpDataBlockProcessorImpl.
 *
 * It holds a chunk of the file in memory
 * when it processes a chunk of the file.
 *
 */
class ProcessPacketsInAFile extends Thread implements NpDataBlockObserver {

    /**
     * Shared owner of the per-address file storage, its lock object and packet handling; the
     * thread and its callbacks all delegate to it.
     */
    private final StoreAcquisitionImpl m_storeAcquisition;
    private ProgressMonitor m_monitor;


    public ProcessPacketsInAFile(StoreAcquisitionImpl storeAcquisition)
    {
      super("ProcessPacketsInAFile");
      m_storeAcquisition = storeAcquisition;
    }


    /**
     * Reports 0 until run has created the monitor, so callers may poll before the thread starts.
     */
    public int getPercentDone()
    {
      if (m_monitor == null)
      {
        return 0;
      }
      return m_monitor.getPercentDone();
    }

    public void run() {

        try{
            if (Log.isDebug()) Log.info(this, 60,  "Starting to process packets in a file");
            // Keys are copied into a list because entries are deleted from the map during the
            // loop.
            List ipAddresses = new ArrayList(m_storeAcquisition.getFileStorageOfPacketsMap().keySet());

            m_monitor = new ProgressMonitor("ProcessPacketsInAFile");

            for (Iterator it = ipAddresses.iterator(); it.hasNext(); ) {
                String ipAddress = (String) it.next();

                // Each address gets a child monitor starting at the current percent with an
                // integer share, e.g. 3 addresses give 33 each, reaching 99; the finally block
                // sets 100. With no addresses this line is never reached, so there is no division
                // by zero.
                ProgressMonitor aMonitor = new ProgressMonitor(m_monitor, m_monitor.getPercentDone(), (100/ipAddresses.size()));


                NpDataBlockProcessorImpl npDataBlockProcessor = new NpDataBlockProcessorImpl(aMonitor);
                boolean continueLoopingFile = true;
                while (continueLoopingFile) {

                    try {
                        NpDataBlock buffer = null;
                        // Reads and the delete decision share the acquisition's lock, so a storage
                        // object is not read while it is being deleted.
                        synchronized(m_storeAcquisition.m_synchFileStorageObject) {
                            if(m_storeAcquisition.getFileStorageOfPackets(ipAddress) != null) {
                                // only process smaller sized reads
                                buffer = m_storeAcquisition.getFileStorageOfPackets(ipAddress).getPackets(513024);
                            }


                            // a short read means the end of the file storage was reached
                            if (buffer == null || (buffer.getLength() <= 256512)) {
                                // A block larger than 256512 but no larger than the 513024
                                // requested keeps the loop going, while a block of 256512 or less
                                // is still processed once below before the loop ends.
                                m_storeAcquisition.deleteFileStorageOfPackets(ipAddress);
                                continueLoopingFile = false;
                            }
                        }

                        // Processing is done outside the lock, so other users of the storage are
                        // not blocked while packets are decoded.
                        if (buffer != null) {
                            if (Log.isVerbose()) Log.verbose(this, 68, "Processing Data Block from " + ipAddress+ " " + buffer.getLength() + "B from file.");
                            npDataBlockProcessor.processDataBlock(buffer,
                                                                  new HttpBandServer(ipAddress),
                                                                  null,
                                                                  this);
                        }
                        Thread.yield();
                    } catch (Exception e) {
                        Log.error(this, 58, "Problem reading file storage of Packets for " + ipAddress , e);
                        // Any read or processing error discards the rest of this address's storage
                        // and moves on to the next address.
                        m_storeAcquisition.deleteFileStorageOfPackets(ipAddress);
                        continueLoopingFile = false;
                    }
                }


                if (Log.isVerbose()) Log.verbose(this, 84,  "Finished processing packets from " + ipAddress + " in file");


            }
            if (Log.isInfo()) Log.info(this, 61, "Finished processing packets in all files");
        } catch (Exception e) {
            Log.error(this, 83, "Error processing file storage of packets", e);

        } finally {
            // Runs even after an exception, so the store is marked available again whatever the
            // outcome.
            m_storeAcquisition.setProcessingFileStorage(false);

            m_storeAcquisition.notifyStoreAvailable(true);
            m_monitor.setPercentDone(100);
        }
    }


    public void processPacket(AddressableNPPacket addressablePacket) {
        m_storeAcquisition.processPacket(addressablePacket, true);
    }

    /**
     * Each finished block is logged, and its length is passed to the acquisition's periodic
     * processing.
     */
    public void blockComplete(NpDataBlock dataBlock, int numPackets, int totalObjectTime, int totalStorePutTime, int totalObjectCreationTime) {
        m_storeAcquisition.logProcessingInfo(dataBlock.getLength(), numPackets, totalObjectTime, totalStorePutTime, totalObjectCreationTime);

        m_storeAcquisition.performPeriodicProcessing(dataBlock.getLength());

    }

    /**
     * Bad packets are ignored here.
     */
    public void badPacketInBlock(NpDataBlock block) {
    }

}
