package ca.syberia.apollo.core.acq.shortTermComplete;

public interface ShortTermCompleteConfiguration {

    /**
     * The disabled configuration returns false here and a threshold of 0.
     */
    public abstract boolean isShortTermCompleteEnabled();

    /**
     * The maximum time in seconds we are willing to wait for a packet retransmission.
     * If a retransmission is not received by this time, we resync to the next good packet.
     */
    public abstract int getShortTermCompleteThresholdSeconds();

}
