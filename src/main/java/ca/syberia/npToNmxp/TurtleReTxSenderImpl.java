/*
 * Queues addressed RDF bundles and, for each queued item, writes the bundle as Turtle and sends it
 * as one UDP datagram to the host and port stored with it. put appends items to the
 * BufferedConsumer queue, and process sends them and counts each datagram sent. reportStatus logs
 * this count and can reset it. process sends through the socket given to setSocket. Each payload
 * is also written to a local file before it is sent.
 */
package ca.syberia.npToNmxp;

import ca.syberia.field.NmxField;
import ca.syberia.packet.InternetPacketWrapper;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class TurtleReTxSenderImpl extends BufferedConsumer implements
		NpReTxSender {

    private DatagramSocket m_socket;
	private InternetPacketWrapper m_packetWrapper;
	private int m_packetsSent;

	public TurtleReTxSenderImpl() {
		super("TurtleReTxSenderImpl", 500);
		setPacketWrapper(new InternetPacketWrapper());
		resetPacketsSent();
	}
	
	/**
	 * Used only for put's debug message; the order of getSubjects decides which subject is first,
	 * and null is returned when there is none.
	 */
	private NmxField getFirstSubject(TriplesBundle bundle) {
		List<NmxField> subjects = new ArrayList<NmxField>(bundle.getSubjects());
		if (subjects.size() == 0) {
			Log.error(this, 1, "No Subjects in the RDF");
			return null;
		}
		return subjects.get(0);
	}

	public synchronized void put(AddressableTriplesBundle triples) {
		NmxField subject = getFirstSubject(triples.getBundle());
		if (Log.isDebug()) {
			Log.debug(this, 2, "Put the Triples: " + subject);
		}
		append(triples);
	}

	@Override
	public void open() {
		// Thread.MAX_PRIORITY is 10, so the priority becomes 8.
		setPriority(Thread.MAX_PRIORITY - 2);
		Log.report(this, 3, 2, "Starting up with priority " + getPriority());
	}

	@Override
	public void close() {
		Log.report(this, 4, 2, "Closing thread.");
	}

	public void reportStatus(boolean reset) {
		Log.report(this, 5, 2, "Packets sent since last report: " + getPacketsSent());
		if (reset)
			resetPacketsSent();
	}

	@Override
	public void process(Object obj) {
		try {
			byte[] bytes = null;
			TriplesBundle triples = null;
			String ipAddress = null;
			// Any other object is logged and dropped.
			if(obj instanceof AddressableTriplesBundle) {
				AddressableTriplesBundle addressableTriplesBundle = (AddressableTriplesBundle)obj;
				ipAddress = addressableTriplesBundle.getIpAddressWithPort();
				triples = addressableTriplesBundle.getBundle();
				bytes = new TurtleWriter().write(triples);
			}
			else {
				Log.warning(this, 7, "Send failed: Failed to wrap packet: " + obj);
				return;
			}
			// The address is split at its first colon, so "myhost:4000" gives host "myhost" and
			// port 4000. With no colon the item is dropped, and a non-numeric port is caught below
			// as NumberFormatException.
			int delimiterIndex = ipAddress.indexOf(':');
			if(delimiterIndex < 0) {
			    Log.warning(this, 8, "No Port in " + ipAddress);
			    return;
			}
			int port = Integer.valueOf(ipAddress.substring(delimiterIndex + 1));
			ipAddress = ipAddress.substring(0, delimiterIndex);
			InetAddress addr = java.net.InetAddress.getByName(ipAddress);
			if (Log.isDebug()) {
				Log.debug(this, 9, "Sending to address: " + ipAddress);
			}
			// A failed file write is only logged, and the datagram is still sent.
			try {
				FileOutputStream stream = new FileOutputStream("c:\\temp\\retx.ttl");
				try {
					stream.write(bytes);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				Log.warning(this, 10, "Write of retx.ttl failed: " + e.getMessage());
			}
			DatagramPacket dPkt = new DatagramPacket(bytes, bytes.length, addr,
					port);
			getSocket().send(dPkt);
			incrementPacketsSent();
		} catch (IOException e) {
			Log.warning(this, 10, "Send failed: " + e.getMessage());
		} catch (NumberFormatException e) {
			Log.warning(this, 8, "Bad Port: " + e.getMessage());
		}
	}

	public void incrementPacketsSent() {
		setPacketsSent(getPacketsSent() + 1);
	}

	public void resetPacketsSent() {
		setPacketsSent(0);
	}

	protected DatagramSocket getSocket() {
		return m_socket;
	}

	public void setSocket(DatagramSocket socket) {
		m_socket = socket;
	}

	public int getPacketsSent() {
		return m_packetsSent;
	}

	public InternetPacketWrapper getPacketWrapper() {
		return m_packetWrapper;
	}

	private void setPacketsSent(int count) {
		m_packetsSent = count;
	}

	private void setPacketWrapper(InternetPacketWrapper wrapper) {
		m_packetWrapper = wrapper;
	}


}
