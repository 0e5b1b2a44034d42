package ca.syberia.apollo.core.status;

import ca.syberia.field.NmxField;

/**
 * Source of state-of-health values and their html colors for resources. The three colors are html
 * hex strings of the form the color and message methods begin with.
 */
public interface StatusManager {

    public static final String OK_COLOR = "#00FF00";
    public static final String ERROR_COLOR = "#FF0000";
    public static final String WARNING_COLOR = "#FFFF00";

    /**
     * Returns an html message with html color for the specified
     * resource.  If there is no status info available, an empty 
     * string will be returned.
     * property is the resource property whose color will determine the
     * color for the dataValue.
     * 
     * Example: 
     *    timmsg contains color and string description such as "#00FF00 Time error is 0.0005s"
     * @param resource
     * @param property
     * @param prefix
     * @param suffix
     * @return
     */
    public abstract String getHtmlMessageForResource(NmxField resource, NmxField property, String prefix, String suffix);

    /**
     * Returns an html color for the specified resource.
     * Example: 
     *    timmsg contains color and string description such as "#00FF00"
     * @param resource
     * @param property
     * @return
     */
    public abstract String getHtmlColorForResource(NmxField resource, NmxField property);

    
    /**
     * @param canonicalResource
     * @param instance
     * @param tag
     * @param queryDepth
     * @return
     */
    public abstract DurationSohDataValue getDurationSohDataValue(NmxField canonicalResource, int instance, NmxField tag, int queryDepth);

    /**
     * Get the timestamp of the associated soh data
     * @param canonicalResource
     * @param instance
     * @param sohTag
     * @param queryDepth
     * @return
     */
    public abstract long getTimeofSohData(NmxField canonicalResource, int instance, NmxField sohTag, int queryDepth);


    /**
     * 
     * @param canonicalResource
     * @param instance
     * @param sohTag
     * @return possibly null
     */
    public abstract DataValue getSohDataValue(NmxField canonicalResource, int instance, NmxField sohTag, int queryDepth);

    /**
     * 
     * @param canonicalResource
     * @param instance
     * @param sohTag
     * @param fastBail
     * @return possibly null
     */
    public abstract DataValue getSohDataValue(NmxField canonicalResource, int instance, NmxField sohTag, int queryDepth, boolean fastBail);

    public abstract long getLastUpdateTime(NmxField canonicalResource);

    /**
     * Keyed like getSohDataValue: resource name, instance, property tag and query depth.
     */
    public abstract SohDataMap getSohDataMap(NmxField canonicalName, int instance, NmxField propertyTag, int queryDepth);
    /**
     * Same lookup with the fastBail flag of the matching getSohDataValue overload.
     */
    public abstract SohDataMap getSohDataMap(NmxField canonicalName, int instance, NmxField propertyTag, int queryDepth, boolean fastBail);

    /**
     * Url of the source this manager reports on, the same kind of value
     * StatusManagerLocator.getStatusManager takes.
     */
    public abstract String getSourceUrl();
    
}
