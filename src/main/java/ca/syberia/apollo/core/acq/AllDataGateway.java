/*
 * Gateway that pulls buffered data packets from a source, optionally limited to a requested count,
 * and acknowledges how many packets were received.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.Gateway;
import ca.syberia.util.progress.ProgressMonitor;

import java.net.InetAddress;

public interface AllDataGateway extends Gateway, MetadataGrabGateway {

	public DataBuffer getDataPacketsBuffer(ProgressMonitor monitor);
	public DataBuffer getDataPacketsBuffer(ProgressMonitor monitor, int packetsRequested);
	
	public void acknowledgeDataReceived(int packetCount);
	public InetAddress getIpAddressOfSource();
	
    /**
     * Interface fields are implicitly public, static and final.
     */
    static final String DATA = "data";
    static final String DATA_ACKNOWLEDGE = "data/ack/";
}
