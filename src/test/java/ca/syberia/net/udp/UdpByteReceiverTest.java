/*
 * Checks that AbstractUdpByteReceiver keeps receiving after one receive call throws. A multicast
 * socket is bound to a free port, joined to a group on loopback and handed to the receiver through
 * a SocketSource; its first receive fails. Datagrams then sent to the group must still reach
 * processData, which queues their text for the test thread.
 */
package ca.syberia.net.udp;

import static org.junit.Assert.assertEquals;

import ca.syberia.apollo.StationProcess;
import ca.syberia.util.ByteArray;
import ca.syberia.util.criticalservice.WatchdogTimer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A UDP receiver hands on each datagram of its source's socket, and gets over a receive error.
 */
public class UdpByteReceiverTest
{
    @Test(timeout = 30000)
    public void aMulticastReceiverStillReceivesItsGroupAfterAReceiveError() throws Exception
    {
        // An administratively scoped group, joined and sent to on the loopback interface only.
        InetAddress group = InetAddress.getByAddress(new byte[] { (byte) 239, (byte) 255, (byte) 91, (byte) 21 });
        // Both the join and the sender use this interface, so the datagrams stay on the local
        // host.
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        // The same port number is used to bind, to join and as the send destination.
        int port = StationProcess.freeUdpPort();
        // Opened as DatagramSocketFactoryImpl opens a receiver's multicast socket.
        MulticastSocket socket = new FailsOnceMulticastSocket();
        // Address reuse only takes effect if set before binding, which is why the socket is
        // created unbound and bound by hand.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        socket.joinGroup(new InetSocketAddress(group, port), loopback);
        SocketSource source = new SocketSource();
        source.setSocket(socket);
        // processData runs on the receiver's thread; the blocking queue passes its strings to the
        // test thread.
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        AbstractUdpByteReceiver receiver = new AbstractUdpByteReceiver("multicast receiver", source, new WatchdogTimer())
        {
            public void processData(ByteArray data, InetAddress address, int fromPort)
            {
                received.add(new String(data.getArray(), data.getOffset(), data.getLength(), StandardCharsets.US_ASCII));
            }

            public int getUdpBufferSize()
            {
                // 1500 bytes, far more than the 4-byte datagrams sent here.
                return 1500;
            }
        };
        MulticastSocket sender = new MulticastSocket();
        sender.setNetworkInterface(loopback);
        receiver.start();
        try
        {
            byte[] data = "data".getBytes(StandardCharsets.US_ASCII);
            String got = null;
            // The send is repeated because the receiver thread may not be receiving yet and its
            // first receive fails. Twenty tries of 250 ms wait about 5 s at most, well inside the
            // 30 s timeout.
            for (int i = 0; i < 20 && got == null; i++)
            {
                sender.send(new DatagramPacket(data, data.length, group, port));
                got = received.poll(250, TimeUnit.MILLISECONDS);
            }
            assertEquals("no datagram of the group after the receive error", "data", got);
        }
        finally
        {
            // Runs whether or not the assertion passed: the receiver is stopped first, then both
            // sockets are closed.
            receiver.stop();
            sender.close();
            source.getSocket().close();
        }
    }

    /** A multicast socket whose first receive fails. */
    private static class FailsOnceMulticastSocket extends MulticastSocket
    {
        /**
         * Set on the first call, so only that call throws; every later call goes to the real
         * receive.
         */
        private boolean m_failed;

        FailsOnceMulticastSocket() throws IOException
        {
            // A null address gives an unbound socket rather than one bound to an ephemeral port.
            super(null);
        }

        public void receive(DatagramPacket packet) throws IOException
        {
            if (!m_failed)
            {
                m_failed = true;
                throw new IOException("receive failed");
            }
            super.receive(packet);
        }
    }
}
