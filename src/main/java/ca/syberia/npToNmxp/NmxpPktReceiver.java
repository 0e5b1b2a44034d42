/*
 * Runs a thread that reads datagrams from a socket and checks each one with an
 * InternetPacketWrapper. Each valid payload is decoded as a command packet or an NMX data packet
 * and passed to the configured PacketHandler. Counts of datagrams received and packets forwarded
 * are kept for reportStatus, which can reset them. The loop runs while stayAlive holds, and it
 * exits early if the socket is found closed after a receive error.
 */
package ca.syberia.npToNmxp;

import ca.syberia.packet.HrdCommandFactory;
import ca.syberia.packet.InternetPacketWrapper;
import ca.syberia.packet.NmxPacketFactory;
import ca.syberia.packet.Packet;
import ca.syberia.packet.PacketHandler;
import ca.syberia.packet.PacketWrapper;
import ca.syberia.util.InvalidInputException;
import ca.syberia.util.Log;
import ca.syberia.util.Runner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class NmxpPktReceiver extends Runner implements PacketHandler
{
	/**
	 * DatagramPacket cuts any datagram longer than 512 bytes to the buffer size and discards the
	 * excess.
	 */
	private final int m_bufferSize = 512;
	private final PacketHandler m_packetHandler;
	private int m_datagramsReceived;
	private int m_packetsForwarded;
	private final DatagramSocket m_datagramSocket;
    
    public NmxpPktReceiver(DatagramSocket aDatagramSocket, PacketHandler aHandler)
    {
        super("NmxpPktReceiver");
        m_datagramSocket = aDatagramSocket;
        m_packetHandler = aHandler;
        resetCounters();
    }

    protected void forward(Packet packet)
    {
		// A null packet is ignored, and a non-null packet counts as forwarded even when no handler
		// is set.
		if(packet != null)
		{	
			if(getPacketHandler() != null)
            {
                getPacketHandler().put(packet);
            }
			incrementPacketsForwarded();
		}
	}

	protected void forwardHrdCommand(byte[] wpkt, int offset, int length)
	{
		try
		{
			Packet packet = HrdCommandFactory.makePacket(wpkt, offset, length);
			if(Log.isDebug())
            {
                Log.debug(this, 444, "Received Packet: " + packet.toString());
            }
			forward(packet);
		}
		catch(InvalidInputException e)
		{
			Log.report(this, 4, 3, "Received invalid command packet");
		}
	}

	protected void forwardNmxPacket(byte[] wpkt, int offset, int length)
	{
		try
		{
			Packet packet = NmxPacketFactory.makePacket(wpkt, offset, length);
			forward(packet);
		}
		catch(InvalidInputException e)
		{
			Log.warning(this, 5, "Received invalid nmx packet");
		}
	}

	public void reportStatus(boolean reset)
	{
		Log.info(this, 3, "Datagrams received: " + getDatagramsReceived() + ", forwarded: " + getPacketsForwarded());
		if(reset)
			resetCounters();
	}

	public void open()
	{
        setPriority(Thread.MAX_PRIORITY - 2);
        Log.report(this, 1, 2, "Starting up with priority " + getPriority());
	}
	
	public void close()
	{
		Log.report(this, 2, 2, "Closing thread.");
	}
	
	@Override
	public void run()
	{
		open();
		PacketWrapper pw = new InternetPacketWrapper();
		while (stayAlive)
		{
            // This is refreshed on every pass, just before the blocking receive.
            super.setWdgTimeout(60);
			// A fresh buffer on each pass keeps the bytes handed to the factories from being
			// overwritten by the next receive.
			byte[] buffer = new byte[m_bufferSize];
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			try
			{
				//Receive method blocks until a packet arrives.
				getDatagramSocket().receive(dp);
			}
			catch (InterruptedIOException e1)
			{
				// InterruptedIOException, which includes a socket read timeout, just restarts the
				// loop so that stayAlive is checked again.
				continue;
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				// Other I/O errors end the loop only when the socket is closed; otherwise
				// receiving resumes.
				if (getDatagramSocket().isClosed())
					break;
				continue;
			}
		    Log.report(this, 44, 0, "Received NmxP packet");
			incrementDatagramsReceived();
			byte[] wpkt = dp.getData();
			if (pw.isValidPacket(wpkt, dp.getLength()))
			{
				int offset = pw.getDataOffset();
				int length = pw.getDataLength(wpkt);
				// Type 2 payloads go to the command factory and type 1 to the NMX factory. Valid
				// datagrams of any other type count as received but are not forwarded.
				int type = pw.getDataType(wpkt);
				// type 2: command packet, type 1: data packet
				if (type == 2)
					forwardHrdCommand(wpkt, offset, length);
				else if (type == 1)
					forwardNmxPacket(wpkt, offset, length);
			}
		}
		close();
	}	

	/**
	 * This does nothing, so packets handed to this handler are discarded.
	 */
	public void put(Packet packet)
	{

	}

	public void resetCounters()
	{
		setDatagramsReceived(0);
		setPacketsForwarded(0);
	}
	
	public void incrementPacketsForwarded()
	{
		setPacketsForwarded(getPacketsForwarded() + 1);
	}

	public void incrementDatagramsReceived()
	{
		setDatagramsReceived(getDatagramsReceived() + 1);
	}

    /**
     * @return underlying DatagramSocket
     */
    public DatagramSocket getDatagramSocket()
    {
        return m_datagramSocket;
    }

    public PacketHandler getPacketHandler()
    {
        return m_packetHandler;
    }
    
    private void setDatagramsReceived(int datagramsReceived)
    {
        m_datagramsReceived = datagramsReceived;
    }

    public int getDatagramsReceived()
    {
        return m_datagramsReceived;
    }

    private void setPacketsForwarded(int packetsForworded)
    {
        m_packetsForwarded = packetsForworded;
    }

    public int getPacketsForwarded()
    {
        return m_packetsForwarded;
    }
}
