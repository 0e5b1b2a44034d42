package ca.syberia.web;

/**
 * How an application's web server is set up: the context it serves, the page a user starts on,
 * the login page and the port it listens on.
 */
public class WebServerConfiguration {

	private String m_context;
	private String m_initialPage;
	private String m_loginPage;
	private int m_port;

	public WebServerConfiguration(String context, String initialPage, String loginPage, int port) {
		m_context = context;
		m_initialPage = initialPage;
		m_loginPage = loginPage;
		m_port = port;
	}

	public String getContext() {
		return m_context;
	}

	public void setContext(String context) {
		m_context = context;
	}

	public String getInitialPage() {
		return m_initialPage;
	}

	public void setInitialPage(String initialPage) {
		m_initialPage = initialPage;
	}

	public String getLoginPage() {
		return m_loginPage;
	}

	public void setLoginPage(String loginPage) {
		m_loginPage = loginPage;
	}

	public int getPort() {
		return m_port;
	}

	public void setPort(int port) {
		m_port = port;
	}
}
