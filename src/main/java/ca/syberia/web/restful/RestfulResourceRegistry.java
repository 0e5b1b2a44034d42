package ca.syberia.web.restful;

/**
 * The RESTful resources that an application exposes, by name.
 */
public interface RestfulResourceRegistry {

	/**
	 * Registers a resource, replacing any registered under the same name.
	 *
	 * @param name the resource name, the last element of its request path
	 * @param resource the resource
	 * @param authorize true if only an authorized user may use the resource
	 */
	public void registerResource(String name, AbstractRestfulResource resource, boolean authorize);

}
