package ca.syberia.apollo.core.configuration.history;

import ca.syberia.field.NmxField;

import java.util.List;

/**
 * Interface to service used for retrieval of configuration
 * history from the data store.
 */
public interface ConfigHistoryService
{
    
    /**
     * Gets the snapshot representing the most recent configuration
     * 
     * @return The snapshot containing the most recent config, null if
     * none was found in the store.
     */
    ConfigSnapshot getLastConfig();
    
    /**
     * Gets the snapshot representing the most recent config change affecting
     * the indicated URI. Does not return everything that has changed. 
     * Passing in null for <code>uri</code> 
     * will return the all of the configuration and is equivalent to calling
     * getLastConfig.
     * 
     * @param uri The URI to consider for a change, or null for unqualified 
     * configuration change
     * @return The snapshot containing the most recent config that affected the
     * the indicated URI, null if none was found in the store
     */
    ConfigSnapshot getLastConfigChange(NmxField uri);
    
    /**
     * Gets a sequence of snapshots, ordered from least recent to most, representing
     * only changes affecting the indicated URI. If the URI is null then consecutive entries
     * in the store will be included.
     *  
     * @param maxSnapshots The maximum number of config snapshots to return
     * @param uri The URI to consider for a change, or null for unqualified
     * configuration change
     * @return A collection of snapshots, ordered from least recent to most
     */
    List<ConfigSnapshot> getLastConfigChanges(int maxSnapshots, NmxField uri);
    
    /**
     * Gets a sequence of snapshots, ordered from least recent to most, representing
     * consecutive entries in the store up to and including the most recent entry.
     *  
     * @param maxSnapshots The maximum number of config snapshots to return
     * @return A collection of snapshots, ordered from least recent to most
     */
    List<ConfigSnapshot> getLastConfigs(int maxSnapshots);
}
