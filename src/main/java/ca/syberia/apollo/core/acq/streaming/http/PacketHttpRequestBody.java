/*
 * Adapts one packet into an HTTP request body, using the content type the caller supplies.
 */
package ca.syberia.apollo.core.acq.streaming.http;

import ca.syberia.packet.core.Packet;
import ca.syberia.web.client.HttpRequest;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PacketHttpRequestBody<P extends Packet> implements HttpRequest.HttpRequestBody
{
	private final P m_packet;
	private final String m_contentType;

	public PacketHttpRequestBody(final P packet, final String contentType) {
		m_packet = packet;
		m_contentType = contentType;
	}

	/** {@inheritDoc} */
	@Override
	public void writeTo(final OutputStream out) throws IOException {
		m_packet.write(new DataOutputStream(out));
	}

	/** {@inheritDoc} */
	@Override
	public String getPostContentType() {
		return m_contentType;
	}

	/** {@inheritDoc} */
	@Override
	public int getContentLength() {
		// The declared length comes from getSize, so it must equal the number of bytes the
		// packet's write produces in writeTo.
		return m_packet.getSize();
	}
}
