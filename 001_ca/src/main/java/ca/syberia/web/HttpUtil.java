package ca.syberia.web;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

public class HttpUtil {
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
        try {

            if( proxy != null && proxy.length() > 0 ) {
                StringTokenizer tokenizer = new StringTokenizer(proxy, ":");

                String proxyhost = tokenizer.nextToken();
                String proxyport = "";

                if( tokenizer.hasMoreTokens() ) {
                    proxyport = tokenizer.nextToken();
                }

                proxySet = true;
                System.setProperty("http.proxyHost", proxyhost);
                System.setProperty("http.proxyPort", proxyport);
            }


            client = new HttpClient(url);

            client.get();

            return client.getResponseBodyAsString();
        }
        finally {

            if( client != null ) {
                client.end();
            }

            if( proxySet == true ) {
                Properties props = System.getProperties();
                props.remove("http.proxyHost");
                props.remove("http.proxyPort");
                System.setProperties(props);
            }
        }
    }
}
