/*
 * Runs as a background thread that feeds packets saved in per-address file storage back into a
 * store acquisition. run copies the addresses from the acquisition's file storage map. For each
 * address it reads chunks sized by the flushing strategy and passes each chunk to a fresh block
 * processor, with this object as observer. Decoded packets then go to processPacketNow, and
 * finished blocks go to doBlockComplete. Progress is split evenly across the addresses under one
 * top-level monitor, which getPercentDone reads. Whether run succeeds or fails, it clears the
 * acquisition's processing-file-storage flag and notifies store availability.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.DataBlockProcessResponse;
import ca.syberia.apollo.core.acq.NpDataBlockObserver;
import ca.syberia.apollo.core.acq.NpDataBlockProcessor;
import ca.syberia.apollo.core.acq.NpDataBlockProcessorImpl;
import ca.syberia.apollo.core.acq.PacketCounter;
import ca.syberia.apollo.core.acq.http.HttpBandServer;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

class ProcessPacketsInFiles extends Thread implements
		NpDataBlockObserver
{
    /**
     * The acquisition that owns the file storage and its lock, and that receives every packet and
     * block-complete callback.
     */
    private final AbstractStoreAcquisition m_storeAcquisition;
	private ProgressMonitor m_monitor;
    
    public ProcessPacketsInFiles(AbstractStoreAcquisition storeAcquisition)
    {
        super(Log.getSimpleName(ProcessPacketsInFiles.class));
        m_storeAcquisition = storeAcquisition;
    }

    /**
     * Returns 0 until run has created the top-level monitor.
     */
    public int getPercentDone()
    {
    	if (m_monitor == null)
    		return 0;
    	else
    		return m_monitor.getPercentDone();
    }
    
    @Override
    public void run()
    {
        AbstractStoreAcquisition acq = m_storeAcquisition;
    	
    	try
    	{
	        if (Log.isDebug())
	            Log.info(this, 60, "Starting to process packets in files");
	        
	        // The loop runs over this copy of the keys, so deleting an address's storage during
	        // the loop does not change the list.
	        List<InetAddress> ipAddresses = new ArrayList<InetAddress>(acq.getFileStorageOfPacketsMap().keySet());
	        
	        m_monitor = new ProgressMonitor("Process Packets In Files");
	        
	        // Each address gets an equal share of the progress: 4 addresses give 25 each. With no
	        // addresses the share is 100, which avoids dividing by zero.
	        float percentPerIpAddress = ipAddresses.size() == 0 ? 100 : 100 / (float) ipAddresses.size();
	        
	        for (InetAddress ipAddress : ipAddresses)
	        {
	            // A child monitor weighted by this address's share, so finishing every address
	            // fills the parent monitor.
	            ProgressMonitor aMonitor = new ProgressMonitor("Process packets from " + ipAddress, m_monitor, percentPerIpAddress, false);
	            // Each address gets its own processor, and numPackets counts only that address's
	            // packets.
	            NpDataBlockProcessor npDataBlockProcessor = new NpDataBlockProcessorImpl();
	            boolean continueLoopingFile = true;
	            PacketCounter numPackets = new PacketCounter();
	            while (continueLoopingFile)
	            {
			        try
			        {
		                NpDataBlock buffer = null;
		                int amountToRead = acq.getFlushingStrategy().getAmountOfDataToReadFromFile();
		                FileStorageOfPackets fileStorageOfPackets;
		                // The read and any deletion happen together under the acquisition's file
		                // storage lock, so other code holding that lock sees either the file or
		                // its removal.
		                synchronized (acq.getFileStorageLock())
		                {
			                fileStorageOfPackets = acq.getFileStorageOfPackets(ipAddress);
			                if (fileStorageOfPackets != null)
			                	buffer = fileStorageOfPackets.getPackets(amountToRead);
			                
			                // A missing buffer, or a read of at most half the requested amount,
			                // means the file is drained. With amountToRead 64000, a 32000-byte
			                // read ends the loop. The storage is deleted here, but that last
			                // buffer is still processed below.
			                if (buffer == null || buffer.getLength() <= (amountToRead / 2))
			                {
			                	acq.deleteFileStorageOfPackets(ipAddress);
			                    continueLoopingFile = false;
			                }
		                }
		                
		                if (buffer != null)
		                {
			                if (Log.isVerbose())
			                    Log.verbose(this, 68, "Processing Data Block from " + ipAddress + " " + buffer.getLength() + "B from file " + (fileStorageOfPackets == null ? "" : fileStorageOfPackets.getFileId()));

			                long usedSpace = fileStorageOfPackets == null ? 1 : fileStorageOfPackets.getUsedSpace();

		                    // The weight is usedSpace divided by amountToRead in whole numbers.
		                    // For example, 1,000,000 bytes used with 250,000-byte reads gives 4.
		                    // Anything smaller than one chunk gives 0.
		                    ProgressMonitor monitor = new ProgressMonitor(aMonitor, Math.max(1, usedSpace) / amountToRead, false);

		                    // The address is wrapped as the block's band server. Passing this as
		                    // observer routes packets and block completion back to the
		                    // acquisition.
		                    DataBlockProcessResponse response = npDataBlockProcessor.processDataBlock(buffer, new HttpBandServer(ipAddress), monitor, this);
		                    numPackets.increment(response.getNumPackets());
		                }

		                // Yields to other threads after each chunk.
		                Thread.yield();
			        }
			        catch (Exception e)
			        {
			            // A failure affects only this address: its storage is deleted and the
			            // outer loop moves on to the next address.
			            Log.error(this, 58, "Problem reading file storage of Packets for " + ipAddress, e);
	                    acq.deleteFileStorageOfPackets(ipAddress);
			            continueLoopingFile = false;
			        }
	            }
	            if (Log.isVerbose())
	                Log.verbose(this, 84, "Finished processing packets from " + ipAddress + " in file: " + numPackets);
	        }
	        
	        if (Log.isInfo())
	            Log.info(this, 61, "Finished processing packets in all files");
    	}
    	catch (Exception e)
    	{
            // Catches failures outside the per-address loop, such as reading the map or the
            // flushing strategy, so the finally block still runs.
            Log.error(this, 83, "Error processing file storage of packets", e);
    	}
    	finally
    	{
	        // The flag is cleared first, then availability is announced, then the monitor is
	        // marked done. This runs on every exit from run.
	        acq.setProcessingFileStorage(false);
	        
	        acq.notifyStoreAvailable(true);
	        if (m_monitor != null)
		        m_monitor.setDone(this);
    	}
    }
    
    /**
     * Each packet decoded from a file block goes straight to the acquisition with the flag set to
     * true, while SynchronousStoreAcquisition passes false for live packets.
     */
    public void processPacket(AddressableNPPacket addressablePacket)
    {
        m_storeAcquisition.processPacketNow(addressablePacket, true);
    }

    /**
     * Bad packets in a block are ignored.
     */
    public void badPacketInBlock(NpDataBlock block)
    {
    }

    /**
     * Only the block's length and the monitor are passed on; the packet counts and timings are
     * dropped.
     */
    public void blockComplete(NpDataBlock dataBlock, PacketCounter numPackets, int totalObjectTime, int totalStorePutTime, int totalObjectCreationTime, ProgressMonitor monitor)
    {
        m_storeAcquisition.doBlockComplete(dataBlock.getLength(), monitor);
    }

}
