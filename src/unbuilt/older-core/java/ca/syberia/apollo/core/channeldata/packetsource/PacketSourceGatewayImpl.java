/*
 * Provides an HTTP client for one band server. The constructor checks the server and builds the
 * packet-request URL and both reporting-state URLs once from its address. getPacket sends a GET
 * and parses an OK response body into a packet. The two reporting calls send POSTs and return
 * whether the response was OK. Each request ends its client in a finally block, and any exception
 * is logged and turned into null or false instead of propagating. Equality and hashing depend on
 * the band server alone.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.AbstractHttpGateway;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * HTTP gateway to a band server for getting packets and changing the
 * reporting state.
 */
public class PacketSourceGatewayImpl extends AbstractHttpGateway implements PacketSourceGateway {

	private final BandServer m_dataBandServer;
	private final String m_dataUrl;
	protected static final String REQUEST_SOH_URI = "status/soh?payload=";
	public static final String TURN_ON_REPORTING = "status/data/send?streaming";
	public static final String TURN_OFF_REPORTING = "status/data/send?buffered";

	private final String m_reportingOffUrl;
	private final String m_reportingOnUrl;

	public PacketSourceGatewayImpl(BandServer bandServer) {
		if (bandServer == null) {
			throw new IllegalArgumentException("Band Server must not be null");
		}

		// The comparison is exact and case-sensitive, so a protocol reported as "HTTP" is
		// rejected.
		if (bandServer.getProtocol().equals("http") == false) {
			throw new IllegalArgumentException("Only HTTP protocol is supported");
		}
		m_dataBandServer = bandServer;
		// The base URL is fixed here for the three request URLs, while getBaseUrl recomputes it
		// from the band server on each call.
		String url = getCorrectUrl(bandServer.getIpAddressWithPort());
		m_dataUrl = url + REQUEST_SOH_URI;
		m_reportingOnUrl = url + TURN_ON_REPORTING;
		m_reportingOffUrl = url + TURN_OFF_REPORTING;
	}

	public String getBaseUrl() {
		return getCorrectUrl(m_dataBandServer.getIpAddressWithPort());
	}

	public NPPacket getPacket(NmxField payload) {
		NPPacket answer = null;
		GenericHttpClient client = null;
		try {
			// Only a successful response is parsed as a packet.
			client = getHttpClient(m_dataUrl + payload.getNumber());
			client.get();

			// For a non-OK response the answer stays null, and nothing is logged.
			if (client.isResultOK()) {
				DataBuffer buffer = new DataBuffer(client.getResponseBodyAsStream(), client
						.getContentLength());
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer.getBuffer()));
				answer = NpPacketFactory.instance().create(stream);
			}
		} catch (Exception e) {
			Log.error(this, 2, "Could not get data from  " + m_dataUrl + " for payload " + payload,
					e);
		} finally {
			endClient(client);
		}
		return answer;
	}

	public BandServer getBandServer() {
		return m_dataBandServer;
	}

	private void endClient(GenericHttpClient client) {
		if (client == null) {
			return;
		}
		try {
			client.end();
		} catch (Exception e) {
			Log.error(this, 2, "Could not release connection to " + m_dataBandServer, e);
		}
	}

	public boolean turnOffReporting() {
		boolean success = false;
		GenericHttpClient client = null;
		try {
			client = getHttpClient(m_reportingOffUrl);
			client.post();
			// A false result from here makes PacketSourceProxy throw ReportingStateChangeException
			// and keep its previous reporting state.
			success = client.isResultOK();
		} catch (Exception e) {
			Log.error(this, 1, "Could not turn OFF reporting for " + m_dataBandServer, e);
		} finally {
			endClient(client);
		}
		return success;
	}

	public boolean turnOnReporting() {
		boolean success = false;
		GenericHttpClient client = null;
		try {
			client = getHttpClient(m_reportingOnUrl);
			client.post();
			// Same pattern as turnOffReporting: an exception or a non-OK response gives false.
			success = client.isResultOK();
		} catch (Exception e) {
			Log.error(this, 3, "Could not turn on reporting for  " + m_dataBandServer, e);
		} finally {
			endClient(client);
		}
		return success;
	}

	public boolean equals(Object otherGuy) {
		boolean answer = false;
		if (otherGuy instanceof PacketSourceGateway) {
			// Any PacketSourceGateway with an equal band server counts as equal. hashCode uses
			// that same band server, so equal gateways hash alike.
			answer = ((PacketSourceGateway) otherGuy).getBandServer().equals(getBandServer());
		}
		return answer;
	}

	public int hashCode() {
		return getBandServer().hashCode();
	}

}
