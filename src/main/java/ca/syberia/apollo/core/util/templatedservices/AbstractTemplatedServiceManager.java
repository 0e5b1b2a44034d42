package ca.syberia.apollo.core.util.templatedservices;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Stoppable;
import ca.syberia.util.collections.CopyOnAddMap;

import java.util.Collection;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Manages a list of TemplatedService's.
 * It is observer of a TemplateOwner, so receives update messages
 */
@ThreadSafe
public abstract class AbstractTemplatedServiceManager<S extends TemplatedService>
    implements Stoppable{

	// the map of the current active services
	private final Map<NmxField,S> m_services ;

	/**
	 * Shared with the CopyOnAddMap, so holding it in shouldCreateService makes the containsKey
	 * check and the reservation one atomic step against other map updates.
	 */
	final Object m_mutex;

	private final String m_title;
	private volatile boolean m_started=false;

	public AbstractTemplatedServiceManager(String title) {
		super();
		m_title=title;
		// the same mutex object must be used when using CopyOnAddMap
		m_mutex=new Object();
		// A null value is a reservation: creation of that entry's service is still in progress.
		m_services= new CopyOnAddMap<NmxField, S>(m_mutex);
	}

	protected void init(NmxField library) {
		// listen to entries being added/removed
		ConfigServiceFinder.get().addTemplateOwnerObserver(library, new TemplatedServiceObserver(), true);
	}

	/**
	 * Create a templated service for the given entry
	 * @param id the id of the entry; service should always be build from this
	 * @return the service, null if there was an unrecoverable error during create
	 */
	protected abstract S createService(NmxField id);

	public final String getTitle() {
		return m_title;
	}
	protected final  Map<NmxField, S> getServiceMap() {
		return m_services;
	}

	protected Collection<S> getServices() {
		return m_services.values();
	}

	/**
	 * Add the current service to our map
	 */
	protected final void addService(NmxField id, S service) {
		getServiceMap().put(id, service);
	}

	/**
	 * Only services already in the map are started, and only on the first call; services added
	 * later are registered for init instead.
	 */
	public void start() {
		if (!m_started) {
			m_started=true;
			// tell current services they can now run (assumes already initialized)
			for (S service:getServiceMap().values()) {
				if (null!=service)  // may be in processing of creating
					service.start();
			}
		}
	}

	@Override
	public void stop() {
		// m_started is not cleared, so calling start after stop does nothing.
		for (S service:getServiceMap().values()) {
			if (null!=service)
				service.stop();
		}
	}

	public final void entryDeleted(NmxField entryName) {
		if (null==entryName)
			return;
		S service=getServiceMap().remove(entryName);
		// the service may not exist in the MAP for several reasons:
		// may be a auto-delete for unused service
		// may be a double notification
		// may be in processing of create/remove
		if (null==service)
			return;

		// tell the service to clean up
			try {
				// The finally block makes sure removed() still runs if building the log message
				// throws.
				Log.info(this,2,getTitle()+" "+service.getServiceName()+" deleted");
			} finally {
				// tell service it has be deleted while in processing
				service.removed();
			}
	}

	/**
	 * A RuntimeException drops the reservation, so a later newEntryToUse for the same entry tries
	 * to create it again.
	 */
	private S create(NmxField entryName) {
		try {
			return createService(entryName);
		} catch (RuntimeException e) {
			// remove in case put a service in the map
			getServiceMap().remove(entryName);
			Log.warning(this, 5, "Error creating "+getTitle(), e);
		}
		return null;
	}

	/**
	 * Tells if we should accept a new service for this entry.
	 * Reserves in the map to avoid multi thread
	 */
	private boolean shouldCreateService(NmxField entryName) {
		boolean doCreate=false;
		// Without this lock, two notifications for the same entry could both pass the check and
		// create two services.
		synchronized (m_mutex) {
			if (!getServiceMap().containsKey(entryName)) {
				doCreate=reserve(entryName);
			}
		}
		return doCreate;
	}

	private boolean reserve(NmxField entryName) {
		// The key was just checked to be absent, so put returns null here and the reservation
		// succeeds.
		return (getServiceMap().put(entryName, null)==null);
	}

	/**
	 * Null ids are ignored, and ids already in the map (reserved or running) are not created
	 * twice.
	 */
	protected void newEntryToUse(NmxField entryName) {
		if (null!=entryName) {
			if (shouldCreateService(entryName)) {
				S serviceToRun=create(entryName);
				if (null!=serviceToRun) {
					addService(entryName,serviceToRun);
					GlobalServiceLocator.registerServiceForInit(serviceToRun);
				}
			}
		}

	}

	class TemplatedServiceObserver implements TemplateOwnerObserver {

		/**
		 * A new entry gets no service until newEntryToUse reports that it is referenced.
		 */
		public void entryAdded(NmxField config, NmxField entry) {
			// a created entry is not in use at this time -- must wait for a new ref
		}

		public void entryDeleted(NmxField owner, NmxField id, RdfModelReadOnly rdf) {
			//  stop using service associated with this object
			AbstractTemplatedServiceManager.this.entryDeleted(id);
		}

		public void newEntryToUse(NmxField owner, NmxField id) {
			AbstractTemplatedServiceManager.this.newEntryToUse(id);
		}
	}

}
