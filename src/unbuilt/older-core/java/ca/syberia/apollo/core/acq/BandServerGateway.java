/*
 * Gives access to a band server: the time of its oldest packet, a way to refresh that value, and
 * packet requests that report progress through a monitor.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.ProgressMonitor;

import java.io.IOException;

public interface BandServerGateway
{
  long OLDEST_PACKET_DEFAULT_TIME = 1097539200000000000L;

  long getOldestPacketTime();

  public void refreshOldestPacketTime()
    throws Exception;

  DataResponse requestPackets(DataRequest request, ProgressMonitor monitor)
    throws IOException, InternalServerException;
}
