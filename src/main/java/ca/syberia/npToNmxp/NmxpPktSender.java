/*
 * Queues packets through the inherited BufferedConsumer and sends each one through a
 * DatagramSender, wrapped by an InternetPacketWrapper. put only appends, while process does the
 * wrapping, sending and counting, with extra debug logging for NmxPackets and retransmitted ones.
 * reportStatus logs the number sent and can reset it.
 */
package ca.syberia.npToNmxp;

import ca.syberia.net.DatagramSender;
import ca.syberia.packet.InternetPacketWrapper;
import ca.syberia.packet.NmxPacket;
import ca.syberia.packet.Packet;
import ca.syberia.packet.PacketHandler;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.Log;

import java.io.IOException;

public class NmxpPktSender extends BufferedConsumer implements PacketHandler
{
	private DatagramSender datagramSender; 
    private InternetPacketWrapper packetWrapper; 
    /**
     * Counts successful sends since the last reset; process increments it and reportStatus resets
     * it.
     */
    private int packetsSent;
	
    
    public NmxpPktSender(DatagramSender aDatagramSender)
    {
        super("NmxpPktSender", 500);
        setDatagramSender(aDatagramSender);
        setPacketWrapper(new InternetPacketWrapper());
        resetPacketsSent();
    }

    /**
     * Synchronized, so concurrent callers append one at a time.
     */
    public synchronized void put(Packet packet)
    {
		append(packet);
	}
	
	public void open()
	{
        setPriority(Thread.MAX_PRIORITY - 2);
        Log.report(this, 1, 2, "Starting up with priority " + getPriority());
	}
	
	public void close()
	{
        Log.report(this, 2, 2,"Closing thread.");
	}
	
	public void reportStatus(boolean reset)
	{
        Log.report(this, 5, 2,"Packets sent since last report: " + getPacketsSent());
        if(reset)
        {
			resetPacketsSent();
		}
	}

	/**
     * @param obj NmxPacket that is retransmitted
     */
    public void process(Object obj)
	{
	    // Any object that is not a Packet fails this cast with a ClassCastException.
	    Packet packet = (Packet) obj;
		// The NmxPacket check only affects logging; packets of other types are still wrapped and
		// sent below.
		if (packet instanceof NmxPacket)
		{  
		    NmxPacket pkt = (NmxPacket) packet;
			if(Log.isDebug()) 
                Log.debug(this, 677,"Sending Nmxp Packet: "+pkt.toString() +" to: "+getDatagramSender().getAddress()  + " at local port: " + getDatagramSender().getLocalPort() +" remote: "+ getDatagramSender().getRemotePort()) ;
            if(Log.isDebug() && pkt.isReTx())    
                Log.debug(this, 677, "Is Retx, Process: "+pkt.toString());
		}
		try 
		{
		        getDatagramSender().send(getPacketWrapper().makeWrappedPacket(packet));
		        // This is reached only when send returns normally, so failed sends are not
		        // counted.
		        incrementPacketsSent();
		} 
		catch (IOException e) 
		{
            // A failed send is logged and the packet is not retried.
            Log.report(this, 4, 3, "Send failed: " + e.getMessage());
		}	
	}
	
	public void incrementPacketsSent()
	{
		setPacketsSent(getPacketsSent() + 1);
	}
	
	public void resetPacketsSent()
	{
		setPacketsSent(0);
	}

    public DatagramSender getDatagramSender()
    {
        return datagramSender;
    }

    public int getPacketsSent()
    {
        return packetsSent;
    }

    public InternetPacketWrapper getPacketWrapper()
    {
        return packetWrapper;
    }
    
    
    private void setDatagramSender(DatagramSender sender)
    {
        datagramSender = sender;
    }
    
    private void setPacketsSent(int count)
    {
        packetsSent = count;
    }
    
    private void setPacketWrapper(InternetPacketWrapper wrapper)
    {
        packetWrapper = wrapper;
    }
}
