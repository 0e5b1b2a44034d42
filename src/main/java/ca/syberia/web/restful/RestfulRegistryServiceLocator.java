package ca.syberia.web.restful;

/**
 * Implemented by a service locator that holds the application's RESTful resources.
 */
public interface RestfulRegistryServiceLocator {

	public RestfulResourceRegistry getRestfulRegistry();

}
