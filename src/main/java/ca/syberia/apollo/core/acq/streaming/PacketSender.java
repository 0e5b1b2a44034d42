package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.packet.core.Packet;
import ca.syberia.util.rules.DescriptiveCondition;

/**
 * The base elements of something that can receive packets.
 */
public interface PacketSender<P extends Packet> extends DescriptiveCondition {
    /**
     * Extends DescriptiveCondition, so a sender can also be evaluated as a condition.
     */
    void put(P packet);

    void updateConfiguration() throws Exception;

    int getPercentQueueFull();

    void unpause();

    void pause();

    boolean isRunningOk();

    PacketQueue<P> getSecondaryQueue();

    void stop(boolean immediate);

    void start();

    int getPacketsSent();

    int getNumPacketsWaitingToBeProcessed();

    int getTotalDiscardCount();

    String getName();

    /**
     * @return new PacketSender with different queue but with the same basic configuration (i.e., clean-state)
     */
    PacketSender<P> copyAndGiveQueues();

    int getSecondaryPacketsSent();

    /**
     * Pairs with getSecondaryQueue and getSecondaryPacketsSent.
     */
    boolean allowSecondaryQueue();
}
