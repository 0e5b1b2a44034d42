package ca.syberia.binder.api;

import ca.syberia.field.BandId;

import java.io.IOException;
import java.net.URL;

/**
 * Binds the channels of instruments to the channel paths they are published under, over time.
 */
public interface Binder {

    /**
     * @param bandId the instrument's channel
     * @param whenNanos the time, in nanoseconds since the epoch
     * @return the record of the channel at that time, or null if the binder has none
     * @throws IOException if the binder's records could not be read
     */
    ChannelRecord findChannel(BandId bandId, long whenNanos) throws IOException;

    /**
     * @return where the user corrects the entries that the binder did not know, or null if there
     *         is no such place
     */
    URL getBinderUnknown();

    /**
     * Reports a problem found with the binder's records, such as channels it has no record for.
     */
    void reportError(Exception e);

    /**
     * Reads the binder's records again from where they come from.
     */
    void update();

}
