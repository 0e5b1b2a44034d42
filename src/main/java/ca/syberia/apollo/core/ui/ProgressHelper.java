/*
 * Builds the URLs a progress page needs from servlet request parameters. getGotoUrl checks the
 * "goto" target and adds the numbered gotoName/gotoValue pairs to form the destination for when
 * the long process ends. getRefreshQueryString URL-encodes the progress details, goto and the same
 * pairs so the progress page can request itself again. Both methods read the pairs from index 1
 * upward and stop at the first absent or empty name.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.util.collections.MultiValueMap;
import ca.syberia.web.HtmlUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletRequest;

/**
 * Provides utilities to aid in building the pages
 * to display recurring progress.
 */
public class ProgressHelper
{
    private ProgressHelper()
    {
        // Prevent instantiation
    }
    
    /**
     * Create a url to go to when the longer running process is complete.
     * This include the required parameters
     */
    public static String getGotoUrl(ServletRequest request)
    {
        String gotoPage = request.getParameter("goto");
        // Only targets without a scheme or host pass; a null goto skips the check.
        if (gotoPage != null && !isLocalUrl(gotoPage))
        {
            throw new IllegalArgumentException("The goto page must be a relative URL");
        }
        StringBuilder url = new StringBuilder(gotoPage);
        
        MultiValueMap<String, String> params = new MultiValueMap<String, String>(); 
        
        //---- get any extra parameters needed in the getNext page
        int i = 1;
        // Reading stops at the first gap, so gotoName1 and gotoName3 without gotoName2 yields only
        // pair 1.
        String name = request.getParameter("gotoName"+i);
        while (name != null && name.length() > 0)
        {
            String value = request.getParameter("gotoValue"+i);
            // An empty value skips its pair but the index still advances to the next name.
            if (value != null && value.length() > 0)
                params.put(name, value);

            i += 1;
            name = request.getParameter("gotoName"+i);
        }

        if (!params.isEmpty())
            HtmlUtilities.appendQueryString(url, params);
        
        return url.toString();
    }

    /**
     * Checks that a URL has no scheme and no host, so that it refers to
     * a page of this application.
     */
    private static boolean isLocalUrl(String url)
    {
        StringBuilder stripped = new StringBuilder();
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            // Control characters are dropped anywhere and spaces only before any content, so "
            // \t//host" becomes "//host" and is caught below.
            if (c > ' ' || (c == ' ' && stripped.length() > 0))
                stripped.append(c);
        }
        // Backslashes count as slashes, so "\\host" is also treated as host-relative and rejected.
        String s = stripped.toString().replace('\\', '/');
        if (s.startsWith("//"))
            return false;

        // A colon before any '/', '?' or '#' marks a scheme: "http:x" is rejected, while
        // "page?a=b:c" passes because '?' comes first.
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '/' || c == '?' || c == '#')
                return true;
            if (c == ':')
                return false;
        }
        return true;
    }
    
    private static String encode(String s)
    {
        if (s == null)
            return null;
        try
        {
            // URLEncoder writes spaces as '+', as form encoding does.
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 support is required by the Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a url to go back to the progress page.
     * This include the required parameters
     */
    public static String getRefreshQueryString(ServletRequest request)
    {
        StringBuilder queryString = new StringBuilder("progress=");
        String progressMonitor = request.getParameter("progress");
        queryString.append(encode(progressMonitor));
        
        String processName = request.getParameter("processName");
        if (processName != null)
        {
            queryString.append("&processName=");
            queryString.append(encode(processName));
        }

        String message = request.getParameter("message");
        if (message != null)
        {
            queryString.append("&message=");
            queryString.append(encode(message));
        }

        String sectionTitle = request.getParameter("sectionTitle");
        if (sectionTitle != null)
        {
            queryString.append("&sectionTitle=");
            queryString.append(encode(sectionTitle));
        }
        
        String gotoPage = request.getParameter("goto");
        queryString.append("&goto=");
        queryString.append(encode(gotoPage));
        
        int i = 1;
        String gotoParam = request.getParameter("gotoName"+i);
        while (gotoParam != null && gotoParam.length() > 0)
        {
            String gotoValue = request.getParameter("gotoValue"+i);
            if (gotoValue != null && gotoValue.length() > 0)
            {
                // The received index i is written back, so each name stays paired with its own
                // value.
                queryString.append("&gotoName"+i+"=");
                queryString.append(encode(gotoParam));
                queryString.append("&gotoValue"+i+"=");
                queryString.append(encode(gotoValue));
            }
            i += 1;
            gotoParam = request.getParameter("gotoName"+i);
        }
        
        return queryString.toString();
    }
}
