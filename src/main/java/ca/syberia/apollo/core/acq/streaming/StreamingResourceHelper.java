package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.streaming.throttle.ThrottleResourceHelper;
import ca.syberia.apollo.core.util.templatedservices.TemplatedServiceResourceHelper;
import ca.syberia.field.NmxField;

/**
 * Extracts the Streamer parts of the Nmx entry
 */
public interface StreamingResourceHelper extends ThrottleResourceHelper, TemplatedServiceResourceHelper {

    /** Returns the whole entry field */
    NmxField getEntry();

    /**
     * Whether packets for this entry are filtered before streaming.
     */
    boolean isFiltering();
    String getDestinationDescription();

}
