package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.workstation.store.proxy.ProxyStore;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;

import java.util.Set;

/**
 * Receives the results of validating a proxy store. The invalid methods report the inconsistencies
 * found, and the exception methods report that validation itself failed.
 */
public interface RemoteStoreOpenerErrorReport
{
    /**
     * Indicates that inconsistent metadata of given set of inconsistent instruments has been detected in given proxy store.
     */
    void reportInvalidMetadata( final ProxyStore proxyStore, final Set<InstrumentId> inconsistentInstruments );

    /**
     * Indicates that an exception occurred when validating metadata of a proxy store.
     */
    void reportExceptionValidatingMetadata( ProxyStore proxyStore, final Exception e );

    /**
     * Indicates that inconsistent days of given set of inconsistent bands have been detected in given proxy store.
     */
    void reportInvalidTimes( final ProxyStore proxyStore, final Set<BandId> inconsistentBands );

    /**
     * Indicates that an exception occurred when validating days of a proxy store.
     */
    void reportExceptionValidatingTimes( ProxyStore proxyStore, final Exception e );
}
