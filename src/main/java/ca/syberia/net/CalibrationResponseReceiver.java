/*
 * Receives UDP calibration responses on a port and, optionally, a multicast group, and forwards
 * each valid one to a PacketHandler. The constructor opens a PersistentMulticastSocket that
 * rejoins its groups every 30 seconds and waits at most 500 ms per receive. Each body() call reads
 * one datagram, checks it through an InternetPacketWrapper, and passes type-195 payloads to the
 * handler as CalibrationResponse objects. close() releases the socket.
 */
package ca.syberia.net;

import ca.syberia.packet.CalibrationResponse;
import ca.syberia.packet.InternetPacketWrapper;
import ca.syberia.packet.PacketHandler;
import ca.syberia.packet.PacketWrapper;
import ca.syberia.util.ErrorLog;
import ca.syberia.util.FileLog;
import ca.syberia.util.Log;
import ca.syberia.util.LoopRunner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class CalibrationResponseReceiver extends LoopRunner {

    /**
     * Bytes of a datagram beyond this size are discarded by the receive, so a longer packet
     * arrives truncated to 512 bytes.
     */
    static final int RX_BUFFER_SIZE = 512;

    private MulticastSocket ds = null;
    private final PacketWrapper pw = new InternetPacketWrapper();
    private PacketHandler handler;


    public CalibrationResponseReceiver(int udpPortNum, String mCastAddr,
                               PacketHandler pktHandler) throws IOException {
        handler = pktHandler;
        try {
            // The 500 ms timeout makes receive() return regularly, so the stayAlive flag is seen
            // even when no packets arrive.
            ds = new PersistentMulticastSocket(udpPortNum,30000);
            ds.setSoTimeout(500);
            if (mCastAddr != null) {
                joinGroup(mCastAddr);
            }
        } catch (IOException ioe) {
            Log.report(this,1,5,"Cannot open datagram socket.");
            throw ioe;
        }
    }

    /**
     * A failed join is only logged, so the receiver still listens on the plain port without the
     * group.
     */
    private void joinGroup(String mCastAddr) {
        try {
            ds.joinGroup(InetAddress.getByName(mCastAddr));
            Log.report(this,2,1,"Receiving on multicast group "+
                mCastAddr);
        } catch (Exception exc) {
            Log.report(this,3,3,
                "Cannot join multicast group "+mCastAddr);
        }
    }

    /**
     * A null handler means responses are logged but dropped.
     */
    public void setHandler(PacketHandler _handler) {
        handler = _handler;
    }


    protected void open() {
        Log.report(this,4,1,"starting receiver on port "+ds.getLocalPort());
    }


    protected void close() {
        ds.close();
    }


    /**
     * A new buffer is allocated on every call, so one packet's array is never reused for the next
     * packet.
     */
    private void trybody() throws IOException {
        // read a packet from the datagram socket
        byte[] buffer = new byte[RX_BUFFER_SIZE];
        DatagramPacket dp = new DatagramPacket(buffer,buffer.length);
        ds.receive(dp);
        byte[] wpkt = dp.getData();

        Log.report(this,4,0,"Rx from port "+dp.getPort()+
            " on "+dp.getAddress().getHostAddress());

        // A packet that arrives after stayAlive is cleared is dropped.
        if (stayAlive && (dp.getAddress() != null)) {
            // If the packet is a calibration response packet (type 195),
            // pass the response to the handler
            String errMsg = "invalid packet: type=" + pw.getDataType(wpkt) +
                ", len=" + dp.getLength() + ", datalen=" +
                pw.getDataLength(wpkt) + " from " +
                dp.getAddress().getHostAddress();
            // Validation uses the received length, not the 512-byte buffer length.
            if (pw.isValidPacket(wpkt, dp.getLength())) {
                if (pw.getDataType(wpkt) == 195) {
                    CalibrationResponse calResponse =new CalibrationResponse(buffer,
                    pw.getDataOffset(),pw.getDataLength(buffer));
                    Log.report(this,5,0,"got "+calResponse);
                    if (handler != null) {
                        handler.put(calResponse);
                    }
                } else {
                    Log.report(this,1,2,errMsg);
                }
            } else {
                Log.report(this,2,2,errMsg);
            }
        }
    }

    /**
     * A receive timeout throws InterruptedIOException and is ignored, so the next call simply
     * waits again. Any other failure is logged and not rethrown.
     */
    protected void body() {
        try {
            trybody();
        } catch (InterruptedIOException e)
            { }
        catch (Exception any) {
           Log.report(this,10,3,any.toString());
        }
    }


    /**
     * Each argument is a two-character prefix plus a value. For example, "p:4000" splits into "p:"
     * and "4000" and sets the port. An argument shorter than three characters, or one with an
     * unknown prefix, prints the usage line and exits.
     */
    public static void main(String[] args) throws IOException {
        int port = 32000;
        String multicast = "230.1.2.1";
        String usage = "params are [p:udpPortNum] [m:mCastAddr]";

        for (int ix = 0; ix < args.length; ix++) {
            String arg = args[ix];
            if (arg.length() < 3) {
                System.out.println(usage);
                System.exit(0);
            }
            String choice = arg.substring(0,2).toLowerCase();
            String val = arg.substring(2);
            if (choice.equals("p:")) {
                port = Integer.parseInt(val);
            } else if (choice.equals("m:")) {
                multicast = val;
            } else {
                System.out.println(usage);
                System.exit(0);
            }
        }

        ErrorLog log = new FileLog(".","CalibrationResponseReceiver.log");
        Log.installLog(log);
        log.setVerbosity(0);

        // With no handler, received responses appear only in the log.
        CalibrationResponseReceiver instance = new CalibrationResponseReceiver(
            port,multicast,null);

        instance.start();
    }

}
