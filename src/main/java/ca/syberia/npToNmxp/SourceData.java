/*
 * Per-data-source state used by the OSN tracker: requested flags for controller and metadata
 * requests, the pending metadata sequence number, the last controller packet and a packet cache.
 */
package ca.syberia.npToNmxp;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

public interface SourceData {
  boolean isVersionTwo();
  NmxField getDataSource();
  void processSohControllerMetaPacket(NPPacket packet);
  void cachePacket(NPPacket npPacket);
  void processCache();

  boolean isMetadataRequested();
  void setMetadataRequested(boolean value);
  void setMetadataSequenceNumber(int sequenceNumber);
  boolean isControllerRequested();
  void setControllerRequested(boolean value);

  /**
   * Whether metadata matching the given meta sequence number is already held.
   */
  boolean haveSohControllerMeta(int metaSequenceNumber);

  void processSohControllerPacket(NPPacket npPacket);

  void setLastSohController(NPPacket npPacket);

}
