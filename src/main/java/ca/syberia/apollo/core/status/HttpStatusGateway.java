/*
 * Fetches SOH triples for one payload from an HTTP status server. getStatus builds the request URL
 * from the base URL, the StatusGateway path and the payload number, then issues GET requests
 * through requestData. It decodes the response body as an NP packet and pairs the packet's triples
 * with a time. Every failure path returns null instead of throwing.
 */
package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.TimedTriples;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.web.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class HttpStatusGateway implements StatusGateway {
	
	private final String m_baseUrl;
	
	/**
	 * @param baseUrl the base URL of the status server
	 */
	public HttpStatusGateway(String baseUrl) {
		m_baseUrl = baseUrl;
	}
	
	/**
	 * @return the base URL of the status server
	 */
	public String getBaseUrl() {
		return m_baseUrl;
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.apollo.core.status.StatusGateway#getStatus(ca.syberia.field.NmxField)
	 */
	public TimedTriples getStatus(NmxField payload) {
		int attempt = 1;
		String url = getRequestUrl(payload);
		HttpClient client = null;
		try {
			client = requestData(url);
			// At most four requests are made in total. Each non-200 response is ended and retried
			// after 200 ms, so the codes 503, 503, 200 succeed on the third attempt.
			while  (client.getResponseCode() != 200 && attempt < 4) {
				client.end();
				client = null;
				Thread.sleep(200);
				attempt++;
				if (Log.isDebug()) {
					Log.debug(this, 2, "Attempt #" + attempt + " to get SOH data from the source for " + payload);
				}
				client = requestData(url);
			}
			// Reaching here with a non-200 code means all four attempts failed.
			if (client.getResponseCode() != 200) {
				Log.warning(this, 3, 
						"Failed to get SOH data from the source for " + payload
						+ ": " + client.getResponseCode() 
						+ " (" + client.getResponseMessage() + ")");
				client.end();
				return null;
			}
			DataBuffer buffer = new DataBuffer(client.getResponseBodyAsStream(), client.getContentLength());
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(buffer.getBuffer()));
			NPPacket packet = NpPacketFactory.instance().create(input);
			TriplesBundle triples = packet.getTriples();
			// The packet time is divided by 1,000,000 before it is stored with the triples, so
			// 5,000,000,000 becomes 5,000.
			TimedTriples result = new TimedTriples(triples, packet.getTime()/1000000L);
			client.end();
			return result;
		} catch (Exception e) {
			Log.error(this, 4, "Problem getting SOH for " + payload + " from source", e);
			try {
				if (client != null) {
					client.end();
				}
			} catch (Exception ignored) {
			}
			return null;
		}
	}

    
    
    /**
	 * Utility method to generate the SOH request URL.
	 * @param payload
	 * @return the request address
	 */
	private String 
	getRequestUrl(NmxField payload) 
	{
		/* empty the tokens for a negative payload number */
		if (payload.getNumber()<0) {
			// This changes the caller's field in place.
			payload.setTokens(null);
		}
		// No slash is inserted after the base URL, so a base ending in a slash with payload 3
		// yields the base followed by status/soh?payload=3.
		StringBuffer url = new StringBuffer(getBaseUrl());
		
		url.append(REQUEST_SOH_URL);
		url.append('?');
		url.append(PAYLOAD_PARAM);
		url.append('=');
		url.append(payload.getNumber());
		return url.toString();
	}
	
	private HttpClient requestData(String url) throws IOException
	{
		HttpClient client = new HttpClient(url); 

		long startTime = System.currentTimeMillis();

		client.setRequestHeader("Content-Length", "0");
		client.get();

		if (Log.isDebug()) {
			long time = System.currentTimeMillis() - startTime;
			Log.debug(this, 0, "SOH for " + url + " in " + time + "ms");
		}
		return client;
	}

}
