package ca.syberia.web;

/**
 * Describes a servlet or filter to register with the web server: the name it is registered
 * under, the path it is mapped to, and the name of the class that implements it.
 */
public class WebResourceDescription {

	private final String m_name;
	private final String m_context;
	private final String m_resourceClass;

	/**
	 * @param name The name the resource is registered under.
	 * @param context The path specification it is mapped to, for example /acq/np/*.
	 * @param resourceClass The fully qualified name of the servlet or filter class.
	 */
	public WebResourceDescription(String name, String context, String resourceClass) {
		m_name = name;
		m_context = context;
		m_resourceClass = resourceClass;
	}

	public String getName() {
		return m_name;
	}

	public String getContext() {
		return m_context;
	}

	public String getResourceClass() {
		return m_resourceClass;
	}

	public String toString() {
		return m_name + " " + m_context + " " + m_resourceClass;
	}
}
