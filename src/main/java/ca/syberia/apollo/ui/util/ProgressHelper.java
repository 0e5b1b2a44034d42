package ca.syberia.apollo.ui.util;

import ca.syberia.web.HtmlUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * A utility class for processing progress updates.
 */
public class ProgressHelper {

    /**
     * Returns the goto URL for a progress request. It uses the
     * <i>goto</i> parameter and the optional <i>gotoName</i> and
     * <i>gotoValue</i> parameters.
     *
     * @param _request the progress request
     */
    public static String getGotoUrl(ServletRequest _request) {
        String gotoPage = _request.getParameter("goto");
        if (gotoPage != null && !isLocalUrl(gotoPage)) {
            throw new IllegalArgumentException("The goto parameter must be a relative URL");
        }

        StringBuffer url = new StringBuffer(gotoPage);

        // accumulate the request parameters
        Map params = new HashMap();
        int i = 1;
        String name = _request.getParameter("gotoName" + i);
        while (name != null && name.length() > 0) {
            String value = _request.getParameter("gotoValue" + i);
            if ((value != null) && (value.length() > 0)) {
                Object currentValue = params.get(name);
                if (currentValue != null) {
                    if (currentValue instanceof Collection) {
                        ((Collection) currentValue).add(value);
                    } else {
                        Collection newValue = new ArrayList();
                        newValue.add(currentValue);
                        newValue.add(value);
                        params.put(name, newValue);
                    }
                } else {
                    params.put(name, value);
                }
            }
            i++;
            name = _request.getParameter("gotoName" + i);
        }

        // append the optional name=value pairs as a query string to the goto URL
        if (params.size() > 0) {
            HtmlUtilities.appendQueryString(url, params);
        }
        return url.toString();
    }

    private static String encode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isLocalUrl(String url) {
        String s = url.replaceAll("[\\t\\n\\r]", "").trim();
        if (s.startsWith("//") || s.startsWith("/\\") || s.startsWith("\\")) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ':') {
                return false;
            }
            if (c == '/' || c == '?' || c == '#') {
                return true;
            }
        }
        return true;
    }

    /**
     * Returns a query string for a progress request.
     * The query string contains the progress name, processName, message,
     * sectionTitle and goto parameters.
     *
     * @param _request the progress request
     */
    public static String getRefreshQueryString(ServletRequest _request) {

        StringBuffer queryString = new StringBuffer("progress=");
        String progressMonitor = _request.getParameter("progress");
        queryString.append(encode(progressMonitor));

        // process name
        String processName = _request.getParameter("processName");
        if (processName != null) {
            queryString.append("&processName=");
            queryString.append(encode(processName));
        }

        // the message to display formatted with the percent complete
        String message = _request.getParameter("message");
        if (message != null) {
            queryString.append("&message=");
            queryString.append(encode(message));
        }

        String sectionTitle = _request.getParameter("sectionTitle");
        if (sectionTitle != null) {
            queryString.append("&sectionTitle=");
            queryString.append(encode(sectionTitle));
        }

        // the base goto URL
        String gotoPage = _request.getParameter("goto");
        queryString.append("&goto=");
        queryString.append(encode(gotoPage));

        // the optional name=value pairs to append to the goto URL
        int i = 1;
        String gotoParam = _request.getParameter("gotoName" + i);
        while (gotoParam != null && gotoParam.length() > 0) {
            String gotoValue = _request.getParameter("gotoValue" + i);
            if ((gotoValue != null) && (gotoValue.length() > 0)) {
                queryString.append("&gotoName" + i + "=");
                queryString.append(encode(gotoParam));
                queryString.append("&gotoValue" + i + "=");
                queryString.append(encode(gotoValue));
            }
            i++;
            gotoParam = _request.getParameter("gotoName" + i);
        }
        return queryString.toString();
    }
}
