/*
 * Declares the decisions a data-flushing policy makes: when to flush, how much to read, and
 * whether the last flush succeeded.
 */
package ca.syberia.apollo.core.acq.store;

public interface FlushingStrategy
{
    public int getAmountOfDataToReadFromFile();

    public void setFlushSucceeded(boolean wasSuccessful);

    public boolean shouldDoFlush(int wouldLikeToWrite);

    public boolean isFlushSucceeded();

    public int getDataReadSinceLastFlush();
}
