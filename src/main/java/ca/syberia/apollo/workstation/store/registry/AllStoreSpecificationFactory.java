package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.StoreOpener;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.workstation.store.proxy.ProxyStore;
import ca.syberia.apollo.workstation.store.proxy.ProxyStoreFactory;
import ca.syberia.field.NmxField;
import ca.syberia.store.RetrievalStore;

import java.util.Collection;
import java.util.Date;

/**
 * Extends the LocalStoreSpecificationFactory to handle NetworkStore and DiscoveryStore specs.
 *
 */

public class AllStoreSpecificationFactory extends LocalStoreSpecificationFactory
{
    // this is the actual Network factory, it is a impl class internal
    // to the workstation
    private ProxyStoreFactory m_proxyFactory;

    /**
     * The opener factory wraps the proxy factory, so it is rebuilt here to match. Specifications
     * created earlier keep the opener factory they were given.
     */
    synchronized void setProxyFactory(ProxyStoreFactory proxyFactory)
    {
        m_proxyFactory = proxyFactory;
        m_networkOpenerFactory = new NetworkStoreOpenerImpl.NetworkStoreOpenerFactoryImpl(m_proxyFactory);
    }

    private NetworkStoreOpenerFactory m_networkOpenerFactory;



	/**
	 * Create a ProxyStore factory which reports remote events to the provided class.
	 *
	 * @param report a listener to report events on remote stores
	 */
	public AllStoreSpecificationFactory(RemoteStoreOpenerErrorReport report)
    {
        m_proxyFactory = new ProxyStoreFactory(report);
        m_networkOpenerFactory = new NetworkStoreOpenerImpl.NetworkStoreOpenerFactoryImpl(m_proxyFactory);
    }

    public AllStoreSpecificationFactory()
    {
        this(new LoggingRemoteStoreOpenerErrorReport());
    }



    /**
     * Anything that is not a discovery or network specification counts as local, including null.
     */
    public static boolean isLocal(StoreSpecification spec)
    {
        if (spec instanceof DiscoveryStoreSpecification ||
            spec instanceof NetworkStoreSpecification)
        {
            return false;
        }
        return true;
    }

	/**
	 * Does everything that the superclass does and adds more:
	 *
	 * @param specificationType the type of specification to create
	 * @param expression the expression to parse into a sepecification
	 * @param date  the date to store with the specification
	 */
	public StoreSpecification load(NmxField specificationType, String expression, Date date)
	{
		// The superclass handles the local types first; null from it means the type is not one it
		// knows.
		StoreSpecification ret = super.load(specificationType, expression, date);
		if (ret != null)
		{
			return ret;
		}

		if (specificationType.equals(NetworkStoreSpecification.TYPE))
		{
            NetworkStoreSpecification networkStoreSpecification = new NetworkStoreSpecification(expression, date, m_networkOpenerFactory);
            Collection<? extends StoreOpener> storeOpeners = networkStoreSpecification.getStoreOpeners();
            // Each opened store's id is registered with the network specification as its observer.
            // This cast requires the registry from StoreRegistryFinder to be a
            // StoreRegistryWorkstation.
            for (StoreOpener opener: storeOpeners)
            {
                ((StoreRegistryWorkstation)StoreRegistryFinder.get()).addObserverForStore(opener.getStoreId(), networkStoreSpecification);
            }
            return networkStoreSpecification;
		}
		else if (specificationType.equals(DiscoveryStoreSpecification.TYPE))
		{
            return getDiscoveryStoreSpecification(expression, date);
		}
		else
		{
			return null;
		}
	}

	@Override
	public StoreSpecification load(RetrievalStore store)
	{
        if (store.isLocal())
        {
            return super.load(store);
        }
        else
        {
            // Any store that is not local is assumed to be a ProxyStore; another type fails the
            // cast.
            return new NetworkStoreSpecification(((ProxyStore) store).getIpAddressAndPort(), m_networkOpenerFactory);
        }
	}

	/**
	 * returns a stored DiscoveryStoreSpec or creates a new one from the incoming parameters
	 * @param expression the discovery expression
	 * @param date the date to store with a newly created specification
	 * @return the existing or newly registered discovery specification
	 */
	private StoreSpecification getDiscoveryStoreSpecification(String expression, Date date)
	{
		StoreRegistry storeRegistry = StoreRegistryFinder.get();
		Collection<StoreSpecification> storeSpecifications = storeRegistry.getStoreSpecifications();

		// Discovery specifications are shared. A matching type and a trimmed expression return the
		// registered one instead of creating a duplicate. The stored expression is compared as is.
		for (StoreSpecification storeSpecification : storeSpecifications)
		{
			if(storeSpecification.getType().equals(DiscoveryStoreSpecification.TYPE)
					&& expression.trim().equals(storeSpecification.getExpression()))
			{
				return storeSpecification;
			}
		}

		DiscoveryStoreSpecification storeSpecification = new DiscoveryStoreSpecification(expression, date, m_networkOpenerFactory);
		storeRegistry.addStoreSpecification(storeSpecification);
		return storeSpecification;
	}

	/**
	 * calls the superclass first... then checks for the network and discovery spec types.
	 */
	public String isValidSpecification(NmxField specificationType, String expression)
	{
		String ret = super.isValidSpecification(specificationType, expression);
		// The superclass marks a type it does not handle by returning exactly its
		// invalid-specification message. Any other string, including "" for valid, is its final
		// answer.
		if (!ret.equals(getInvalidSpecificationMessage(specificationType)))
		{
			return ret;
		}

		if (specificationType.equals(NetworkStoreSpecification.TYPE))
		{
			return DefaultNetworkStoreSpecExpressionEvaluator.isValidExpression(expression);
		}
		else if (specificationType.equals(DiscoveryStoreSpecification.TYPE))
		{
			return DefaultDiscoveryStoreSpecExpressionEvaluator.isValidExpression(expression);
		}
		else
		{
			return getInvalidSpecificationMessage(specificationType);
		}
	}
}
