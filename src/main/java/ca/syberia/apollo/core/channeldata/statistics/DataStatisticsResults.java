package ca.syberia.apollo.core.channeldata.statistics;

/**
 * Results from {@link DataStatistics}
 */
public class DataStatisticsResults {

   /**
    * Values are fixed at construction: rms and mean in hundredths (value * MULTIPLIER, truncated),
    * min and max as raw samples.
    */
   private final String m_channelName;
   private final int m_rms;
   private final int m_mean;
   private final int m_min;
   private final int m_max;
   
   protected DataStatisticsResults(String channelName, int rms, 
                                         int mean, int min, int max) {
      m_channelName = channelName;
      m_rms = rms;
      m_mean = mean;
      m_min = min;
      m_max = max;
   }
   
   /**
    * get channel name
    * @return
    */
   public String getChannelName() {
      return m_channelName;
   }
   
   /**
    * get RMS 
    * @return
    */
   public int getRms() {
      return m_rms;
   }
   
   /**
    * get mean
    * @return
    */
   public int getMean() {
      return m_mean;
   }
   
   /**
    * get minimum
    * @return
    */
   public int getMin() {
      return m_min;
   }
   
   /**
    * get maximum
    * @return
    */
   public int getMax() {
      return m_max;
   }
}
