package ca.syberia.apollo.core.acq.streaming.http;

import ca.syberia.apollo.core.acq.streaming.StreamingResourceHelper;

import java.net.InetAddress;

/**
 * Supplies the HTTP destination from which the streamer builds its mailbox URL.
 */
public interface HttpStreamingResourceHelper extends StreamingResourceHelper 
{
	/** Gets the destination address. */
	InetAddress getDestinationAddress();

	/** Gets the destination port. */
	int getDestinationPort();
}
