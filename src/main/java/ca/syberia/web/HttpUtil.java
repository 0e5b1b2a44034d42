/*
 * Fetches a web page's body as a string and sets cache and content-type headers on servlet
 * responses. getContentFromWeb can point the JVM-wide http.proxyHost and http.proxyPort properties
 * at a given proxy, run one request through HttpClient, and then put back the earlier values.
 * PROXY_LOCK is held from setting the proxy until the restore.
 */
package ca.syberia.web;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletResponse;

public class HttpUtil {
    /**
     * Only the proxied path takes this lock, so fetches without a proxy run with whatever proxy
     * properties are set at that moment.
     */
    private static final ReentrantLock PROXY_LOCK = new ReentrantLock();

    public HttpUtil() {
    }

    /**
     * Marks the response as an HTML page.
     */
    public static void setContentTypeHtml(HttpServletResponse response) {
        response.setContentType("text/html");
    }

    /**
     * Tells the browser and any proxy not to cache the response.
     */
    public static void setNoCache(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
    }

    public static String getContentFromWeb(String url, String proxy)
        throws MalformedURLException, IOException {

        HttpClient client = null;

        boolean proxySet = false;
        String prevHost = null;
        String prevPort = null;
        try {

            // The proxy is "host" or "host:port": "cache:3128" gives host "cache" and port "3128",
            // while "cache" alone leaves the port empty. A string of only colons has no token, so
            // nextToken throws before the lock is taken.
            if( proxy != null && proxy.length() > 0 ) {
                StringTokenizer tokenizer = new StringTokenizer(proxy, ":");

                String proxyhost = tokenizer.nextToken();
                String proxyport = "";

                if( tokenizer.hasMoreTokens() ) {
                    proxyport = tokenizer.nextToken();
                }

                // The lock is taken before the old values are read, so the saved pair is never
                // another caller's temporary proxy; proxySet records that an unlock is owed.
                PROXY_LOCK.lock();
                proxySet = true;
                prevHost = System.getProperty("http.proxyHost");
                prevPort = System.getProperty("http.proxyPort");
                System.setProperty("http.proxyHost", proxyhost);
                System.setProperty("http.proxyPort", proxyport);
            }


            client = new HttpClient(url);

            client.get();

            return client.getResponseBodyAsString();
        }
        finally {

            // The nested finally blocks run the restore even if end() throws, and the unlock even
            // if the restore throws.
            try {
                if( client != null ) {
                    client.end();
                }
            }
            finally {
                if( proxySet == true ) {
                    try {
                        Properties props = System.getProperties();
                        // A property that was unset before is removed, not left holding the
                        // proxy's value.
                        if( prevHost != null ) {
                            props.setProperty("http.proxyHost", prevHost);
                        } else {
                            props.remove("http.proxyHost");
                        }
                        if( prevPort != null ) {
                            props.setProperty("http.proxyPort", prevPort);
                        } else {
                            props.remove("http.proxyPort");
                        }
                        System.setProperties(props);
                    }
                    finally {
                        PROXY_LOCK.unlock();
                    }
                }
            }
        }
    }
}
