package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.apollo.core.acq.receiver.AbstractObservableReceiverManager;
import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract TCP packet stream manager for receivers.
 */
public abstract class AbstractTcpReceiverManager<H extends NetworkReceiverResourceHelper>
		extends AbstractObservableReceiverManager<TcpReceiverService, TcpReceiverControlObserver> implements TcpReceiverManager
{
	/**
	 * Builds one TcpReceiverService for each configured receiver entry.
	 */
	private final TcpReceiverServiceFactory<H> m_serviceFactory;

	/**
	 * Observers registered through this class are kept here, and notifyObservers iterates over
	 * this set.
	 */
	private final Set<TcpReceiverControlObserver> m_observers = new HashSet<TcpReceiverControlObserver>();

	
	public AbstractTcpReceiverManager(final TcpReceiverServiceFactory<H> factory, String title)
	{
		super(title);

		m_serviceFactory = factory;
	}

	@Override
	public void registerObserver(final TcpReceiverControlObserver observer)
	{
		m_observers.add(observer);
	}

	@Override
	public void removeObserver(final TcpReceiverControlObserver observer)
	{
		m_observers.remove(observer);
	}
	
	/**
	 * Notify all observers that this manager has changed. Use the flag to
	 * indicate if the reason for the change was because a receiver was added or
	 * removed.
	 * 
	 * @param senderAdded <code>true</code> if a receiver was added,
	 *        <code>false</code> if it was removed.
	 */
	@Override
	public void notifyObservers(final boolean senderAdded)
	{
		// Each registered observer gets exactly one callback per call, either added or removed.
		for (TcpReceiverControlObserver observer : m_observers)
		{
			if (senderAdded)
			{
				observer.tcpReceiverAdded();
			}
			else
			{
				observer.tcpReceiverRemoved();
			}
		}
	}

	@Override
	public List<TcpReceiverService> getTcpReceiverServices()
	{
		// Returns a new list, so callers may change it without touching the service map. Null map
		// values are skipped.
		List<TcpReceiverService> liveServices = new ArrayList<TcpReceiverService>(getServiceMap().size());

		for (TcpReceiverService service : getServiceMap().values())
		{
			if (service != null)
			{
				liveServices.add(service);
			}
		}

		return liveServices;
	}
	
	/**
	 * Creates a receiver for the given entry using the factory being used by
	 * this manager instance.
	 * 
	 * @param entry The receiver entry.
	 * @return The new receiver.
	 */
	@Override
	protected TcpReceiverService createService(final NmxField entry)
	{
		// The resource helper is built with this instrument's id before being handed to the
		// factory.
		return m_serviceFactory.create(createTcpReceiverResourceHelper(MyInstrumentId.get(), entry));
	}
	
	public abstract H createTcpReceiverResourceHelper(InstrumentId instrumentId, NmxField entry);
}
