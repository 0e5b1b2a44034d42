package ca.syberia.web.restful;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the registered resources in memory. Registration may happen from any thread.
 */
public class RestfulResourceRegistryImpl implements RestfulResourceRegistry {

	private final Map<String, Registration> m_resources = new ConcurrentHashMap<String, Registration>();

	public void registerResource(String name, AbstractRestfulResource resource, boolean authorize) {
		m_resources.put(name, new Registration(resource, authorize));
	}

	/**
	 * A resource and whether it needs an authorized user.
	 */
	private static final class Registration {
		private final AbstractRestfulResource m_resource;
		private final boolean m_authorize;

		Registration(AbstractRestfulResource resource, boolean authorize) {
			m_resource = resource;
			m_authorize = authorize;
		}
	}
}
