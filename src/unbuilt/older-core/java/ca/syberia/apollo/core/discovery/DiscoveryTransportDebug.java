/*
 * Answers discovery for a fixed list of instruments by HTTP reachability. sendMessage fetches the
 * destination's root page and, on success, stores a reply packet. The next receiveMessage returns
 * that packet after a 750 ms pause.
 */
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

public class DiscoveryTransportDebug implements DiscoveryTransport
{
	/**
	 * Keyed by InetAddress, so a later instrument with an equal address replaces an earlier one.
	 */
	private HashMap m_addressToInstMap = new HashMap();
	private DiscoveryPacket m_answer;

	public DiscoveryTransportDebug(List prediscoveredInstruments)
	{
		Iterator i = prediscoveredInstruments.iterator();
		while (i.hasNext())
		{
			NetworkInstrument nextInst = (NetworkInstrument) i.next();
			m_addressToInstMap.put(nextInst.getAddress(), nextInst);
		}
	}

	public void close()
	{
	}

	public DiscoveryPacket receiveMessage(int length, int wait)
	{
		try
		{
			Thread.sleep(750);
		} catch (InterruptedException e)
		{
		}
		// The answer is not cleared here, so every receive returns the same packet until the next
		// send.
		return m_answer;
	}

	public void sendMessage(InetAddress destination, byte[] message) throws IOException
	{
		if (destination == null)
			return;
		// The answer is cleared only after the null check, so a null destination leaves any
		// earlier answer in place.
		m_answer = null;
		HttpClient client = new HttpClient("http://" + destination.getHostAddress() + "/");
		client.get();
		if (client.isResultOK())
		{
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
			// Type 3 selects the reply field, which is the third entry in RdfDiscoveryMessage's
			// type table.
			RdfDiscoveryMessage message =
				new RdfDiscoveryMessage(3,
					inst.getInstrumentId(), addressField);
			m_answer =
				new DiscoveryPacket(address, message.getData(), message.getData().length);
		} catch (ParseException e)
		{
			Log.error(this, 1, "Cant parse ip address " + address.getHostAddress());
		}
	}
}
