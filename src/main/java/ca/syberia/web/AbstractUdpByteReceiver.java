/*
 * Runs a receive loop on one UDP socket: each body() call waits for at most one datagram, counts
 * it, and passes its bytes with the sender's address and port to the subclass's processData. One
 * packet and buffer are reused for every receive and rebuilt only when getUdpBufferSize() changes.
 * Receive failures are handled by kind: timeouts are ignored, an unreachable port is warned about
 * once, one Linux message is only counted, and any other IOException reopens the socket on the
 * same local port. reportStatus() logs the datagram count and can reset it.
 */
package ca.syberia.web;

import ca.syberia.util.ByteArray;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.LoopRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class AbstractUdpByteReceiver extends LoopRunner {
	private static final int DEFAULT_SO_TIMEOUT = 250; // default: 250 milliseconds
    private static final String LINUX_IO_PROBLEM = "Resource temporarily unavailable";

    private DatagramSocket m_socket;
	private DatagramPacket m_packet;
    private int m_datagramsReceived;
    private boolean m_reportedPortUnreachable = false;
    private final Counter m_numLinuxIoProblems = new Counter();

	public AbstractUdpByteReceiver(String name, DatagramSocket datagramSocket) throws SocketException {
		super(name);
		m_socket = datagramSocket;
		// A zero timeout makes receive() wait forever; with 250 ms an idle socket throws
		// SocketTimeoutException, which body() ignores, so the loop gets to run again.
		if(m_socket.getSoTimeout() == 0) m_socket.setSoTimeout(DEFAULT_SO_TIMEOUT);
        resetCounters();
	}

	
	public abstract void processData(ByteArray data, String senderHost, int senderPort) throws Exception;

    public abstract int getUdpBufferSize();

    public void resetCounters () {
        m_datagramsReceived = 0;
	}

	/**
	 * @see LoopRunner#open()
	 */
	public void open() {
		Log.report(this, 1, 2, "Starting ...");
	}

	/**
	 * @see LoopRunner#close()
	 */
	protected void close() {
		Log.report(this, 2, 2, "Closing thread.");
		m_socket.close();
	}
	
	/**
	 * @see LoopRunner#body()
	 */
	protected void body() {
		// catch anything thrown in the body so the loop keeps running
		try { 
            if(!stayAlive) return;
            try {
                DatagramPacket datagram = tryReceive();
                incrementDatagramsReceived();
                byte[] rawData = datagram.getData();
                // This tests the reused buffer, not the datagram, so a zero-length datagram still
                // reaches processData with a length of 0.
                if (rawData != null && rawData.length > 0) {
                    try {
                        ByteArray data = new ByteArray(rawData, datagram.getOffset(), datagram.getLength());
                        processData(data, datagram.getAddress().getHostAddress(), datagram.getPort());
                    } catch (Exception e) {
                        // A failure in processData is logged for that datagram only, and body()
                        // still returns normally.
                        Log.error(this, 5, "Error processing datagram from " + datagram.getAddress().getHostAddress() + ':' + datagram.getPort(), e);
                    }
                }
            } catch (SocketTimeoutException e) {
            
            } catch (PortUnreachableException e) {
                if(!m_reportedPortUnreachable) {
                    Log.warning(this, 7, "Could not receive from port " + getSocket().getInetAddress().getHostAddress() + ':' + getSocket().getPort() + " (will not report this warning again)", e);
                    // Never cleared, not even by resetSocket(), so this warning appears once per
                    // receiver.
                    m_reportedPortUnreachable = true;
                }
            
            } catch (IOException e) {
                if(LINUX_IO_PROBLEM.equals(e.getMessage())) {
                    logLinuxIoReceiveProblem();
                }
                else {
                    Log.warning(this, 6, "Error receiving UDP on local port " + getSocket().getLocalPort() + ". Resetting socket.", e);
                    // If reopening fails, m_socket still holds the closed socket and the outer
                    // catch logs the failure; the next receive then fails and tries the reset
                    // again.
                    resetSocket();
                }
            }
        } catch (Exception any) {
            Log.warning(this, 1, "", any);
        }
	}

    private void logLinuxIoReceiveProblem() {
        if (Log.isVerbose()) {
            m_numLinuxIoProblems.increment();
            if (m_numLinuxIoProblems.peek() >= 100) {
                Log.verbose(this, 20, "Encountered " + m_numLinuxIoProblems.get() + " Linux UDP Receive problems");
                m_numLinuxIoProblems.reset();
            }
        }
    }

    private synchronized void resetSocket() throws SocketException {
		int port = m_socket.getLocalPort();
		// Only the port and timeout carry over; a zero timeout, or that of a closed socket,
		// becomes the 250 ms default.
		int timeout = m_socket.isClosed() ? DEFAULT_SO_TIMEOUT : m_socket.getSoTimeout();
		if (!m_socket.isClosed()) {
			m_socket.close();
		}
		DatagramSocket socket = new DatagramSocket(port);
		socket.setSoTimeout(timeout == 0 ? DEFAULT_SO_TIMEOUT : timeout);
		m_socket = socket;
	}


    private DatagramPacket tryReceive() throws SocketTimeoutException, PortUnreachableException, IOException {
		DatagramPacket packet = getDatagramPacket();
		getSocket().receive(packet);
		return packet;
	}

	private DatagramPacket getDatagramPacket() {
		// Rebuilt when the size changes, e.g. from 1500 to 9000, so the next receive gets a
		// 9000-byte buffer.
		if (m_packet == null ||
            (m_packet.getData() != null && getUdpBufferSize() != m_packet.getData().length)) {
            byte[] buffer = new byte[getUdpBufferSize()];
            m_packet = new DatagramPacket(buffer, buffer.length);
		}
		return m_packet;
	}

	public DatagramSocket getSocket() {
		return m_socket;
	}

    public int getDatagramsReceived() {
        return m_datagramsReceived;
    }
    private void incrementDatagramsReceived() {
        m_datagramsReceived++;
    }

    public void reportStatus(boolean reset) {
        Log.info(this, 3, "Datagrams received: " + getDatagramsReceived());
        if (reset) {
            resetCounters();
        }
    }

}
