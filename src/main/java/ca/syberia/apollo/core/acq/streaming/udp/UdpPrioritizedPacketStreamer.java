package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.acq.streaming.AbstractPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.nt.ByteConsumer;
import ca.syberia.apollo.core.nt.DatagramEndpointsUpdater;
import ca.syberia.packet.core.Packet;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Implements data streaming over UDP.
 * 
 */
public class UdpPrioritizedPacketStreamer<P extends Packet> extends AbstractPrioritizedPacketStreamer<P>
{
	/**
	 * The limit is 2000 ms. Slower sends are logged, but only when verbose logging is on.
	 */
	private static final long THRESHOLD_TOO_LONG_TO_SEND_MS = Time.secondsToMillis(2L);
	/**
	 * This is static, so it applies to every UDP streamer. This class only ever sets it to true,
	 * and volatile makes the change visible to streaming threads.
	 */
	static volatile boolean s_shouldSetPacketPriorities = false; 
    private final ByteConsumer m_consumer;
    private final DatagramEndpointsUpdater m_updater;
    private final UdpStreamingResourceHelper m_helper;
    
    
    /**
     * @param helper
     *        A helper object providing convenience methods to combine database configuration for the given streaming endpoint
     * @param secondaryQueue
     *        The secondary queue to use only when the primary contains no data packets
     * @param consumer
     *        Consumer of the streamed spackets
     * @param updater
     *        Allows the managing of udp endpoint destinations
     */
    public UdpPrioritizedPacketStreamer(final UdpStreamingResourceHelper helper, final PacketQueue<P> secondaryQueue, final ByteConsumer consumer, final DatagramEndpointsUpdater updater)
    {
        super(secondaryQueue);
        m_helper = helper;
        m_consumer = consumer;
        m_updater = updater;
    }


    /**
     * Turn on TOS setting for packets for QoS. This is OFF by default.
     */
	public static void turnOnPacketPrioritySetting()
	{
		// Once on, it stays on for every instance for the life of the class.
		s_shouldSetPacketPriorities = true;
	}
	
	
	/**
	 * Send a packet using priority settings if applicable. The order of calls is
	 * <ul> 
	 * <li>update priority</li>
	 * <li>prePut on observer</li>
	 * <li>attempt send</li>
	 * <li>postPut on observer (with number of bytes sent successfully)</li>
	 * </ul>
	 *    
	 */
	@Override
	public void streamPacket(final PacketAndStatus<P> packetAndStatus, final PrioritizedPacketStreamer.PacketStreamerObserver<P> observer) throws IOException
	{
		if (s_shouldSetPacketPriorities)
		{
			if (packetAndStatus.isSecondary())
			{
				// A null band id counts as non-meta, so such packets get the lower secondary
				// priority.
				if (packetAndStatus.getPacket().getBandId() != null && packetAndStatus.getPacket().getBandId().isMeta())
				{
					// not ideal since this might be filling up, but no way to guarantee order so send first anyways
					m_updater.setPacketPriority(0x28); // same priority as primary packets
				}
				else
				{
					m_updater.setPacketPriority(0x38); // priority for other secondary packets
				}
			}
			else
			{
				m_updater.setPacketPriority(0x28); // priority for primary packets
			}
		}
        
        // The priority is set on the shared updater before the send. Packets go out with whatever
        // priority was last set, and when the setting is off nothing is changed.
        send(packetAndStatus, observer);
    }


	/**
	 * Exhibit logic in common with classes that implement streaming over UDP
	 * 
	 * @param packetAndStatus
	 * @return
	 * @throws IOException
	 */
    private int send(final PacketAndStatus<P> packetAndStatus, final PrioritizedPacketStreamer.PacketStreamerObserver<P> observer) throws IOException
    {
        // create bytes from packet
        final P packet = packetAndStatus.getPacket();
        ByteArray bytesArray = packet.getByteArray();
        
        // Packets not backed by a byte array are serialized through write() into a new array.
        if (bytesArray == null)
        {
            // For whatever reason the packets isn't backed by the byte array, so create one.
            final ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            final DataOutput dataOutput = new DataOutputStream(byteArrayStream);
            packet.write(dataOutput);
            byte[] bytes = byteArrayStream.toByteArray();
            bytesArray = new ByteArray(bytes);
        }
        
        // An empty packet returns 0 without calling the observer or the consumer.
        if (bytesArray.getLength() > 0)
        {
            // The size is logged at 5000 bytes or more, only in debug.
            if (Log.isDebug() && bytesArray.getLength() >= 5000)
            {
                Log.debug(this, 20, "Sending a large packet (" + bytesArray.getLength() + " bytes): " + packet);
            }

            long startSendMark = 0L;
            if (Log.isVerbose())
            {
                // The mark is taken only in verbose mode, since the elapsed check below is also
                // verbose-only.
                startSendMark = MonotonicTime.mark();
            }
            
        	// prePut is always followed by postPut unless put throws something other than
        	// IllegalArgumentException.
        	observer.prePut();
            int length = 0;
            try
            {
                length = getByteConsumer().put(bytesArray);
            }
            catch (final IllegalArgumentException ex)
            {
            	// Since there's no way to know for sure if the exception is simply a packet size of 0 or MTU violation, we will
            	// globally trap the exception and just log - if even the first UDP packet of a multipart is too big, it's probably 
            	// a bad idea to try further packets
                Log.error(this, 103, "Could not consume " + packet, ex);
            }
            // After an IllegalArgumentException the length is still 0, so postPut reports 0 bytes
            // and no IOException is raised.
            observer.postPut(packetAndStatus, length);

            // A negative length is reported to the observer before the IOException is thrown.
            if (length < 0)
            {
                throw new IOException("Failed to send packet " + packet);
            }
            
            if (Log.isVerbose())
            {
                final long elapsedMillis = MonotonicTime.elapsedMillis(startSendMark);
                if (elapsedMillis > THRESHOLD_TOO_LONG_TO_SEND_MS)
                {
                    Log.verbose(this, 402, "Took longer than expected to send packet (" + elapsedMillis + "ms): " + packet);
                }
            }
            
            return length;
        }
        else
        {
            return 0;
        }
    }


	/**
	 * @return the consumer that sent packets will be given to
	 */
    private ByteConsumer getByteConsumer()
    {
        return m_consumer;
    }


    /**
     *@return the address this streamer sends to, or null if no address update is available
     */
    @Override
    public InetAddress getDestinationAddress()
    {
        if (m_updater != null)
        {
            return m_updater.getDestinationAddress();
        }
        else
        {
            return null;
        }
    }
    
    
    /**
     * 
     * @return the port this streamer sends to, or -1 if none is set or available from the updater
     */
    @Override
    public int getDestinationPort()
    {
        if (m_updater != null)
        {
            return m_updater.getDestinationPort();
        }
        else
        {
            return -1;
        }
    }


	@Override
	public void updateConfiguration() throws UnknownHostException 
	{
		// The destination is resolved through the helper first, so an UnknownHostException leaves
		// the updater's current destination unchanged.
		m_updater.updateDestination(m_helper.getDestination());
		
	}

}
