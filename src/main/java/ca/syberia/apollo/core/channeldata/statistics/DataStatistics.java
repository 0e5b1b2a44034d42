package ca.syberia.apollo.core.channeldata.statistics;

import ca.syberia.util.seismic.SampleRate;

import java.util.LinkedList;

/**
* Calculates the RMS, Mean, Min, Max of a TimeSeries. The calculation is done using integer math 
* with a multiplier of 100. i.e 1234 would be represented as 12.34 
* <br><br>
* Is checks to see if it has enough data and if it does it can calculate the RMS, Mean, Min, 
* Max and return a DataStatisticsResults object.<br>
* After which an add should be done. Upon an add it will remove the oldest data 
* (or part of it) and add the new data to the ones currently in it. 
*/
public class DataStatistics {

   /** Calculation result multiplier e.g. 123 = 1.23 */
   public static final int MULTIPLIER = 100;
   /** Multiplier places */
   public static final int MULTIPLIER_PLACES = 2;
   /**
    * Bounds on (max-min)^2 * n, each paired with a shift so every squared shifted deviation,
    * summed, stays below 2^63 (e.g. under 2^15 with shift 24: 2^15 * 2^48).
    */
   private static final long MAX_INT16 = Short.MAX_VALUE;
   private static final long MAX_INT24 = 8388607L;
   private static final long MAX_INT32 = Integer.MAX_VALUE;
   private static final long MAX_INT40 = 549755813887L; 
   private static final long MAX_INT48 = 281474976710656L / 2 - 1;
   private static final long MAX_INT56 = 36028797018963967L;
 
   private final String m_channelName;
   private final LinkedList<int[]> m_samplesList;
   private int m_timeWindow;
   /**
    * Changing the sample rate between adds discards all held samples, since a window cannot mix
    * rates.
    */
   private SampleRate m_sampleRate;
   private int m_numSamples = 0;
   private DataStatisticsResults m_results = null;
   private long m_time = 0L;
   private int m_shift;
   private long m_lastComputedMean;
   private int m_lastComputedRms;

   /**
    * Constructor
    * @param channelName
    * @param timeWindow
    */
   public DataStatistics(String channelName, int timeWindow) {
      m_channelName = channelName;
      m_samplesList = new LinkedList<int[]>();
      setTimeWindow(timeWindow);
   }
    
   /**
    * return the channel name this calulcates statistics on.
    * @return
    */
   public String getChannelName() {
      return m_channelName;
   }
   
   /**
    * It has the needed window length of samples if it returns true. 
    */
   public boolean isReady() {
      return (getSampleRate()==null) ? false
                                     : calculateDataLength() >= getTimeWindow();
   }
   
   /**
    * Whole seconds held, truncated; needs a sample rate, so isReady checks for null first.
    */
   private int calculateDataLength() {
      SampleRate sampleRate = getSampleRate();
      if (sampleRate.isFloatingPoint()) {
         return (int)(getNumSamples() / sampleRate.getSampleRateAsDouble());
      } 
      return getNumSamples() / sampleRate.getSampleRate();
   }

   /**
    * return the time window of the samples <br>
    * used to calculate RMS/mean/min/max.
    * @return
    */
   public int getTimeWindow() {
      return m_timeWindow;
   }
   
   /**
    * set the time window (generally set this before anything else is done.)
    * @param timeWindow
    */
   public void setTimeWindow(int timeWindow) {
      m_timeWindow = timeWindow;
   }
   
   /**
    * Calculate the RMS, Mean, Min, MAx and return the results object.
    * @return
    */
   public synchronized DataStatisticsResults getResults() {
      // Results are cached until the next add clears them.
      if (m_results == null) compute();
      return m_results;
   }
   
   private void clearResults() {
      m_results = null;
   }

   /**
    * return the time of the most recent data item of the 
    *  last add() statement.
    * @return the time with nanoseconds.
    */
   public long getTime() { 
      return m_time;
   }
   /**
    * will return the time of the the most recent data item of the 
    * last add() statement in milliseconds.
    * @return
    */
   public long getTimeInMillis() {
      // m_time is in nanoseconds, so this divides by 10^6.
      return m_time / 1000000l;
   }
   
   /**
    * return the sample list in a time linked list...
    * @return
    */
   protected LinkedList<int[]> getSampleList() {
      return m_samplesList;
   }
   
   /**
    * return the number of samples currently stored from the adds.
    * @return
    */
   protected int getNumSamples() {
      return m_numSamples;
   }
   
   private void setNumSamples(int num) {
      m_numSamples = num;
   }
  
   private void incrementNumSamples(int byNum) {
      m_numSamples += byNum;
   }
 
   /**
    * return the sample rate from the last add() statemet.
    * @return
    */
   protected SampleRate getSampleRate() {
      return m_sampleRate;
   }
   
   private void setSampleRate(SampleRate rate) {
      m_sampleRate = rate;
   }
   
   /**
    * add the data to be weighed against each other to calculate RMS/
    * Mean, Min, Max
    * @param time
    * @param sampleRate
    * @param samples
    */
   public synchronized void add(long time, SampleRate sampleRate, 
                                                       int[] samples) {
      // Data not strictly newer than the last add is ignored; m_time starts at 0.
      if (time <= m_time) return;
      if (getSampleRate()==null || !sampleRate.equals(getSampleRate())) {
         setSampleRate(sampleRate);
         getSampleList().clear();
         setNumSamples(0);
      }
      m_time = time;
      getSampleList().addLast(samples);
      incrementNumSamples(samples.length);
      clearResults();

      // Drops the oldest array while the rest still cover the window, so at least the window is
      // kept. Example: rate 100, window 10, 100-sample arrays: at 1100 samples (1100-100)/100 = 10
      // drops one, leaving 1000. The window must be positive; with zero or less the list empties
      // and getFirst throws NoSuchElementException.
      for (int numInFirst = getSampleList().getFirst().length; 
                            calculate(sampleRate, numInFirst) >= getTimeWindow(); 
                                           numInFirst = getSampleList().getFirst().length) { 
         incrementNumSamples(-numInFirst);
         getSampleList().removeFirst();
      }
   }
   
   private int calculate(SampleRate sampleRate, int numInFirst) {
      if (sampleRate.isFloatingPoint()) {
         return (int)((getNumSamples() - numInFirst) / 
                           sampleRate.getSampleRateAsDouble());
      }
      return (getNumSamples() - numInFirst) / sampleRate.getSampleRate();
   }
   
   /**
    * Divides by the sample count, so call it only once samples are held; isReady tells.
    */
   private void compute() {
      long sum = 0;
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      for (int[] samples : getSampleList()) {
         for(final int sample : samples) {
            sum += sample;
            min = Math.min(min, sample);
            max = Math.max(max, sample);      
         }
      }
      long range = (max - min); 
      range *= range; 
      range = (range > Long.MAX_VALUE / getNumSamples()) ? Long.MAX_VALUE
                                                         : range * getNumSamples();
      if (range < MAX_INT16)
         m_shift = 24;
      else if (range < MAX_INT24)
         m_shift = 20;
      else if (range < MAX_INT32)
         m_shift = 16;
      else if (range < MAX_INT40)
         m_shift = 12;
      else if (range < MAX_INT48)
         m_shift = 8;
      else if (range < MAX_INT56)
         m_shift = 4;
      else
         m_shift = 0;
      // Mean in fixed point with m_shift fraction bits, e.g. mean 12.5 at shift 24 is 12.5 * 2^24.
      m_lastComputedMean = (sum << m_shift) / getNumSamples();

      sum = 0;
      for (int[] samples : getSampleList()) {
         for(final int sample : samples) {
            sum += ((((long)sample << m_shift) - m_lastComputedMean) * 
                      (((long)sample << m_shift) - m_lastComputedMean));      
         }
      }
      // Root of the mean squared deviation from the mean, in the same fixed point as the mean.
      m_lastComputedRms = lsqrt(sum / getNumSamples());
      // Fixed point to hundredths, truncated toward zero: a mean of 12.345 becomes 1234.
      m_results = new DataStatisticsResults(getChannelName(), 
         (int)(((long)m_lastComputedRms * MULTIPLIER / (1 << m_shift))),
         (int)((m_lastComputedMean * MULTIPLIER / (1 << m_shift))), 
         min, 
         max);
   }
   
   /**
    * method returns the RMS scaled by {@link #getMultiplier()}.
    * @return
    */
   public synchronized int getRmsRaw() {
      // Scaled by 2^m_shift, not MULTIPLIER; the shift can differ after each compute.
      if (m_results == null) compute();
      return m_lastComputedRms;
   }
   
   /**
    * method returns the mean scaled by {@link #getMultiplier()}.
    * @return
    */
   public synchronized long getMeanRaw() {
      if (m_results == null) compute();
      return m_lastComputedMean;
   }
   

   /**
    * return 1 << shift
    * @return
    */
   public synchronized int getMultiplier() {
      if (m_results == null) compute();
      return 1 << m_shift;
   }
   
   /**
    * Calculate a int sqrt of a long without using float point or long 
    * double multiplication.
    * @param a
    * @return
    */
   public static int lsqrt(long a) {
      // Bitwise floor square root taking two bits per pass, 32 passes over 64 bits; lsqrt(10) is
      // 3. The top bits are read unsigned, so pass only non-negative values.
      long rem = 0l;
      long root = 0l;
      long divisor = 0l;
      for (int i = 0; i < 32; ++i) {
         root <<= 1;
         rem = (rem << 2) + ((a >> 62) & 3);
         a <<= 2;
         divisor = (root << 1) + 1l;
         if (divisor <= rem) {
            rem -=  divisor;
            ++root;
         }
      }
      return (int)root;
   }
}
