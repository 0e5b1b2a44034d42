/*
 * Formats a channel's SOH value as a time duration, reusing the value, units and metadata handling
 * of DataValueImpl; the three constructors only forward to the matching DataValueImpl
 * constructors.
 */
package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.ui.DisplayFormatter;
import ca.syberia.field.NmxField;
import ca.syberia.meta.MetadataCache;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

public class DurationSohDataValue extends DataValueImpl {
    
    public DurationSohDataValue(MetadataCache metaManager, 
                            TriplesBundle triples, NmxField channel, NmxField payload, long updateTime) {
        super(metaManager, triples, channel, payload, updateTime);
    }
    
    public DurationSohDataValue(MetadataCache metaManager, 
                NmxField channel, NmxField payload, long updateTime) {
        super(metaManager, channel, payload, updateTime);
    }
    
    public DurationSohDataValue(MetadataCache metaManager, NmxField channel, NmxField payload) {
        super(metaManager, channel, payload);
    }
    
    public String format()  
    {
        try {
            Object units = getUnits();
            // A channel with no units in its metadata is shown as N/A before any duration
            // formatting is tried.
            if (units == null) {
                return "N/A";
            }
            if (isNumber()) {
                return DisplayFormatter.formatAsTimeDuration(this, null);
            }
            else {
                return getValueAsString();
            }
        } catch (NullPointerException e) {
            // A NullPointerException raised anywhere in formatting is logged as a warning and
            // turned into N/A instead of reaching the caller.
            Log.warning(this, 2, "Could not format", e);
            return "N/A";
        }
    }

}
