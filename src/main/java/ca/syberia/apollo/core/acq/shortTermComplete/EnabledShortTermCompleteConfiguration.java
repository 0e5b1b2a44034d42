/*
 * A shared singleton meaning short-term completion is on, with a fixed 30-second threshold, which
 * a buffer turns into 30000 ms.
 */
package ca.syberia.apollo.core.acq.shortTermComplete;

public class EnabledShortTermCompleteConfiguration implements ShortTermCompleteConfiguration {
    public static final ShortTermCompleteConfiguration INSTANCE = new EnabledShortTermCompleteConfiguration();

    private EnabledShortTermCompleteConfiguration() { }

    @Override
    public int getShortTermCompleteThresholdSeconds() {
        return 30;
    }

    @Override
    public final boolean isShortTermCompleteEnabled() {
        return true;
    }
}
