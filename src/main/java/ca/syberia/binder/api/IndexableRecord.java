package ca.syberia.binder.api;

import ca.syberia.util.datetime.Epoch;

/**
 * A binder record: what it names, and the epoch during which it is valid.
 */
public interface IndexableRecord {

    /**
     * @return the name the record is indexed by, for example a channel path
     */
    String getIndexableName();

    /**
     * @return the epoch, in seconds, during which the record is valid
     */
    Epoch getValidEpoch();

}
