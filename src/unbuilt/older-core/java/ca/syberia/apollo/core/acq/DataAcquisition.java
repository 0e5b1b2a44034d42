package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;

/**
 * The two processPacket overloads differ only in the type of their second parameter. A bare null
 * second argument is ambiguous at compile time unless it is cast.
 */
public interface DataAcquisition
{

  /**
   * Returns the requested packets, or throws on input/output or server failure.
   */
  DataResponse requestPackets(DataRequest request)
    throws IOException, InternalServerException;

  /**
   * @param request
   * @param handler
   * @return the count of the packets sent in response to the request
   */
  int handleRetransmitRequest(DataRequest request, NPPacketHandler handler)
    throws IOException, InternalServerException;

  /**
   * @return The offset to the next packet
   */
  DataBlockProcessResponse processDataBlock(NpDataBlock dataBlock, BandServer dataSource, ProgressMonitor progressMonitor);


  void processPacket(NPPacket packet, InternalPacketSource source);

  /**
   * @throws Exception
   */
  void refreshOldestPacketTimes()
    throws Exception;

  long getOldestPacketTime(BandId bandId);

  /**
   * @param bandId
   * @param source
   */
  void updateBandServer(BandId bandId, BandServer source);

  void processPacket(NPPacket newPacket, BandServer bandServer);
}
