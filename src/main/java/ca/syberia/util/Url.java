package ca.syberia.util;

/**
 * Helpers for HTTP URLs and for addresses written "host[:port]".
 */
public class Url
{
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    private Url()
    {
    }

    /**
     * True if the text is an absolute http or https URL.
     */
    public static boolean isHttp(String url)
    {
        if (url == null)
            return false;
        String lower = url.trim().toLowerCase();
        return lower.startsWith(HTTP) || lower.startsWith(HTTPS);
    }

    /**
     * Makes an absolute URL ending in '/' from a host, a "host:port" or a
     * URL: "10.0.0.1" gives "http://10.0.0.1/", so relative paths can be
     * appended.
     */
    public static String makeAbsoluteHttp(String url)
    {
        String absolute = url.trim();
        if (!isHttp(absolute))
            absolute = HTTP + absolute;
        if (!absolute.endsWith("/"))
            absolute = absolute + "/";
        return absolute;
    }

    /**
     * "http://host:port/"; the port is left out when it is 0 or less.
     */
    public static String buildHttp(String host, int port)
    {
        StringBuffer url = new StringBuffer(HTTP).append(host);
        if (port > 0)
            url.append(':').append(port);
        return url.append('/').toString();
    }

    /**
     * The host of "host[:port]" or of a URL: "http://10.0.0.1:8080/data" gives "10.0.0.1".
     */
    public static String parseHost(String address)
    {
        String authority = getAuthority(address);
        int colon = authority.lastIndexOf(':');
        return (colon >= 0) ? authority.substring(0, colon) : authority;
    }

    /**
     * The port of "host[:port]" or of a URL, or defaultPort if none is given.
     * @throws NumberFormatException if the port is not a number
     */
    public static int parsePort(String address, int defaultPort)
    {
        String authority = getAuthority(address);
        int colon = authority.lastIndexOf(':');
        if (colon < 0 || colon == authority.length() - 1)
            return defaultPort;
        return Integer.parseInt(authority.substring(colon + 1));
    }

    /**
     * The "host[:port]" part: without the scheme and the path.
     */
    private static String getAuthority(String address)
    {
        String authority = address.trim();
        int scheme = authority.indexOf("://");
        if (scheme >= 0)
            authority = authority.substring(scheme + 3);
        int slash = authority.indexOf('/');
        if (slash >= 0)
            authority = authority.substring(0, slash);
        return authority;
    }
}
