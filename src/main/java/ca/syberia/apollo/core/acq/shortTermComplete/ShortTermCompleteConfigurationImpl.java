/*
 * A configuration that is always enabled, with a caller-chosen threshold. The threshold is not
 * checked here, and a value of zero or less fails later when ShortTermCompleteBuffer's constructor
 * rejects it.
 */
package ca.syberia.apollo.core.acq.shortTermComplete;

public class ShortTermCompleteConfigurationImpl implements ShortTermCompleteConfiguration {
    private final int m_thresholdSeconds;

    public ShortTermCompleteConfigurationImpl(int thresholdSeconds) {
        m_thresholdSeconds = thresholdSeconds;
    }

    @Override
    public int getShortTermCompleteThresholdSeconds() {
        return m_thresholdSeconds;
    }

    @Override
    public boolean isShortTermCompleteEnabled() {
        return true;
    }

}
