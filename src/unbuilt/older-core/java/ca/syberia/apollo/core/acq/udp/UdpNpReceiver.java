/*
 * Receives NP data blocks and passes them to a data acquisition in two stages. First, receiveBlock
 * counts each non-null block that carries bytes and appends it to the inherited BufferedConsumer.
 * Later, process takes those objects back as NtBlocks and decodes them. Each decoded block goes to
 * the acquisition together with a UdpBandServer built from the sender's address and port, and the
 * packet count from the response feeds a counter. The packet and datagram counters, the last
 * report time and one NpStructureCache are state shared by these calls. logStatus reads and resets
 * the counters both after each block and on each tick.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.DataBlockProcessResponse;
import ca.syberia.apollo.core.nt.BlockReceiver;
import ca.syberia.apollo.core.nt.NtBlock;
import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.packet.np.core.NpStructureCache;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;

/**
 *  Receives NP data blocks over UDP and passes them to the data acquisition
 */
public class UdpNpReceiver extends BufferedConsumer
implements BlockReceiver
{
	// -----------------------------------------------------------------
	private final static int BUFFER_SIZE = 3000;
	
	/**
	 * 5 * 60 * 1000 = 300000 ms; logStatus compares elapsed milliseconds from
	 * System.currentTimeMillis against it.
	 */
	private final static int FIVE_MINUTES = 5 * 60 * 1000;

	// -----------------------------------------------------------------
	//
	// data...
	//
	private DataAcquisition m_acq;

	/**
	 * Counts packets as reported by the acquisition's responses, added in processDataBlock.
	 */
	private final Counter m_numPackets = new Counter();
	/**
	 * Counts appended blocks, added in receiveBlock, so it can be smaller than the packet count
	 * when one block holds several packets.
	 */
	private final Counter m_numDatagrams = new Counter();
	
	/**
	 * Starts at construction time, so the first time-based report comes at least five minutes
	 * after the receiver is created.
	 */
	private long m_lastReportTime = System.currentTimeMillis();
	
	/**
	 * One cache per receiver, set on every NpDataBlock built here, so all blocks this receiver
	 * decodes share it.
	 */
	private  NpStructureCache m_structureCache = new NpStructureCache();	
	
	// -----------------------------------------------------------------
	public UdpNpReceiver(DataAcquisition acq)
	{
	  // Gives the base class its name and the BUFFER_SIZE of 3000.
	  super("UdpNpReceiver", BUFFER_SIZE);
		setAcquisition( acq );
	}

	// -----------------------------------------------------------------
	private void setAcquisition( DataAcquisition acq )
	{
    m_acq = acq;		
	}

	// -----------------------------------------------------------------
	/**
	 * Return the data acquisition that this receiver passes blocks to.
	 */
	public DataAcquisition getAcquisition()
	{
  	return m_acq;
	}
	
	// -----------------------------------------------------------------
	/* (non-Javadoc)
	 * @see ca.syberia.apollo.core.nt.BlockReceiver#receiveBlock(ca.syberia.apollo.core.nt.NtBlock)
	 */
	public void receiveBlock(NtBlock block)
	{
		// A null block is dropped here before getBytes would be called on it.
		if( block==null )
		{
			// ignore null blocks
			return;
		}
		
		ByteArray data = block.getBytes();
		
		// A block without bytes is also dropped and is not counted as a datagram.
		if( data != null )
		{
			m_numDatagrams.increment();
			// Only blocks appended here reach process, which is why process can cast every object
			// it gets to NtBlock.
			append(block);
		}
		
	}

	// -----------------------------------------------------------------
	public int getNumPacketsReceived()
	{
		return m_numPackets.get();
	}
	// -----------------------------------------------------------------
	/* (non-Javadoc)
	 * @see ca.syberia.util.BufferedConsumer#process(java.lang.Object)
	 */
	protected void process(Object obj)
	{
		// The cast holds because receiveBlock is the only place in this class that appends.
		NtBlock block = (NtBlock) obj;
        processDataBlock(block.getBytes(), block.getAddress(),          
          block.getPort()	);
	}

	
	// -----------------------------------------------------------------
	/**
	 *  Hand the block to the data acquisition and count the packets it contained.
	 */
	private void processDataBlock(ByteArray dataBlock, String ip, int port)          
	{
    // Wraps the raw bytes so the acquisition can decode NP packets from them with the shared
    // structure cache.
    NpDataBlock npBlock = new NpDataBlock(dataBlock);
    npBlock.setStructureCache( m_structureCache );
	  
    // no data source is given
    DataBlockProcessResponse res = getAcquisition().processDataBlock( npBlock, new UdpBandServer(ip, port), null );

    // The response reports how many packets the acquisition decoded and how many bytes it used;
    // both are checked below.
    int numPackets = res.getNumPackets();
    
    m_numPackets.increment( numPackets );    
    
    // Warns when nothing was decoded or bytes were left over. For example, a 1400-byte block with
    // 1200 bytes processed warns even if packets came out of it.
    if( numPackets < 1 || dataBlock.getLength() > res.getNumBytesProcessed() )
    {
      String message = "Did not process entire NP data block from " + ip + ':' + numPackets + "packets, " +               
                res.getNumBytesProcessed() + "B of " + dataBlock.getLength() + "B processed";                
      Log.warning(this, 101, message);
    }
    
    // Passes the sender so a report triggered by this block names where it came from.
    logStatus(ip, port);    
	}

	// -----------------------------------------------------------------
	/* (non-Javadoc)
	 * @see ca.syberia.util.BufferedConsumer#tick()
	 */
	protected void tick()
	{
		super.tick();
		// Passes no address, so a report made from a tick leaves out the " from ip:port" part.
		// This lets the five-minute report appear even while no blocks arrive.
		logStatus(null, -1);
	}

	// -----------------------------------------------------------------
	private void logStatus(String ip, int port)
	{
		long time = System.currentTimeMillis();
		
    // Reports only when debug logging is on and either the packet counter's peek value is above
    // 1000 or more than 300000 ms have passed since the last report.
    if( Log.isDebug() && 
    		(m_numPackets.peek() > 1000 || (time - m_lastReportTime) > FIVE_MINUTES)
      )
    {
      m_lastReportTime = time;
      
      StringBuffer message = new StringBuffer("Packets received: ");
      
      // The datagram counter is reset alongside the packet counter, so both figures cover the same
      // interval.
      message.append( m_numPackets.reset() );
      message.append(" in ");
      message.append( m_numDatagrams.reset() );
      message.append(" datagrams since last reset. ");
      
      message.append( getQsize() );
      message.append(" waiting on Queue. ");
      
      message.append( "(Total: ");
      message.append( m_numPackets.get() );
      message.append(" in ");
      message.append( m_numDatagrams.get() );
      message.append(" datagrams)");
      
      
      // The tick path passes a null ip, so only block-driven reports carry the address.
      if( ip!=null )
      {
        message.append(" from ");
        StringBuffer addr = new StringBuffer(ip);
        addr.append(':');
        addr.append(port);
        message.append(addr);
      }
             
      Log.debug(this, 100, message.toString());
    }
	}	
	// -----------------------------------------------------------------
}
