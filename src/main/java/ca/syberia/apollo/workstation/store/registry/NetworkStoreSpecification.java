package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.AbstractStoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreOpener;
import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;
import ca.syberia.apollo.workstation.util.IpAddressAndPort;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Log;
import ca.syberia.util.collections.CopyOnAddList;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * Specification of a remote store given by an IP address (or host name) and an optional port. Holds a single network
 * store opener for that endpoint, and forwards store updates to its registered observers.
 */
public class NetworkStoreSpecification extends AbstractStoreSpecification implements ProxyStoreObservable, ProxyStoreObserver
{
    private static final String PARAMETER_DESCRIPTION = "ip address:port pair of a remote instrument";
    private static final String DEFAULT_NAME_PREFIX = "IP address: ";

    /**
     * The type of a network store specification.
     */
    public static final NmxField TYPE = PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_NETWORK;

    private final Collection<NetworkStoreOpener> m_openers;
    private final Collection<WeakReference<ProxyStoreObserver>> m_observers;

    /**
     * Creates an instance from the provided specification expression and current date.
     *
     * @param expression
     *     the store specification expression
     */
    public NetworkStoreSpecification( String expression, NetworkStoreOpenerFactory openerFactory )
        {
            this( expression, new Date(), openerFactory );
        }

    /**
     * Creates an instance from the provided specification expression and date.
     *
     * @param expression
     *     the store specification expression
     * @param creationDate
     *     the date the specification was created at
     */
    public NetworkStoreSpecification( String expression, Date creationDate, NetworkStoreOpenerFactory openerFactory )
        {
            this( expression, creationDate, new DefaultNetworkStoreSpecExpressionEvaluator(), openerFactory );
        }

    /**
     * Creates an instance from the provided specification expression, expression validator and the current date.
     *
     * @param expression
     *     the store specification expression
     * @param expressionEvaluator
     *     the evaluator of the expression
     */
    public NetworkStoreSpecification( String expression, StoreSpecificationValidator expressionEvaluator, NetworkStoreOpenerFactory openerFactory )
        {
            this( expression, new Date(), expressionEvaluator, openerFactory );
        }

    /**
     * Creates an instance from the provided specification expression, date and expression validator.
     *
     * @param expression
     *     the store specification expression
     * @param expressionEvaluator
     *     the evaluator of the expression
     */
    public NetworkStoreSpecification( String expression, Date date, StoreSpecificationValidator expressionEvaluator, NetworkStoreOpenerFactory openerFactory )
        {
            super( expression, date, expressionEvaluator );
            this.m_observers = new CopyOnAddList();

            // The endpoint is resolved here, so an unresolvable host makes the constructor throw
            // IllegalArgumentException. If the factory returns null, the collection holds one null
            // element.
            NetworkStoreOpener storeOpener = openerFactory.createNetworkStoreOpener( createEndpoint( expression ) );

            // An immutable one-element collection. Specifications for equal endpoints share the
            // opener instance cached by the factory.
            this.m_openers = Collections.singleton( storeOpener );
        }

    /**
     * First tries the expression as a literal address, then as host[:port] resolved through DNS.
     * For example, "station:8080" resolves the host and keeps 8080, and "station" gets port 80. A
     * non-numeric port throws NumberFormatException, which is an IllegalArgumentException, so it
     * also reaches the lookup branch.
     */
    static IpAddressAndPort createEndpoint( String expression )
        {
            IpAddressAndPort ipAndPort;
            try {
                ipAndPort = IpAddressAndPort.get( expression );
            } catch ( IllegalArgumentException e ) {

                // not a literal IP address: resolve the host name
                String host = expression;
                String port = null;
                // A colon at index 0 is not treated as a separator, so ":80" is looked up as a
                // whole.
                if ( expression.indexOf( ':' ) > 0 ) {
                    String[] split = expression.split( ":", -1 );
                    host = split[0];
                    port = split[1];
                }
                try {

                    final InetAddress address = InetAddress.getByName( host );
                    final String newExpression = address.getHostAddress() + (( port != null ) ? ':' + port : "");
                    ipAndPort = IpAddressAndPort.get( newExpression );

                } catch ( UnknownHostException e1 ) {
                    // Wrapped so that callers see IllegalArgumentException for every unusable
                    // expression.
                    throw new IllegalArgumentException( "Unable to find network store: " + expression, e1 );
                }
            }
            return ipAndPort;
        }


    public boolean isLocal()
        {
            return false;
        }

    @Override
    public NmxField getType()
        {
            return TYPE;
        }

    public String getDefaultName()
        {
            return DEFAULT_NAME_PREFIX + getExpression();
        }

    public String getParameterDescription()
        {
            return PARAMETER_DESCRIPTION;
        }

    public Collection<? extends StoreOpener> getStoreOpeners()
        {
            return m_openers;
        }

    @Override
    public void storeUpdated( String storeId )
        {
            // Observers are held weakly, and entries whose observer has been collected are removed
            // as they are met. An exception from one observer is logged and the remaining
            // observers are still notified.
            for ( WeakReference<ProxyStoreObserver> observerRef : m_observers ) {

                ProxyStoreObserver observer = observerRef.get();
                if ( observer == null ) {
                    m_observers.remove( observerRef );
                    continue;
                }
                try {
                    observer.storeUpdated( storeId );
                } catch ( Exception e ) {
                    Log.error( this, 1, "could not notify store updated", e );
                }
            }
        }

    @Override
    public void addObserver( ProxyStoreObserver observer )
        {
            // Only a weak reference is kept, so the caller must hold the observer strongly to keep
            // getting updates. Duplicates are not checked: adding the same observer twice gives
            // two notifications.
            m_observers.add( new WeakReference<ProxyStoreObserver>( observer ) );
        }

    @Override
    public boolean removeObserver( ProxyStoreObserver observer )
        {
            // The observer must not be null. Only the first entry equal to it is removed, and
            // collected entries met before it are pruned.
            for ( WeakReference<ProxyStoreObserver> observerRef : m_observers ) {
                ProxyStoreObserver referencedObserver = observerRef.get();
                if ( referencedObserver == null ) {
                    m_observers.remove( observerRef );
                    continue;
                }
                if ( observer.equals( referencedObserver ) ) {
                    m_observers.remove( observerRef );
                    return true;
                }
            }

            return false;
        }
}
