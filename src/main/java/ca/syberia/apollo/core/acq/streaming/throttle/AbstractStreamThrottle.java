package ca.syberia.apollo.core.acq.streaming.throttle;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

import java.net.InetAddress;

/**
 * Provides a throttle mechanism for streamed output; by default 1 byte counts as 10 bits.
 */
public abstract class AbstractStreamThrottle implements StreamThrottle {

    /**
     * Default byte weight, so each byte counts as 10 bits against the rate. For example, 1000
     * bytes count as 10000 bits.
     */
    public static final int DEFAULT_BITS_PER_BYTE = 10;

    /**
     * Floor for the minimum sleep, used when a tenth of the period is smaller.
     */
    private static final int MINIMUM_MINIMUM_THROTTLING_SLEEP_MILLIS = 15;
    /**
     * Floor for the keep-ahead time, used when a quarter of the period is smaller.
     */
    private static final int MINIMUM_THROTTLE_KEEP_AHEAD_MILLIS = 25;

    private final int m_throttlingPeriodMillis;
    private final int m_minimumThrottlingSleepMillis;
    private final int m_throttleKeepAheadMillis;

    private MaximumStreamingOutputGetter m_maximumStreamingOutputGetter;
    private InetAddress m_lastAddress;

    private long m_previousPeriodStartTimeMark = MonotonicTime.mark();
    private long m_currentPeriodStartTimeMark = m_previousPeriodStartTimeMark;
    private long m_bitsSentInPreviousPeriod = 0;
    private long m_bitsSentInCurrentPeriod = 0;

    private int m_sizeOfUnaccountedForPackets = 0;
    /**
     * Starts at 0 so the first call always recalculates.
     */
    private int m_sizeLimitOfUnaccountedForPackets = 0; // Accumulated size before the throttle recalculates

    private final Object m_mutex = new Object();

    public interface MaximumStreamingOutputGetter {
        int get();
    }

    /**
     * -1 means no limit. throttle treats any rate of 0 or below as unlimited.
     */
    public static final MaximumStreamingOutputGetter UNLIMITED_OUTPUT_GETTER = new MaximumStreamingOutputGetter() {
        
        @Override
        public int get() {
            return -1;
        }
    };

    public AbstractStreamThrottle(int throttlingPeriodMillis) {
        // Periods shorter than 60 ms are rejected.
        if (throttlingPeriodMillis < 60)
            throw new IllegalArgumentException("Cannot set throttle period < 60ms, but tried " + throttlingPeriodMillis + "ms");
        m_throttlingPeriodMillis = throttlingPeriodMillis;
        // A 1000 ms period gives a 100 ms minimum sleep and 250 ms keep-ahead. A 60 ms period
        // gives the floors of 15 and 25 ms.
        m_minimumThrottlingSleepMillis = Math.max(MINIMUM_MINIMUM_THROTTLING_SLEEP_MILLIS, throttlingPeriodMillis/10);
        m_throttleKeepAheadMillis = Math.max(MINIMUM_THROTTLE_KEEP_AHEAD_MILLIS, throttlingPeriodMillis/4);
    }

    @Override
    public int getMaximumStreamingOutput(InetAddress address) {
        synchronized (m_mutex) {
            return updateMaximumStreamingOutputGetter(address).get();
        }
    }

    @Override
    public void throttle(InetAddress address, int previousPacketSize) {

        synchronized (m_mutex) {

            if (previousPacketSize > 0) {
                m_sizeOfUnaccountedForPackets += previousPacketSize;
            }

            // Recalculation is skipped until about one period's worth of data at the throttle rate
            // has built up.
            if (m_sizeOfUnaccountedForPackets < m_sizeLimitOfUnaccountedForPackets) {

                // Not enough data accumulated yet to recalculate
                return;
            }

            int sizeOfPreviousPackets = m_sizeOfUnaccountedForPackets;
            m_sizeOfUnaccountedForPackets = 0;

            int bitsPerByte = getBitsPerByte(address);

            updateMaximumStreamingOutputGetter(address);
            int throttleBitsPerSecond = m_maximumStreamingOutputGetter.get();

            // Counters are cleared so that enabling a limit later does not charge for traffic sent
            // while unlimited.
            if (throttleBitsPerSecond <= 0) {
                m_bitsSentInPreviousPeriod = 0;
                m_bitsSentInCurrentPeriod = 0;
                return;
            }

            long nowMark = MonotonicTime.mark();

            // Update amount of data sent in this period
            m_bitsSentInCurrentPeriod += sizeOfPreviousPackets * bitsPerByte;

            // Check whether we should update times
            if (MonotonicTime.elapsedMillis(m_currentPeriodStartTimeMark, nowMark) >= m_throttlingPeriodMillis) {

                // Update times

                // Get milliseconds in last period
                long millisInPreviousPeriod = MonotonicTime.elapsedMillis(m_previousPeriodStartTimeMark, m_currentPeriodStartTimeMark);

                // Get maximum bits which could have been sent over previous period
                long maxBitsInPreviousPeriod = throttleBitsPerSecond * millisInPreviousPeriod / 1000;

                // Update amount of data sent in previous period and in current period leftover over last second
                m_bitsSentInPreviousPeriod = Math.max(m_bitsSentInPreviousPeriod - maxBitsInPreviousPeriod, 0) + m_bitsSentInCurrentPeriod;
                m_bitsSentInCurrentPeriod = 0;

                // Move current period up to previous period
                m_previousPeriodStartTimeMark = m_currentPeriodStartTimeMark;
                m_currentPeriodStartTimeMark = nowMark;

                // Calculate the size of data until we must recalculate time
                m_sizeLimitOfUnaccountedForPackets = (int) ((long) m_throttlingPeriodMillis * throttleBitsPerSecond / 1000 / bitsPerByte);
            }

            // Add previous period to unfinished current period
            long bitsSentPreviously = m_bitsSentInPreviousPeriod + m_bitsSentInCurrentPeriod;

            // Calculate maximum bits desired to have been sent from (approximately) previous period to now
            long millisOverWhichBitsSentPreviously = MonotonicTime.elapsedMillis(m_previousPeriodStartTimeMark, nowMark);
            // The allowance covers the whole window, from the previous period's start to now.
            long maxBitsSentPreviously = throttleBitsPerSecond * millisOverWhichBitsSentPreviously / 1000;

            // Check if too many bits sent over desired period
            long delayMillis = 0;
            if (bitsSentPreviously > maxBitsSentPreviously) {
                // The delay is the time the excess takes at the throttle rate. For example, 150000
                // bits sent against 100000 allowed at 100000 bps gives 500 ms.
                delayMillis = (bitsSentPreviously - maxBitsSentPreviously) * 1000 / throttleBitsPerSecond;
            }

            // Sleep only once the delay reaches the minimum throttling sleep period plus the keep-ahead time
            if (delayMillis >= m_minimumThrottlingSleepMillis + m_throttleKeepAheadMillis) {
                try {
                    if (Log.isDebug())
                        Log.debug(this, 16, "Throttle to "
                            + (m_lastAddress == null ? "unknown address" : m_lastAddress.toString())
                            + ": Sleeping for " + (delayMillis - m_throttleKeepAheadMillis) 
                            + " ms; throttle rate " + throttleBitsPerSecond + " bps; "
                            + bitsSentPreviously + " bits sent over previous "
                            + millisOverWhichBitsSentPreviously + " ms");
                    // The sleep holds m_mutex, so other threads using this throttle wait as well.
                    Thread.sleep(delayMillis - m_throttleKeepAheadMillis);
                }
                catch (InterruptedException e) {
                    // Interruption is ignored
                }
            }
        }
    }

    /*
     * Provide the getter of the maximum streaming output rate, in bits per second, for the specified address
     */
    protected abstract MaximumStreamingOutputGetter getMaximumStreamingOutputGetter(InetAddress address);

    /*
     * Return the current getter, replacing it when missing or when the address changed
     */
    private MaximumStreamingOutputGetter updateMaximumStreamingOutputGetter(InetAddress address) {

        // Setup new getter if null or addresses different
        if (m_maximumStreamingOutputGetter == null || !address.equals(m_lastAddress)) {
            m_lastAddress = address;
            m_maximumStreamingOutputGetter = getMaximumStreamingOutputGetter(address);
        }
        return m_maximumStreamingOutputGetter;
    }

    @Override
    public void reset() {
        synchronized(m_mutex) {
            // The next call fetches a new getter, even for the same address.
            m_maximumStreamingOutputGetter = null;
        }
    }

    @Override
    public int getBitsPerByte(InetAddress address) {
        // Subclasses may override this to weight bytes per address.
        return DEFAULT_BITS_PER_BYTE;
    }
}
