package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.geographic.Position;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRangeList;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Collects the channels for which the binder could not provide channel records.
 */
public class ChannelRecordNotFoundException extends AbstractBinderChannelIndexException {
    private final NotFounds m_notFounds = new NotFounds();
    /**
     * Largest range among all added entries, including the constructor's.
     */
    private volatile double m_maxRange;

    public ChannelRecordNotFoundException(URL binderUnknown, String key, Position position, long nanos, double range) {
        super(binderUnknown);
        // Seeded before add, so the maximum starts from this range rather than 0.0. For example, a
        // lone range of -1.0 stays -1.0 instead of reading 0.0.
        m_maxRange = range;
        add(key, position, nanos, range);
    }

    /**
     * The cached message map is cleared before each addition, so the next message includes the new
     * entry.
     */
    public synchronized final void add(String key, Position position, long whenNanos, double range) {
        m_maxRange = Math.max(m_maxRange, range);

        // starts the message generation process anew
        m_notFounds.clearMessageMapCache();

        // and finally...
        m_notFounds.add(key, position, whenNanos, range);
    }

    synchronized void add(String key, Position position, TimeRangeList inTimesNanos, double range) {
        // The cast selects the LongRangeList constructor. The stored list is a new object, not the
        // caller's instance.
        TimeRangeList timesNanos = new TimeRangeList((LongRangeList) inTimesNanos);
        m_maxRange = Math.max(m_maxRange, range);

        // starts the message generation process anew
        m_notFounds.clearMessageMapCache();

        // and finally...
        m_notFounds.add(key, position, timesNanos, range);
    }

    /**
     * Every merged entry is recorded with the range given here, not the range it had in the source
     * exception.
     */
    public void addAll(ChannelRecordNotFoundException e, double range) {
        m_maxRange = Math.max(m_maxRange, range);

        // starts the message generation process anew
        m_notFounds.clearMessageMapCache();

        // and finally...
        for (Map.Entry<String, List<NotFound>> entry : e.m_notFounds.getMap().entrySet()) {
            for (NotFound notFound : entry.getValue()) {
                add(entry.getKey(), notFound.getPosition(), notFound.getTimesNanos(), range);
            }
        }
    }

    /**
     * Builds a message describing the channels on the position at that time.
     * @return the message, new-line separated
     */
    private synchronized String getNotFoundChannelsMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append(getNotFoundChannelsHeader());
        builder.append("\n");
        builder.append(m_notFounds.toString());
        return builder.toString();
    }

    /**
     * Subclasses override this to change the line shown above the list of channels.
     */
    protected String getNotFoundChannelsHeader() {
        return "Channel records could not be obtained for:";
    }

    /**
     * Builds a Message, with the lines separated by newline characters
     * @return a multi-lined message with the channels not found.
     */
    @Override
    public synchronized String getMessage() {
        // The message is the binder header and fix-unknowns text, a newline, the channel header, a
        // newline, then one entry per line.
        StringBuilder message = new StringBuilder();
        message.append(createMessageHeader());
        message.append("\n");
        message.append(getNotFoundChannelsMessage());
        return message.toString();
    }

    private String createMessageHeader() {
        StringBuilder message = new StringBuilder();
        message.append("Binder did not find a name (or SCNL) for one or more channels. ");
        appendFixUnknownsMessage(message);
        return message.toString();
    }

    synchronized Map<String, String> getMessageMap() {
        return m_notFounds.getMessageMap();
    }
}
