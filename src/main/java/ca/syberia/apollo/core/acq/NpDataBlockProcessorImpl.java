/*
 * Walks an NP data block packet by packet, wrapping each packet with its bandserver, handing it to
 * the observer and advancing the progress monitor by the packet's size. After the walk it calls
 * the observer's block-complete callback with counts and timing, closes the monitor, and updates a
 * per-bandserver tracker that logs when a block yields no valid packets. The returned response
 * gives how many bytes of the block were consumed and the packet counts. On an unexpected
 * exception, the bytes up to the last packet read are reported instead.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.logging.LogMessageThrottle;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class NpDataBlockProcessorImpl implements NpDataBlockProcessor
{
	/**
	 * One tracker per bandserver, created for its first block; code here never removes one.
	 */
	private final Map<BandServer, PacketTracker> m_noPacketTrackers = new HashMap<BandServer, PacketTracker>();

	public DataBlockProcessResponse processDataBlock(NpDataBlock dataBlock,
		BandServer dataSource, ProgressMonitor aMonitor,
		NpDataBlockObserver processor)
	{
		ProgressMonitor monitor = aMonitor == null
			? new ProgressMonitor("Process Data Block")
			: aMonitor;
		PacketCounter numPackets = new PacketCounter();
		int totalPacketTimeMillis = 0;
		int totalStorePutTimeMillis = 0;
		int totalPacketCreationTime = 0;
		NPPacket packet = null;
		long overallStartTimeMark = MonotonicTime.mark();
		try
		{
			// Track what % done is processing the packets
			float percentDoneAfterPacketsProcessed = 80.0F;
			// Packets advance the monitor by their size, adding up to 80 percent in total.
			// Example: a 1000-byte block gives 0.08 per byte, so a 250-byte packet adds 20.
			float percentPerByte = percentDoneAfterPacketsProcessed
				/ dataBlock.getLength();
			try
			{
				while (dataBlock.hasNextPacket())
				{
					packet = dataBlock.getNextNpPacket();
					AddressableNPPacket addressablePacket = new AddressableNPPacket(
						dataSource, packet);
					long startTimeMark = MonotonicTime.mark();
					processor.processPacket(addressablePacket);
					// Only the observer call is timed here, so the store-put total stays separate
					// from the overall block time.
					totalStorePutTimeMillis += MonotonicTime
						.elapsedMillis(startTimeMark);
					numPackets.increment(packet);
					int packetSize = packet.getSize();
					monitor.incrementPercentDone(
						this,
						packetSize * percentPerByte,
						false);
				}
			}
			catch (NPException e)
			{
				// A bad packet ends the walk early; the observer is told, the packets before it
				// still count, and block completion still runs.
				processor.badPacketInBlock(dataBlock);
			}
			totalPacketTimeMillis += MonotonicTime.elapsedMillis(
				overallStartTimeMark);
			processor.blockComplete(dataBlock, numPackets, totalPacketTimeMillis,
				totalStorePutTimeMillis, totalPacketCreationTime, monitor);
		}
		catch (Exception e)
		{
			Log.error(this, 7, "Error processing data: ", e);
			// On a failure, consumed bytes come from the block's next offset minus the size of the
			// last packet read, so that packet counts as unprocessed.
			int bytesProcessed = dataBlock.getNextOffset();
			if (packet != null)
			{
				bytesProcessed -= packet.getSize();
			}
			return new DataBlockProcessResponse(bytesProcessed, numPackets);
		}
		finally
		{
			// The finally block runs on both the normal and the error path, so the monitor is
			// always closed and the tracker always updated.
			if (numPackets.getTotal() > 1)
			{
				monitor.setDone(this, Log.DEBUG, numPackets + " packets");
			}
			else
			{
				monitor.setDoneNoLogging(this);
			}
			getPacketTracker(dataSource).packetsReceived(dataBlock, numPackets);
		}
		// On success, only bytes up to the end of the last valid packet count as processed.
		return new DataBlockProcessResponse(
			dataBlock.getOffsetToEndOfLastValidPacket(), numPackets);
	}

	private PacketTracker getPacketTracker(BandServer dataSource)
	{
		PacketTracker tracker = m_noPacketTrackers.get(dataSource);
		if (tracker == null)
		{
			tracker = new PacketTracker(dataSource);
			m_noPacketTrackers.put(dataSource, tracker);
		}
		return tracker;
	}

	private static class PacketTracker
	{
		/**
		 * Throttles the repeated no-valid-packets warning for this bandserver.
		 */
		private final LogMessageThrottle m_logger = new LogMessageThrottle(
			1000 * 60 * 60); //one hour
		private final BandServer m_bandServer;
		private PacketCounter m_previousBlockNumPackets = null;

		PacketTracker(BandServer bandServer)
		{
			m_bandServer = bandServer;
		}

		/**
		 * A block with no packets logs a throttled warning. Otherwise a verbose line is logged
		 * only if this tracker has seen no earlier block. The previous count is stored for every
		 * block, empty ones included.
		 */
		void packetsReceived(NpDataBlock dataBlock, PacketCounter numPackets)
		{
			if (numPackets.getTotal() == 0)
			{
				m_logger.report(this, 1, Log.WARNING,
					"No valid packets received from "
						+ m_bandServer
						+ " (block header: "
						+ getHeaderAsString(dataBlock));
			}
			else if (m_previousBlockNumPackets == null)
			{
				Log.verbose(this, 2,
					"Now receiving valid packets from " + m_bandServer);
			}
			m_previousBlockNumPackets = numPackets;
		}

		private String getHeaderAsString(NpDataBlock dataBlock)
		{
			// If reading the first four bytes throws ArrayIndexOutOfBoundsException, rawBytes
			// stays null and an empty string is returned.
			byte[] rawBytes = null;
			try
			{
				rawBytes = dataBlock.getRawBytes(0, 4);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				//ignore
			}
			if (rawBytes == null)
			{
				return "";
			}
			// The header is shown as UTF-8 text followed by its value as a big-endian int in hex;
			// if the charset is unavailable, only the hex is returned.
			String hexString = Integer.toHexString(BigEndian.readInt(rawBytes, 0));
			try
			{
				return new String(rawBytes, "UTF-8") + "(0x"
					+ hexString + ")";
			}
			catch (UnsupportedEncodingException e)
			{
				return hexString;
			}
		}
	}
}
