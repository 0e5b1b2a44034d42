package ca.syberia.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>Provides a globaly application-aware ServiceLocator.  Initalize or reinialize
 * an instance of this with a new ServiceLocator when the applications configuration settings
 * have changed.<p>
 * @see ServiceLocator
 */
public class GlobalServiceLocator {
	
	private static ServiceLocator m_serviceLocator;
	private static Collection m_servicesRequiringInit;
	/**
	 * Services initialized by initServices(), waiting for initServicesAfterSystemStartup().
	 */
	private static Collection m_servicesInitialized;
	/**
	 * Set once initServicesAfterSystemStartup() has run: a Service registered after that, such as
	 * one that a configuration change creates, is initialized at once.
	 */
	private static boolean m_systemStarted;
	private static final String GETTER_PREFIX = "get";
	
	/**
	 * Cached Service class, loaded by name on first use in getAllServices.
	 */
	static Class serviceClass;

	public static ServiceLocator getServiceLocator() {
		return m_serviceLocator;
	}

	/**
	 * Set the application's ServiceLocator.
	 * @see #initServices()
	 */
	public synchronized static void setServiceLocator( ServiceLocator locator ) {
	    m_serviceLocator = locator;
	}
	
	/**
	 * Registers the given Service, which will cause its init() method to be called
	 * on the next call to initServices(); once the system has started, it is initialized now.
	 * @param service the Service that will be initialized by the next call to initServices().
	 */
	public synchronized static void registerServiceForInit( Service service ) {
		if ( m_systemStarted ) {
			service.init();
			service.initAfterSystemStartupComplete();
			return;
		}
		if ( m_servicesRequiringInit == null )
			m_servicesRequiringInit = new ArrayList( 20 );
		m_servicesRequiringInit.add( service );
	}
	
	/**
	 * Resets the list of Services registered for initialization.
	 */
	public synchronized static void clearServicesForInit() {
		if ( m_servicesRequiringInit != null )
			m_servicesRequiringInit.clear();
	}
	
	/**
	 * Initialize all Services that have been registered for initialization and return the
	 * number of Services that had their init() method called.
	 * @see #clearServicesForInit()
	 * @see #registerServiceForInit(Service)
	 */
	public synchronized static int initServices() {
		if ( m_servicesRequiringInit != null )
		{
			int num = 0;
			for ( Iterator it = m_servicesRequiringInit.iterator();
					  it.hasNext(); ) {
				Service service = ( Service ) it.next();
				Log.verbose( "GlobalServiceLocator", 1, "Initializing " + service.getServiceName() );
				service.init();
				if ( m_servicesInitialized == null )
					m_servicesInitialized = new ArrayList( 20 );
				m_servicesInitialized.add( service );
				// Each service is removed right after its init() returns. If one throws, those
				// already initialized are not run again, and the rest stay registered for the next
				// call.
				it.remove();
			    num++;
			}
			clearServicesForInit();
			return num;
		}
		return 0;
	}
	
	/**
	 * Initializes the Services registered since the last initServices(), then calls
	 * initAfterSystemStartupComplete() on each Service that initServices() has
	 * initialized since the last call, in the order they were initialized, and returns
	 * how many were called.
	 */
	public synchronized static int initServicesAfterSystemStartup() {
		initServices();
		m_systemStarted = true;
		if ( m_servicesInitialized == null )
			return 0;
		int num = 0;
		for ( Iterator it = m_servicesInitialized.iterator(); it.hasNext(); ) {
			Service service = ( Service ) it.next();
			Log.verbose( "GlobalServiceLocator", 2, "Initializing " + service.getServiceName() + " after system startup" );
			service.initAfterSystemStartupComplete();
			it.remove();
			num++;
		}
		return num;
	}

	/**
	 * Gets a collection of all Services which are registered with the ServiceLocator.
	 * @return a collection of Service objects, or an empty set if there are none
	 * registered in the ServiceLocator.
	 */
	public synchronized static Collection getAllServices() {
    	ServiceLocator locator = getServiceLocator();
    	if ( locator == null ) {
    		// This is a shared immutable empty list; a non-empty result is a fresh mutable list.
    		return Collections.EMPTY_LIST;
    	}
    	Class locatorClass = locator.getClass();
    	Method methods[] = locatorClass.getMethods();
    	Collection result = new LinkedList();
    	for ( int i=0; i<methods.length; ++i ) {
            // A service getter is any public no-argument method, inherited ones included, whose
            // name starts with "get" and whose return type is a Service. A null return is added as
            // a null element.
            if ( methods[i].getParameterTypes().length == 0 &&
                 methods[i].getName().startsWith( GETTER_PREFIX )) {
            	if ( ( serviceClass == null 
            			?
            		( serviceClass = classForName( "ca.syberia.util.Service" ) )
        			:
        			serviceClass )
        			.isAssignableFrom( methods[i].getReturnType() )) {
                        try {
							result.add( methods[i].invoke( locator, null ));
						}
				        catch(Exception e) {
							// A getter that throws is printed and skipped, so the result may be
							// partial.
							e.printStackTrace();
						}
            	}
            }
        }
    	return result;
	}
	
    static Class classForName( final String className ) {
		try {
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e ) {
			// Turns the checked lookup failure into an Error, keeping the original exception as
			// cause.
			throw ( NoClassDefFoundError ) new NoClassDefFoundError().initCause( e );
		}
	}
}
