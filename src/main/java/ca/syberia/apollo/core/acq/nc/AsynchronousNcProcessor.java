package ca.syberia.apollo.core.acq.nc;

import ca.syberia.apollo.core.acq.AbstractPacketProcessorService;
import ca.syberia.apollo.core.acq.AddressableSizable;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.ProgressableWatchdogWatchableMemoryBufferedConsumer;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketFactory;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

/**
 * An <code>AsynchronousNcProcessor</code> is responsible for accepting
 * data from the band servers, wrapping the data with its band server and
 * placing it on a queue for asynchronous processing by DataAcquisition.
 * 
 */
public class AsynchronousNcProcessor extends AbstractPacketProcessorService<AddressableSizable<ByteArray>, AsynchronousNcProcessor.NcProcessorThread>
{
	/**
	 * Constructor for AsynchronousNcProcessor.
	 */
	public AsynchronousNcProcessor(final int maxMemory)
	{
		super(new NcProcessorThread(maxMemory));
	}
		
	/**
	 * Puts the NC packet bytes from the given <code>BandServer</code> 
	 * on the asynchronous processing queue.
	 */
	public void put(final BandServer bandServer, final ByteArray byteArray)
	{
		// The bytes are wrapped with their source so the consumer thread can name the server when
		// a packet turns out to be invalid.
		put(new AddressableSizable<ByteArray>(bandServer, byteArray));
	}

	/**
	 * A <code>NcProcessorThread</code> processes the ByteArray from an NC server.
	 */
	static class NcProcessorThread extends ProgressableWatchdogWatchableMemoryBufferedConsumer<AddressableSizable<ByteArray>>
	{
		public NcProcessorThread(final int maxMemoryBuffered)
		{
			super(Log.getSimpleName(NcProcessorThread.class), maxMemoryBuffered);
		}

		@Override
		protected void doProcess(final AddressableSizable<ByteArray> bandServerBytes)
		{
			final BandServer bandServer = bandServerBytes.getBandServer();
			final ByteArray byteArray = bandServerBytes.getObject();
			try	{
				// Parsing happens here on the consumer thread, not in put(). The caller of put
				// only queues raw bytes.
				final NcPacket packet = NcPacketFactory.get().create(byteArray);
				DataAcquisitionFinder.get().processNcPacket(new AddressableNcPacket(bandServer, packet));
			}
			catch (final Exception e) {
				Log.warning(this, 210, "Invalid NC packet received from " + bandServer, e);
			}
		}
	}
}
