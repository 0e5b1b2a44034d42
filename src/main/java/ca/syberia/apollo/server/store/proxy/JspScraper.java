package ca.syberia.apollo.server.store.proxy;

import ca.syberia.web.GenericHttpClient;

import java.io.IOException;

/**
 * Base for page scrapers. The page is fetched once in the constructor and kept as text for
 * subclasses.
 */
abstract class JspScraper {

	protected String m_pageContent;

	public JspScraper(GenericHttpClient client) throws StoreBusyException, IOException {
		m_pageContent = getPage(client);
	}

	/**
	 * Gets the page for the given http client.
	 * 
	 * @return the page if it's status is OK
	 * @throws StoreBusyException if the response code is 503
	 * @throws IOException if any other non-Ok response is obtained
	 */
	private String getPage(GenericHttpClient client) throws StoreBusyException, IOException {

		// get the page
		client.get(null);

		// check the response code
		int responseCode = client.getResponseCode();

		// 503 becomes StoreBusyException so callers can tell a busy instrument from other
		// failures.
		if (responseCode == 503) {
			throw new StoreBusyException();
		} else if (responseCode != 200) {
			throw new IOException("Page request (" + client.getUrl() + ") failed with status:" + responseCode);
		}

		return client.getResponseBodyAsString();
	}

}
