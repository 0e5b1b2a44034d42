package ca.syberia.apollo.acq;

import ca.syberia.util.Consumer;
import ca.syberia.util.Log;
import ca.syberia.util.LoopRunner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class UdpPacketReceiver
    extends LoopRunner
{
    private DatagramSocket m_socket;
    private Consumer m_consumer;
    private int m_packetsReceived = 0;
    /**
     * Datagrams longer than this are truncated by DatagramSocket.receive, and the excess bytes are
     * lost.
     */
    private static final int RX_BUFFER_SIZE = 1024;
    
    public UdpPacketReceiver(Consumer consumer, DatagramSocket datagramSocket)
    throws
        IOException
    {
        super("UdpPacketReceiver");
        
        m_socket = datagramSocket;
        
        // set blocking timeout to 500ms
        m_socket.setSoTimeout(500);

        m_consumer = consumer;
    }
    
    public void open()
    {
        Log.report(this, 1, 2, "Starting ...");
    }
    
    protected void close()
    {
        Log.report(this, 2, 2, "Closing thread.");
        m_socket.close();
    }
    
    protected void body()
    {
        try
        {
            // Can be used to exit running loop
            if (stayAlive)
            {
                byte[] data = null;
                
                data = tryReceive();
                if (data != null)
                {
                    m_consumer.put(data);
                    m_packetsReceived++;
                    // Logs only every tenth packet to limit verbose output.
                    if (m_packetsReceived % 10 == 0)
                        if ( Log.isVerbose() )
                            Log.verbose(this, 11, "Packets received:"+m_packetsReceived);
                }
            }
            
        } catch (InterruptedIOException e) {
            // Ignore timeout exceptions
        } catch (Exception any) {
            // Any other failure is logged and the loop keeps running.
            Log.warning(this, 12, any.toString(), any);
        }
    }
    
    /**
     * Receive one datagram from the UDP socket, waiting at most the socket timeout
     * @return an array holding exactly the bytes of the datagram
     */
    private byte[] tryReceive()
    throws
        IOException
    {
        // A fresh buffer per call means the consumer owns the array it receives. The returned
        // array is as long as the received datagram.
        byte[] buffer = new byte[RX_BUFFER_SIZE];
        DatagramPacket pkt = new DatagramPacket( buffer, buffer.length );
        m_socket.receive(pkt);
        return Arrays.copyOfRange(pkt.getData(), pkt.getOffset(), pkt.getOffset() + pkt.getLength());
    }
}
