package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.binder.api.IndexableRecord;

/**
 * Allows clients to test the differences between a pair of records or perform operations appropriately.
 */
interface RecordValidator {
    /**
     * Have clients determine if the conflict is acceptable or report the discrepancy
     *
     * @param key                 identifier for the channel
     * @param indexingRecord      record stored from initial binder locations
     * @param newlyResolvedRecord record stored from additional binder locations
     * @param reporter            the reporter of discrepancies
     */
    void validate(String key, IndexableRecord indexingRecord, IndexableRecord newlyResolvedRecord, BinderChannelIndexReporter reporter);
}
