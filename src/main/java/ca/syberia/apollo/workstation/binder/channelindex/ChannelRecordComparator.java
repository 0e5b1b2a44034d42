/*
 * Orders channel records by indexable name, treating a null record the same as a record whose name
 * is null, with null ordering left to CompareHelper.compareCheckingNull.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.util.CompareHelper;

import java.util.Comparator;

public class ChannelRecordComparator implements Comparator<ChannelRecord> {
    @Override
    public int compare(ChannelRecord recordOne, ChannelRecord recordTwo) {
        String channelNameOne = recordOne == null ? null : recordOne.getIndexableName();
        String channelNameTwo = recordTwo == null ? null : recordTwo.getIndexableName();
        return CompareHelper.compareCheckingNull(channelNameOne, channelNameTwo);
    }
}
