package ca.syberia.util;

/**
 * The steps timer used when timing is turned off: it records and reports nothing.
 */
public final class DoNothingStepsTimer implements StepsTimer
{
    private static final DoNothingStepsTimer INSTANCE = new DoNothingStepsTimer();

    private DoNothingStepsTimer()
    {
    }

    public static DoNothingStepsTimer instance()
    {
        return INSTANCE;
    }

    public void recordStepCompletion(Object step)
    {
        // timing is off: nothing is recorded
    }

    public void checkTotalTime(long maxMillis)
    {
        // timing is off: nothing is reported
    }
}
