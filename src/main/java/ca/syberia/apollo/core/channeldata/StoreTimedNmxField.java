package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.IntegerField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Url;

/**
 * Associates the store creation timestamp with fields, so that fields
 * created against different stores can be told apart.
 */

public class StoreTimedNmxField {
    private StoreTimedNmxField(){}

    /**
     * Get the timestamp associated with the store
     *
     */
    public static String getStoreCreationTime() throws StoreException {
        long milli = DefaultStoreFinder.get().getCreationTime();
        return DateFormats.getTimeStamp().format(milli);
    }

    /**
     * Get a field that is associated with the store creation time
     */
    public static NmxField getTimedField(NmxField field) throws StoreException {
        if (field == null)
            return null;
        
        // HTTP URL fields are returned unchanged. Only other fields get the store creation
        // timestamp appended.
        if (Url.isHttp(field.toString()))
            return field;
        
        String rs = getStoreCreationTime();
        // A null or empty timestamp leaves the field as is rather than appending an empty suffix.
        if (rs == null || rs.length() < 1)
            return field;
        return NmxFieldFactory.addSuffixToUri(field, IntegerField.get(rs));
    }
    
    /**
     * Get a field that is associated with the store creation time
     * and a counter
     */
    public static NmxField getTimedField(NmxField field, int index) 
            throws StoreException {
        if (field == null)
            return null;
        // The counter goes after the timed field, so timed fields with different indexes stay
        // distinct. A null field returns null before the store is consulted.
        return MultiField.get(getTimedField(field), IntegerField.get(index));
    }
}
