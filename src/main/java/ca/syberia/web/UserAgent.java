package ca.syberia.web;

/**
 * The User-Agent header that this application's HTTP requests carry. Set it at start-up, before
 * the first request is built.
 */
public class UserAgent {

	/**
	 * Used until setUserAgent is called.
	 */
	private static final String DEFAULT_USER_AGENT = "NMX HttpClient 1.0";

	private static volatile String s_userAgent = DEFAULT_USER_AGENT;

	private UserAgent() {
	}

	/**
	 * @param userAgent for example "Product/1.2"
	 */
	public static void setUserAgent(String userAgent) {
		s_userAgent = userAgent;
	}

	public static String getUserAgent() {
		return s_userAgent;
	}
}
