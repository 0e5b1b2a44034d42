package ca.syberia.apollo.core.discovery;

import ca.syberia.field.IpAddressField;
import ca.syberia.util.Log;
import ca.syberia.web.HttpClient;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
	This class implements a debugging DiscoveryTransport built from a list of
	prediscovered instruments. No real datagrams are sent; instead an http
	connection is made to each ip and, if that succeeds, a reply is produced
	as if it came from that ip.
*/

public class DiscoveryTransportDebug
		implements DiscoveryTransport
{
	/**
	 * Port stamped on every synthetic reply. Its reply port works out to 6775.
	 */
	private final static int DEFAULT_SENDTO_PORT = 6776;
	private final HashMap m_addressToInstMap;
	/**
	 * The one pending reply. Each non-null send clears it and may replace it. receiveMessage()
	 * never clears it, so the same packet returns on every call until the next send.
	 */
	private DiscoveryPacket m_answer;

    public String getNetworkInterfaceName()
    {
    	return new String("Debug Discovery Transport");
    }

	public DiscoveryTransportDebug(List prediscoveredInstruments)
	{
		m_addressToInstMap = new HashMap();

		Iterator i = prediscoveredInstruments.iterator();
		while (i.hasNext())
		{
			NetworkInstrument nextInst = (NetworkInstrument) i.next();
			// Keyed by InetAddress, so replies exist only for addresses equal to one given here.
			m_addressToInstMap.put(nextInst.getAddress(),nextInst);
		}
	}

	public void close()
	{
	}

	public DiscoveryPacket receiveMessage(int length, int wait)
	{
		try
		{
			// Fixed 750 ms pause in place of waiting on a socket. Both arguments are ignored, and
			// an interrupt is swallowed.
			Thread.sleep(750);
		}
		catch (InterruptedException e)
		{ }

		return m_answer;
	}

	public void sendMessageToPort(InetAddress destination, int port, byte[] message) throws IOException
	{
		// The port is ignored; only the address decides the reply.
		sendMessage(destination, message);
	}

	public void sendMessage(InetAddress destination, byte[] message) throws IOException
	{
		// A null destination produces no reply and leaves any earlier answer in place.
		if (destination == null)
			return;
		else
		{
			// for debugging purposes an http connection is made. If that succeeds
			// then we create a packet and send it back as if it came from destination.
			m_answer = null;
			HttpClient client = new HttpClient("http://"+destination.getHostAddress()+"/");
			client.get();
			if (client.isResultOK())
				createResponsePacket(destination);
		}
	}

	private void createResponsePacket(InetAddress address)
	{
		try
		{
			NetworkInstrument inst = (NetworkInstrument) m_addressToInstMap.get(address);
			if (inst == null)
				return;
			IpAddressField addressField = new IpAddressField(address.getHostAddress());
			RdfDiscoveryMessage message = new RdfDiscoveryMessage(DiscoveryMessage.MESSAGE_REPLY,
				inst.getInstrumentId(), addressField);
			m_answer = new DiscoveryPacket(address,DEFAULT_SENDTO_PORT,message.getData(),
				message.getData().length);
		}
		catch (ParseException p)
		{
			// After a parse failure the answer stays null, because sendMessage() cleared it first.
			Log.error(this, 1, "Cant parse ip address " + address.getHostAddress());
		}
	}
	
	public InetAddress getDestination() 
	{
		return null;
	}
	
	public int getPort()
	{
		return 0;
	}
	
}
