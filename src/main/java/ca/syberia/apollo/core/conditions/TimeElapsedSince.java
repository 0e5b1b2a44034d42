/*
 * Measures elapsed seconds from a monotonic mark, with checks in seconds, minutes or hours.
 */
package ca.syberia.apollo.core.conditions;

import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;

public class TimeElapsedSince {
   /**
    * Zero until markTime is first called.
    */
   private long m_timeMark;
   
   public void markTime() {
      m_timeMark = MonotonicTime.mark();
   }
   
   private long getTimeMark() {
      return m_timeMark;
   }
   
   public double timeElapsed() {
      return Time.millisToSeconds(MonotonicTime.elapsedMillis(getTimeMark()));
   }
   
   public boolean isWithinSeconds(double seconds) {
      // Strict: exactly the limit elapsed gives false.
      return ((timeElapsed() - seconds) < 0);
   }

   public boolean isWithinMinutes(double minutes) {
      return isWithinSeconds(minutes * 60);
   }

   public boolean isWithinHours(double hours) {
      // Hours become seconds through two steps: 2 hours becomes 120 minutes, then 7200 seconds.
      return isWithinMinutes(hours * 60);
   }
}
