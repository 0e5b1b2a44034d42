package ca.syberia.apollo.core.acq.receiver;

import ca.syberia.apollo.core.util.templatedservices.AbstractTemplatedServiceManager;
import ca.syberia.apollo.core.util.templatedservices.TemplatedService;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for receiver managers that keep a set of observers. Subclasses supply the library type that
 * is loaded and decide how observers are notified.
 */
public abstract class AbstractObservableReceiverManager<S extends TemplatedService, O extends ReceiverControlObserver> extends AbstractTemplatedServiceManager<S>
{
	/**
	 * A set, so registering the same observer twice keeps one entry and it is notified only once.
	 */
	private final Set<O> m_observers = new HashSet<O>();
	
	public AbstractObservableReceiverManager(final String title)
	{
		super(title);
	}
	
	/**
	 * Calls init once for each configured resource of the receiver library type. With none
	 * configured, nothing is set up. The create factories call this after construction.
	 */
	protected void initialize()
	{
		ConfigurationRdfModelReadOnly rdf = ConfigServiceFinder.get().getRdf();
		
		Collection<NmxField> libraries = rdf.getResources(getReceiverLibraryType(), -1);
		for (NmxField library : libraries)
		{
			init(library);
		}
	}

	/**
	 * Register an observer for this manager.
	 * 
	 * @param observer The observer to register.
	 */
	public void registerObserver(final O observer)
	{
		m_observers.add(observer);
	}
	
	/**
	 * Remove the given observer from the set of observers
     * registered with this manager.
	 * 
	 * @param observer The observer to remove.
	 */
	public void removeObserver(final O observer)
	{
		m_observers.remove(observer);
	}	
	
	/**
	 * Get the observers registered with this manager.
	 * 
	 * @return The set of registered observers.
	 */
	protected Set<O> getObservers()
	{
		return m_observers;
	}
	
	/**
	 * Notify all observers that this manager has changed. Use the flag
	 * to indicate if the reason for the change was because a receiver
	 * was added or removed.
	 * 
	 * @param senderAdded <code>true</code> if a receiver was added,
	 * <code>false</code> if it was removed.
	 */
	public abstract void notifyObservers(boolean senderAdded);
	
	
	protected abstract NmxField getReceiverLibraryType();		
}
