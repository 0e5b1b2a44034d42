package ca.syberia.apollo.core.acq;

import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

public interface BandServerGateway
{
	// Tue, 12 Oct 2004 00:00:00 UTC, in nanoseconds
	public static final long DEFAULT_OLDEST_PACKET_TIME = 1097539200000000000L;

	/**
	 *
	 * @return the oldest packet time available from the server
	 */
	public long getOldestPacketTime();
		
	public boolean isInternal();
	
	public boolean isOnNmxBus();

	public DataResponse requestPackets(DataRequest request,
		ProgressMonitor monitor) throws IOException,
		InternalServerException;

	/**
	 * toString, equals and hashCode are redeclared to mark them as part of every gateway's
	 * contract.
	 */
	@Override
	public String toString();

	@Override
	public boolean equals(Object obj);

	@Override
	public int hashCode();
}
