package ca.syberia.apollo.core.acq;

import ca.syberia.packet.np.core.NpDataBlock;

/**
 * NpDataBlockProcessorImpl calls blockComplete even after badPacketInBlock, passing the count of
 * packets handled before the bad one.
 */
public interface NpDataBlockObserver
  extends AddressablePacketObserver
{
  /**
   * All packets in this data block have been observed.
   */
  public void blockComplete(
    NpDataBlock dataBlock,
    int numPackets,
    int totalObjTime,
    int totalStorePutTime,
    int totalObjCreationTime);
  
  /**
   * Cannot process this packet block
   */
  public void badPacketInBlock(
    NpDataBlock dataBlock);

}
