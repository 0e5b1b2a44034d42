/*
 * A daemon thread sends a query and an announcement, then loops: it listens until a receive fails,
 * announces, and listens again. Every receive waits up to ANNOUNCE_INTERVAL, and any datagram
 * restarts the wait. So re-announcing happens only after 30 s of silence or another I/O error.
 * Each message is 8 bytes: type, then instrument id, both as big-endian ints. Matching queries get
 * a unicast reply, and every other type records the sender. Senders are kept in a set guarded by
 * its own lock.
 */
package ca.syberia.apollo.discovery;

import ca.syberia.np.InstrumentId;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;

public class Discovery extends Thread
{
	private static final int SIZE_MESSAGE = 8;

	private static final int ANNOUNCE_INTERVAL = 30000;
	private static final int MESSAGE_QUERY = 1;

	private static final int MESSAGE_ANNOUNCEMENT = 2;

	private static final int MESSAGE_REPLY = 3;
	private HashSet m_instruments = new HashSet();
	private InstrumentId m_instrumentId;
	/**
	 * The flag is volatile because shutdown sets it from another thread while run polls it.
	 */
	private volatile boolean m_quit;
	private DiscoveryTransport m_transport;
	/**
	 * Only the first failure of a run of send failures is logged, and a successful send resets the
	 * flag.
	 */
	private boolean m_failureLogged = false;

	public Discovery(InstrumentId id,DiscoveryTransport transport)
	{
		setDaemon(true);
		m_instrumentId = id;
		m_transport = transport;
	}

	public void run()
	{
		// The query carries the id of InstrumentId.UNKNOWN.
		sendMessage(null, MESSAGE_QUERY, InstrumentId.UNKNOWN);
		sendMessage(null, MESSAGE_ANNOUNCEMENT, m_instrumentId);

		while(!m_quit)
		{
			listenMessages();

			if(!m_quit)
			{
				sendMessage(null, MESSAGE_ANNOUNCEMENT, m_instrumentId);
			}
		}
	}

	public Iterator getInstruments()
	{
		synchronized(m_instruments)
		{
			// Copying under the lock gives callers a snapshot that later additions cannot disturb.
			return new HashSet(m_instruments).iterator();
		}
	}

	public void shutdown()
	{
		m_quit = true;
		// Closing the transport unblocks a receive waiting on its socket, so the listen loop ends
		// without waiting out the timeout.
		m_transport.close();

		interrupt();
	}

	private void listenMessages()
	{
		if(Log.isDebug())
			Log.debug(this, 10, "Listening for discovery messages");

		try
		{
			// The loop only exits through an IOException, normally the receive timeout, which
			// returns control to run for the next announcement.
			for(;;)
			{
				Message message;
				DiscoveryPacket packet = m_transport.receiveMessage(SIZE_MESSAGE, ANNOUNCE_INTERVAL);

				if(packet != null)
				{
					// Packets of any other size are logged and ignored. Because the buffer is
					// exactly 8 bytes, longer datagrams arrive truncated to 8 and still pass this
					// check.
					if(packet.getLength() == SIZE_MESSAGE)
					{
						message = parseMessage(packet.getData());

						if(Log.isDebug())
							Log.debug(this, 8, "Received message, type:"+message.getType()+", id: "+message.getInstrumentId()+", ip: "+packet.getAddress().getHostAddress());

						if(message.getType() == MESSAGE_QUERY)
						{
							// A query with id -1 asks every instrument, and otherwise only the
							// instrument with that id replies.
							if(message.getInstrumentId() == -1 || message.getInstrumentId() == m_instrumentId.getInstrumentId())
							{
								sendMessage(packet.getAddress(), MESSAGE_REPLY, m_instrumentId);
							}
						}
						else
						{
							// Announcements, replies and any unknown type all record the sender
							// with the current time.
							addNetworkInstrument(new NetworkInstrument(new InstrumentId(message.getInstrumentId()),packet.getAddress(),System.currentTimeMillis()));
						}
					}
					else if(Log.isVerbose())
						Log.verbose(this, 8, "Received bad discovery inquiry, bytes:"+packet.getLength());
				}
			}
		}
		catch(IOException ex) {  }
	}

	private void addNetworkInstrument(NetworkInstrument instrument)
	{
		if(Log.isVerbose())
			Log.verbose(this, 8, "Received instrument:"+instrument.toString());

		synchronized(m_instruments)
		{
			// HashSet.add keeps an existing equal element, so a known instrument keeps its first
			// address and time.
			m_instruments.add(instrument);
		}
	}

	private Message parseMessage(byte[] buffer)
		throws IOException
	{
		ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
		DataInputStream dataStream = new DataInputStream(byteStream);
		int type = dataStream.readInt();
		int id = dataStream.readInt();

		return new Message(type, id);
	}

	private void sendMessage(InetAddress address, int type, InstrumentId id)
	{
		try
		{
			if(Log.isDebug())
				Log.debug(this, 9, "Sending Discovery, type: "+type);

			byte[] message = createMessage(type, id);

			m_transport.sendMessage(address, message);

			m_failureLogged = false;
		}
		catch(java.io.IOException ioEx)
		{
			if(!m_failureLogged && Log.isError())
			{
				String message = ioEx.getMessage();

				if(message == null)
					message = ioEx.toString();

				Log.error(this, 6, "Could not send Discovery message: "+message);

				m_failureLogged = true;
			}
		}
	}

	/**
	 * For example, type 2 with id 7 becomes 00 00 00 02 00 00 00 07.
	 */
	private static byte[] createMessage(int type, InstrumentId instrumentId)
		throws IOException
	{
		int id = instrumentId.getInstrumentId();

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream messageStream = new DataOutputStream(byteStream);

		messageStream.writeInt(type);
		messageStream.writeInt(id);

		byte[] message = byteStream.toByteArray();

		return message;
	}

	static class Message
	{
		int m_type;
		int m_id;

		public Message(int type, int id)
		{
			m_type = type;
			m_id = id;
		}

		public int getInstrumentId()
		{
			return m_id;
		}

		public int getType()
		{
			return m_type;
		}
	}
}
