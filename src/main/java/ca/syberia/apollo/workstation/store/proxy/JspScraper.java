/*
 * Fetches one page in the constructor and keeps its body for subclasses to parse. A 503 status
 * becomes StoreBusyException, and any other status except 200 becomes an IOException naming the
 * URL.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.web.GenericHttpClient;

import java.io.IOException;

abstract class JspScraper
{
    private final String m_pageContent;

    public JspScraper(GenericHttpClient client)
                throws StoreBusyException, IOException
    {
        m_pageContent = getPage(client);
    }

    private String getPage(GenericHttpClient client)
                    throws StoreBusyException, IOException
    {
        // The request is sent before the status is read.
        client.get(null);

        int responseCode = client.getResponseCode();

        // 503 is checked before the general non-200 case so a busy store is reported distinctly.
        if(responseCode == 503)
        {
            throw new StoreBusyException();
        }

        if(responseCode != 200)
        {
            throw new IOException("Page request ("+client.getUrl()+") failed with status:" + responseCode);
        }

        return client.getResponseBodyAsString();
    }

    protected final String getPageContent()
    {
        return m_pageContent;
    }
}
