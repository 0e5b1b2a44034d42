/*
 * Exposes the store's location, sizes and read-only flag as fields, with two setters that can
 * reject a value through a propose or accept exception.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.ProposeException;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public interface StoreConfiguration
{
    NmxField FULL_STORE        = PredefinedTokens.NMX_STORE_FULL;

    NmxField getStoreLocation();

    NmxField getStoreSize();

    NmxField getVolumeSize();

    /**
     * Read by the store control as either the system-selected token or a number of kilobytes.
     */
    NmxField getSegmentSize();

    boolean isStoreReadOnly();

    void setStoreSizeInMBAsString(String sizeInMB)
        throws ProposeException, AcceptException;

    void setStoreLocation( String location )
        throws ProposeException, AcceptException;
}
