/*
 * A shared singleton meaning short-term completion is off. Its threshold of 0 would make
 * ShortTermCompleteBuffer's constructor throw, so it cannot back a buffer.
 */
package ca.syberia.apollo.core.acq.shortTermComplete;

public class DisabledShortTermCompleteConfiguration implements ShortTermCompleteConfiguration {
    public static final ShortTermCompleteConfiguration INSTANCE = new DisabledShortTermCompleteConfiguration();

    private DisabledShortTermCompleteConfiguration() { }

    @Override
    public int getShortTermCompleteThresholdSeconds() {
        return 0;
    }

    @Override
    public final boolean isShortTermCompleteEnabled() {
        return false;
    }
}
