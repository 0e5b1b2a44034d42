/*
 * Background thread that replays packets saved in per-address file storage into the store
 * acquisition. For each address it reads blocks under the store's file-storage lock and feeds them
 * to a block processor, which calls back processPacket and blockComplete here. It deletes that
 * storage once the file runs out or a read fails. When it finishes, even after an error, it clears
 * the processing flag, announces the store as available and sets progress to 100.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.NpDataBlockObserver;
import ca.syberia.apollo.core.acq.NpDataBlockProcessorImpl;
import ca.syberia.apollo.core.acq.http.HttpBandServer;
import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ProcessPacketsInAFile
    extends Thread
    implements NpDataBlockObserver {

    private final StoreAcquisitionImpl m_storeAcquisition;
    private ProgressMonitor               m_monitor;

    public ProcessPacketsInAFile(StoreAcquisitionImpl storeAcquisition) {
        super("ProcessPacketsInAFile");
        m_storeAcquisition = storeAcquisition;
    }

    public int getPercentDone() {
        if (m_monitor == null)
            return 0;
        return m_monitor.getPercentDone();
    }

     public void run() {
        try {
            if (Log.isDebug()) Log.info(this, 60, "Starting to process packets in a file");

            // The keys are copied first, so deleting storage inside the loop does not change the
            // list being walked.
            List ipAddresses = new ArrayList(m_storeAcquisition.getFileStorageOfPacketsMap().keySet());

            m_monitor = new ProgressMonitor("ProcessPacketsInAFile");
            for (Iterator it = ipAddresses.iterator(); it.hasNext();) {
                String ipAddress = (String) it.next();
                // Each address gets an equal share of the parent monitor, starting at its current
                // percent; with 3 addresses each share is 100/3 = 33.
                ProgressMonitor aMonitor = new ProgressMonitor(m_monitor, m_monitor.getPercentDone(), 100/ipAddresses.size());
                NpDataBlockProcessorImpl npDataBlockProcessor = new NpDataBlockProcessorImpl(aMonitor);

                boolean continueLoopingFile = true;
                while (continueLoopingFile) {
                    try {
                        NpDataBlock buffer = null;
                        // The lock is held only for the read and a possible delete, not while the
                        // block is processed.
                        synchronized (m_storeAcquisition.m_synchFileStorageObject) {
                            if (m_storeAcquisition.getFileStorageOfPackets(ipAddress) != null) {
                                buffer = m_storeAcquisition.getFileStorageOfPackets(ipAddress).getPackets(513024);
                            }
                            // a short block means the end of the file has been reached
                            if (buffer == null  ||  buffer.getLength() <= 256512) {
                                m_storeAcquisition.deleteFileStorageOfPackets(ipAddress);
                                continueLoopingFile = false;
                            }
                        }
                        // The last, short block is still processed after its storage has been
                        // deleted.
                        if (buffer != null) {
                            if (Log.isVerbose()) Log.verbose(this, 68, "Processing Data Block from " + ipAddress + " " + buffer.getLength()+ "B from file.");
                            npDataBlockProcessor.processDataBlock(buffer, new HttpBandServer(ipAddress), null, this);
                        }
                        // Yields between blocks so other threads get to run during a long replay.
                        Thread.yield();
                    }
                    catch (Exception e) {
                        // A failure on one address deletes its storage and moves on to the next
                        // address.
                        Log.error(this, 58, "Problem reading file storage of Packets for " + ipAddress, e);
                        m_storeAcquisition.deleteFileStorageOfPackets(ipAddress);
                        continueLoopingFile = false;
                    }
                }
                if (Log.isVerbose()) Log.verbose(this, 84, "Finished processing packets from " + ipAddress + " in file");
            }
            if (Log.isInfo()) Log.info(this, 61, "Finished processing packets in all files");
        }
        catch (Exception e) {
            Log.error(this, 83, "Error processing file storage of packets", e);
        }
        finally {
            m_storeAcquisition.setProcessingFileStorage(false);
            m_storeAcquisition.notifyStoreAvailable(true);
            m_monitor.setPercentDone(100);
        }
     }

     /**
      * Called by the block processor for each packet it decodes; the store acquisition does the
      * rest.
      */
     public void processPacket(AddressableNPPacket addressablePacket) {
        m_storeAcquisition.processPacket(addressablePacket, true);
     }

     public void blockComplete(
        NpDataBlock dataBlock,
        int numPackets,
        int totalObjectTime,
        int totalStorePutTime,
        int totalObjectCreationTime) {
        m_storeAcquisition.logProcessingInfo(dataBlock.getLength(), numPackets, totalObjectTime, totalStorePutTime, totalObjectCreationTime);
        // The byte count of each finished block goes to both logging and periodic processing.
        m_storeAcquisition.performPeriodicProcessing(dataBlock.getLength());
    }

    /**
     * Bad packets are ignored.
     */
    public void badPacketInBlock(NpDataBlock in) {
    }


}
