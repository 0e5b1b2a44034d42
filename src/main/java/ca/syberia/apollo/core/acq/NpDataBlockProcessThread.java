/*
 * Queues received NP data blocks and processes them on a consumer whose buffering is bounded by a
 * memory limit. For each block the consumer attaches the acquisition's structure cache, has the
 * acquisition process it under a child progress monitor, and reports success or failure back to
 * the block. It then passes the packet count and elapsed time to a per-bandserver Reporter, which
 * logs throughput at intervals. The watchdog timeout is reset whenever the progress monitor
 * reports progress and again around the reporting step, so a block that keeps advancing is not
 * seen as stalled.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.util.progress.ProgressMonitorEventObserver;

import java.util.HashMap;
import java.util.Map;

public class NpDataBlockProcessThread extends
	AbstractPacketProcessorService<AddressableNpDataBlock, NpDataBlockProcessThread.NpDataBlockConsumer>
{
	public NpDataBlockProcessThread(DataAcquisition acq,
		final int maxMemoryUsage)
	{
		super(new NpDataBlockConsumer(acq, maxMemoryUsage));
	}

	public void setLogPartialBlocks(boolean logPartialBlocks)
	{
		getConsumer().setLogPartialBlocks(logPartialBlocks);
	}

	public boolean addBlockToProcess(AddressableNpDataBlock block)
	{
		return put(block);
	}

	static class NpDataBlockConsumer
		extends
		ProgressableWatchdogWatchableMemoryBufferedConsumer<AddressableNpDataBlock>
	{
		/**
		 * Shared zero counter used when there is no response; code here only reads it.
		 */
		private static final PacketCounter ZERO_PACKET_COUNTER = new PacketCounter();

		private static final String OPERATION_BLOCK_COMPLETE = "performing block complete actions";
		/**
		 * Reporters are created on first use per bandserver and kept for the consumer's lifetime,
		 * so their totals build up across blocks.
		 */
		private final Map<BandServer, Reporter> m_reporters = new HashMap<BandServer, Reporter>();
		private final DataAcquisition m_acquisition;
		private final ProgressMonitorEventObserver m_watchdogToucher;
		/**
		 * Volatile, so a change made on another thread is seen by the consumer thread on its next
		 * block.
		 */
		private volatile boolean m_logPartialBlocks = false;

		NpDataBlockConsumer(DataAcquisition acq, final int maxMemoryUsage)
		{
			super("NpDataBlockConsumer", maxMemoryUsage);
			m_watchdogToucher = new WatchdogToucher();
			m_acquisition = acq;
			if (Log.isDebug())
			{
				Log
					.debug(this, 20,
						"Creating NpDataBlockConsumer with queue size of "
							+ maxMemoryUsage);
			}
		}

		void setLogPartialBlocks(boolean logPartialBlocks)
		{
			m_logPartialBlocks = logPartialBlocks;
		}

		@Override
		protected void doProcess(AddressableNpDataBlock addressableBlock)
		{
			ProgressMonitor monitor = addressableBlock.getMonitor();
			// Starts at the zero counter so the finally block can read a total even when
			// processing throws before a response arrives.
			PacketCounter numPackets = ZERO_PACKET_COUNTER;
			try
			{
				NpDataBlock block = addressableBlock.getBlock();
				int contentLength = block.getLength();
				BandServer address = addressableBlock.getBandServer();
				block.setStructureCache(m_acquisition.getStructureCache());
				// Each block gets a new child monitor, and the watchdog toucher added next makes
				// progress inside processing reset the timeout.
				setProcessMonitor(new ProgressMonitor("Processing data from "
					+ address, monitor, 100f, false));
				getProcessMonitor().addObserver(m_watchdogToucher);
				DataBlockProcessResponse response = m_acquisition
					.processDataBlock(block, address, getProcessMonitor());
				// A null response counts as zero packets and zero bytes, and is still passed to
				// onSuccess.
				numPackets = response == null ?
					ZERO_PACKET_COUNTER
					: response.getNumPackets();
				incrementNumPackets(numPackets);
				int numBytesProcessed = response == null ?
					0 : response.getNumBytesProcessed();
				addressableBlock.onSuccess(response);
				// Example: a 4096-byte block whose response reports 4000 bytes processed is logged
				// as partial even if it yielded packets, and a block with no packets is logged
				// whatever its byte count.
				if (m_logPartialBlocks
					&& (numPackets.getTotal() < 1 || contentLength > numBytesProcessed))
				{
					Log
						.warning(this, 101,
							"Did not process entire NP data block from "
								+ address + ':' + numPackets + " packets, "
								+ numBytesProcessed + " B of "
								+ contentLength + " B processed");
				}
				if (Log.isDebug() && numPackets.getTotal() > 1)
				{
					Log
						.debug(this, 3, "Completed block from "
							+ address + " for " + numPackets + " packets ("
							+ contentLength + "bytes)");
				}
				setCurrentOperation(OPERATION_BLOCK_COMPLETE);
				// The watchdog is touched both before and after reporting, so the reporter's
				// logging starts and ends with a fresh timeout.
				m_watchdogToucher.progressMade();
				getReporter(address).blockComplete(this, numPackets,
					getProcessMonitor().getTimeElapsed());
				m_watchdogToucher.progressMade();
			}
			catch (RuntimeException e)
			{
				// The block is told of the failure first, then the exception is rethrown to the
				// base consumer.
				addressableBlock.onFailure();
				throw e;
			}
			finally
			{
				// If no one has finished the parent monitor, it is closed here on every path: with
				// logging when more than one packet was processed, quietly otherwise.
				if (monitor != null && !monitor.isDone())
				{
					if (numPackets.getTotal() > 1)
					{
						monitor.setDone(this);
					}
					else
					{
						monitor.setDoneNoLogging(this);
					}
				}
			}
		}

		private Reporter getReporter(BandServer server)
		{
			Reporter reporter = m_reporters.get(server);
			if (reporter == null)
			{
				reporter = new Reporter(server);
				m_reporters.put(server, reporter);
			}
			return reporter;
		}

		@Override
		protected void setWdgTimeout(int val)
		{
			super.setWdgTimeout(val);
		}

		class WatchdogToucher implements ProgressMonitorEventObserver
		{
			/**
			 * Each touch sets the watchdog timeout back to 60 seconds.
			 */
			private static final int WATCHDOG_TIMEOUT_SECONDS = 1 * 60;

			public void complete()
			{
				setWdgTimeout(WATCHDOG_TIMEOUT_SECONDS);
			}

			public void progressMade()
			{
				setWdgTimeout(WATCHDOG_TIMEOUT_SECONDS);
			}
		}
	}

	/**
	 * Keeps per-bandserver totals of packets, blocks and processing time, and writes a verbose log
	 * line once at least 1000 packets have arrived or more than five minutes have passed since the
	 * last report.
	 */
	static class Reporter
	{
		private static final int NUM_PACKET_INTERVAL = 1000;
		private static final long REPORT_INTERVAL_MS = 5 * 60 * 1000;

		private final BandServer m_server;
		private final PacketCounter m_numPackets = new PacketCounter();
		private int m_numPacketsSinceLast = 0;
		private final Counter m_numBlocks = new Counter();
		private long m_numBlocksTotal = 0;
		private long m_processingTime = 0;
		private long m_lastReportTimeMark = MonotonicTime.mark();

		Reporter(BandServer server)
		{
			m_server = server;
		}

		public int getNumPackets()
		{
			return m_numPackets.getTotal();
		}

		void blockComplete(
			ProgressableWatchdogWatchableMemoryBufferedConsumer<AddressableNpDataBlock> consumer,
			PacketCounter numPackets, long elapsedTime)
		{
			m_numPackets.increment(numPackets);
			m_numPacketsSinceLast += numPackets.getTotal();
			m_numBlocks.increment();
			m_processingTime += elapsedTime;

			//check whether it's time to report
			final long nowMark = MonotonicTime.mark();
			// Example: with blocks of 300 packets each, a report is due on the fourth block, when
			// 1200 packets have built up.
			final boolean reportBecausePacketInterval = m_numPacketsSinceLast >= NUM_PACKET_INTERVAL;
			final boolean reportBecauseTimeInterval = MonotonicTime
				.elapsedMillis(m_lastReportTimeMark, nowMark) > REPORT_INTERVAL_MS;
			// Reports, and the reset of the counts since the last report, happen only when verbose
			// logging is on; otherwise those counts and the processing time keep growing.
			if (Log.isVerbose() && (reportBecausePacketInterval || reportBecauseTimeInterval))
			{
				m_lastReportTimeMark = nowMark;
				StringBuilder message = new StringBuilder(
					"Packets received from ");
				message.append(m_server).append(": ");
				// reset() returns the blocks counted since the last report, which are then added
				// to the running block total.
				int numNumBlocksSinceLast = m_numBlocks.reset();
				m_numBlocksTotal += numNumBlocksSinceLast;
				message.append(m_numPacketsSinceLast).append(" in ").append(
					numNumBlocksSinceLast).append(" blocks. ");
				message.append(consumer.toString());
				message.append(". Processing time: ").append(m_processingTime)
					.append(" ms. (Total: ").append(m_numPackets).append(
						" in ").append(m_numBlocksTotal).append(" blocks)");

				Log.verbose(this, 100, message.toString());
				m_numPacketsSinceLast = 0;
				m_processingTime = 0;
			}
		}
	}

}
