/*
 * Opens and keeps one proxy store per IP endpoint, and hands out opener instances through a nested
 * factory. The factory passes each endpoint through a memoizing cache whose creator builds a new
 * opener bound to the factory's proxy store factory. An opener creates its proxy store lazily on
 * the first openRetrievalStore call and starts its updates. It then keeps the store in a volatile
 * field that getStoreOrNull reads without locking, until clear drops it.
 */
package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.AbstractStoreOpener;
import ca.syberia.apollo.workstation.store.proxy.ProxyStore;
import ca.syberia.apollo.workstation.store.proxy.ProxyStoreFactory;
import ca.syberia.apollo.workstation.util.IpAddressAndPort;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.workstation.functor.FunctionT1TResult;
import ca.syberia.workstation.util.cache.CachedFunctionT1TResult;
import ca.syberia.workstation.util.cache.WeakReferenceMemoizer;

import java.io.IOException;

/**
 * Opens a proxy store for an IP address and port. The opened store is kept until {@link #clear()} is called.
 */
public class NetworkStoreOpenerImpl extends AbstractStoreOpener implements NetworkStoreOpener
{
    private static final String UNABLE_TO_CREATE_PROXY_STORE_FOR = "Unable to create proxy store for ";
    private final IpAddressAndPort m_ipAddressAndPort;
    private volatile ProxyStore m_remoteStore;
    private final ProxyStoreFactory m_proxyFactory;

    NetworkStoreOpenerImpl( IpAddressAndPort ipAddressAndPort, ProxyStoreFactory proxyFactory )
        {
            super( ipAddressAndPort.toString() );
            this.m_ipAddressAndPort = ipAddressAndPort;
            this.m_proxyFactory = proxyFactory;
        }


    @Override
    public IpAddressAndPort getEndPoint()
        {
            return m_ipAddressAndPort;
        }

    @Override
    public synchronized void clear()
        {
            if ( m_remoteStore != null ) {
                // Only the reference is dropped; the next openRetrievalStore call creates and
                // starts a fresh proxy store.
                m_remoteStore = null;
            }
        }

    @Override
    public RetrievalStore getStoreOrNull()
        {
            // Unsynchronized read of the volatile field: the store last published by
            // openRetrievalStore, or null before a successful open or after clear.
            return m_remoteStore;
        }

    @Override
    public synchronized RetrievalStore openRetrievalStore()
        {
            // Under the lock, concurrent callers get the one cached store instead of each creating
            // their own.
            if ( m_remoteStore != null ) {
                return m_remoteStore;
            }

            try {

                ProxyStore proxyStore = m_proxyFactory.createProxyStore( m_ipAddressAndPort.getIpAddress(), m_ipAddressAndPort.getPort() );
                m_proxyFactory.startUpdatesForStore( proxyStore );
                // Set only after updates have started, so a failure in either call leaves the
                // field null and the next call retries.
                m_remoteStore = proxyStore;

                return proxyStore;

            } catch ( IOException ioe ) {

                Log.error( this, 1, UNABLE_TO_CREATE_PROXY_STORE_FOR + m_ipAddressAndPort.toString(), ioe );

            } catch ( StoreException se ) {

                Log.error( this, 2, UNABLE_TO_CREATE_PROXY_STORE_FOR + m_ipAddressAndPort.toString(), se );

            }

            // Reached only when creation failed with IOException or StoreException; other runtime
            // exceptions propagate to the caller.
            return null;
        }


    public static class NetworkStoreOpenerFactoryImpl implements NetworkStoreOpenerFactory
    {
        private static final String COULDN_T_CREATE_NETWORK_STORE_OPENER = "couldn't create NetworkStoreOpener";

        final ProxyStoreFactory m_proxyFactory;
        // caches openers per endpoint, so the same instance is shared by all NetworkStoreSpecification instances
        private final CachedFunctionT1TResult<IpAddressAndPort, NetworkStoreOpener> m_instanceCache;

        public NetworkStoreOpenerFactoryImpl( ProxyStoreFactory proxyFactory )
            {
                m_instanceCache = (CachedFunctionT1TResult)new WeakReferenceMemoizer( new NetworkStoreOpenerCreator() );
                this.m_proxyFactory = proxyFactory;
            }

        @Override
        public NetworkStoreOpener createNetworkStoreOpener( IpAddressAndPort ipAddressAndPort )
            {
                try {
                    return m_instanceCache.evaluate( ipAddressAndPort );
                } catch ( InterruptedException e ) {
                    Log.error( this, 5, COULDN_T_CREATE_NETWORK_STORE_OPENER, e );
                    // Restores the interrupt flag cleared by catching the exception, so callers up
                    // the stack can still see it.
                    Thread.currentThread().interrupt();
                } catch ( Exception e ) {
                    Log.error( this, 3, COULDN_T_CREATE_NETWORK_STORE_OPENER, e );
                    ExceptionsHelper.expectNoCheckedExceptions( e );
                }

                return null;
            }


        class NetworkStoreOpenerCreator implements FunctionT1TResult<IpAddressAndPort, NetworkStoreOpener>
        {
            @Override
            public NetworkStoreOpener evaluate( IpAddressAndPort ipAddressAndPort ) throws Exception, InterruptedException
                {
                    // Reads the outer factory's m_proxyFactory when evaluated, which is after the
                    // factory constructor has assigned it.
                    return new NetworkStoreOpenerImpl( ipAddressAndPort, m_proxyFactory );
                }
        }

    }

}
