package ca.syberia.servlet.waveform;

import ca.syberia.range.TimeRange;

/**
 * TimedData contains historical data with the time for which it applied.
 * 
 */

public class TimedData {

   private TimeRange m_time;
   private int[] m_data;

   /**
    * @param dataTime
    *           time that the data applied to
    * @param samples
    *           data itself, note a copy is made
    */
   TimedData( TimeRange dataTime, int[] samples ) {

      m_time = (TimeRange)dataTime.clone();
      m_data = new int[samples.length];
      System.arraycopy( samples, 0, m_data, 0, samples.length );
   }

   /**
    * @return the time range that the data applied to
    */
   public TimeRange getTime() {

      return m_time;
   }

   /**
    * @return the integer data that applied for this time
    */
   public int[] getData() {

      return m_data;
   }

}
