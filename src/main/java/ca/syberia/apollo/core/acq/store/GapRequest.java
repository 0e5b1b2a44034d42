package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistryLocator;
import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.datetime.ElapsedTimeFormat;

/**
 * Identity is the band and gap range only. The send count and last sent time are left out of
 * equals and hashCode, so they can change while the request sits in a hash collection.
 */
public class GapRequest
{
   public GapRequest(BandId bandId,
                     GapRange packetRange)
   {
      m_bandId = bandId;
      m_gapRange = packetRange;
   }

   /**
    * Increments the number of times this request has been sent.
    */
   private void incrementSentCount()
   {
      m_sentCount++;
   }

   /**
    * Resets the number of times sent to 0.
    */
   public void resetSentCount()
   {
      // The last sent time is kept.
      m_sentCount = 0;
   }

   /**
    * Set the time for now as the last sent time, and increment the counter for number of times sent.
    */
   public void sent()
   {
      // Wall-clock milliseconds. The time stays 0 until the first send.
      setLastTimeSent(System.currentTimeMillis());
      incrementSentCount();
   }

   /**
    * Checks whether the band is an internal band. This is a convenience method to avoid having to go over the
    * registry.
    */
   public boolean isInternalBand()
   {
      // Assumes the global service locator is a PacketSourceRegistryLocator. The cast fails
      // otherwise.
      return ((PacketSourceRegistryLocator)GlobalServiceLocator.getServiceLocator()).getPacketSourceRegistry().isInternalBand(getBandId());
   }

   /**
    * Convenience method for the expected number of packets of the gap range.
    */
   public int getExpectedNumPackets()
   {
      GapRange gap = getGapRange();
      return gap.getExpectedNumPackets();
   }

   public String toString()
   {
      return getBandId() + " SeqNo: " + getGapRange().getFirstSeqNo() + "-" + getGapRange().getLastSeqNo() +
             " Time: " + getGapRange().getTime() + " (" +
             ElapsedTimeFormat.format( getGapRange().getTime().getSpanMillis() ) + ") " +
             "Try #" + getSentCount() ;
   }

   private void setLastTimeSent(long lastTimeSent)
   {
      m_lastTimeSent = lastTimeSent;
   }

   public long getLastTimeSent()
   {
      return m_lastTimeSent;
   }

   /**
    * The number of times this request has been sent.
    */
   public int getSentCount()
   {
      return m_sentCount;
   }

   public BandId getBandId()
   {
      return m_bandId;
   }

   public GapRange getGapRange()
   {
      return m_gapRange;
   }

   public boolean equals(Object obj)
   {
      if (!(obj instanceof GapRequest))
      {
         return false;
      }
      GapRequest other = (GapRequest)obj;
      return (getBandId().equals(other.getBandId()) &&
              getGapRange().equals(other.getGapRange()) );
   }

   public int hashCode()
   {
      return 31*getBandId().hashCode() + getGapRange().hashCode();
   }

// ====================================================================
// ============================================== PRIVATE VARIABLES
// ====================================================================

   private long m_lastTimeSent;

   private int m_sentCount;
   private final BandId m_bandId;
   private final GapRange m_gapRange;
}
