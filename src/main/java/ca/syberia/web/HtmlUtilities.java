/*
 * Static helpers for web pages, with no shared state. appendQueryString writes name=value pairs
 * onto a URL, and appendParam expands collection values into repeated pairs. chopQueryString,
 * chopAfterLastSlash, isLocalPage and includedParameter trim or inspect URLs. escapeHtml and
 * jsStringInHref escape text for HTML or for a script string inside a link. printPage wraps a body
 * between printHead and printFoot. getDateSelector builds a form of year, month and day select
 * lists plus time fields, all read in GMT.
 */
package ca.syberia.web;

import ca.syberia.util.collections.MultiValueMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for building URLs and simple HTML pages
 *
 */
public class HtmlUtilities {

    /**
     * Appends query string params to end of requestUrl.  Will stick on a ? if
     * there is not already one on the requestUrl
     *
     * @param requestUrl the url that you want to append the query string to.
     * @param params parameter map to add to the end of the query string
     */
    public static void appendQueryString(StringBuffer requestUrl, Map params) {
        // An empty map appends nothing, not even the '?'.
        Iterator it = params.keySet().iterator();
        if (it.hasNext()) {
            // A '?' already in the URL means the new pairs are joined with '&', so "/p?x=1" plus
            // {a=b} gives "/p?x=1&a=b".
            if (requestUrl.indexOf("?") > 0) {
                requestUrl.append("&");
            } else {
                requestUrl.append("?");
            }
            // Null values are skipped, and appended makes sure '&' is written only between pairs
            // that were actually written.
            boolean appended = false;
            while (it.hasNext()) {
                Object key = it.next();
                Object value = params.get(key);
                if (value != null) {                
                    if (appended) {
                        requestUrl.append("&");
                    }
                    // Keys and values are written with toString() as they are.
                    appendParam(requestUrl, key, value);
                    appended = true;
                }
            }
        }
    }

    /**
     * As appendQueryString(StringBuffer, Map), for a map holding several values per name. Each
     * value becomes its own name=value pair.
     *
     * @param requestUrl the url that you want to append the query string to.
     * @param params parameters to add to the end of the query string
     */
    public static <K, V> void appendQueryString(StringBuilder requestUrl, MultiValueMap<K, V> params) {
        // Copying into a LinkedHashMap keeps the keySet order. Each value is a List, which
        // appendParam turns into one pair per element.
        Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();
        for (K key : params.keySet()) {
            map.put(key, params.get(key));
        }
        // The Map overload works on a StringBuffer, so the text is copied into one, extended, then
        // copied back into the caller's builder.
        StringBuffer url = new StringBuffer(requestUrl);
        appendQueryString(url, map);
        requestUrl.setLength(0);
        requestUrl.append(url);
    }

    /** 
     * Remove whatever comes after the '?'
     */
    public static String chopQueryString(String url) {
        if (url == null) {
            return null;
        }

        // The cut is at the first '?', so a fragment after it goes too: "a/b?x=1#f" gives "a/b".
        int queryIndex = url.indexOf("?");
        if (queryIndex > -1) {
            return url.substring(0, queryIndex); 
        }
        return url;
    }
    
    /**
     * Cut off anything after the last slash
     */
    public static String chopAfterLastSlash(String url) {
    	if (url == null) {
    		return null;
    	}
    	
    	int lastSlashIndex = url.lastIndexOf("/");
    	if (lastSlashIndex < 0) {
    		return url;
    	}
    	
    	return url.substring(0,lastSlashIndex);
    }

    /**
     * True when the page is a path on this site, with no scheme and no other host
     */
    public static boolean isLocalPage(String page) {
        // Characters below space, such as tabs and newlines, are dropped before the checks, so
        // "/\t/host" is judged as "//host".
        StringBuffer kept = new StringBuffer(page.length());
        for (int i = 0; i < page.length(); i++) {
            char c = page.charAt(i);
            if (c >= ' ') kept.append(c);
        }
        String p = kept.toString().trim();
        // Two leading slashes or backslashes, in any mix, name another host, so the page is not
        // local.
        if (p.length() > 1 && (p.charAt(0) == '/' || p.charAt(0) == '\\')
                && (p.charAt(1) == '/' || p.charAt(1) == '\\')) {
            return false;
        }
        // A single leading backslash is rejected as well.
        if (p.startsWith("\\")) return false;
        // With no colon the page is a plain path. A colon after '/', '?' or '#' is part of the
        // path, query or fragment, so "/a:b" is local. "http:x" is not, because its colon comes
        // before any of them.
        int colon = p.indexOf(':');
        if (colon < 0) return true;
        for (int i = 0; i < colon; i++) {
            char c = p.charAt(i);
            if (c == '/' || c == '?' || c == '#') return true;
        }
        return false;
    }

    /**
     * Returns a parameter passed by the including page, or null when the page is not included.
     */
    public static String includedParameter(HttpServletRequest request, String key)
            throws IOException {
        // The servlet container sets this attribute only on a request dispatched through
        // RequestDispatcher.include. It holds the query string of the included target.
        Object query = request.getAttribute("javax.servlet.include.query_string");
        if (query == null)
            return null;
        // Decoding falls back to ISO-8859-1 when the request names no character encoding.
        String encoding = request.getCharacterEncoding();
        String[] pairs = String.valueOf(query).split("&");
        for (int i = 0; i < pairs.length; i++) {
            // The first pair whose name matches exactly, followed by '=', wins. With "a=1&ab=2"
            // and key "ab" the result is "2", and "x=a%20b" gives "a b" for key "x".
            if (pairs[i].startsWith(key + "="))
                return URLDecoder.decode(pairs[i].substring(key.length() + 1),
                        encoding == null ? "ISO-8859-1" : encoding);
        }
        return null;
    }
        
    /**
     * The value as HTML text: & < > " and ' are written as entities, and null as "null".
     */
    public static String escapeHtml(Object value) {
        // String.valueOf turns null into the text "null", which is then escaped like any other
        // string.
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example: <a href='x'> becomes &lt;a href=&#39;x&#39;&gt;.
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The text for a single-quoted script string in a javascript: link of an HTML attribute:
     * characters other than letters, digits and /.-_?=,:~+* are written as \\uXXXX.
     */
    public static String jsStringInHref(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ASCII letters, digits and the listed punctuation pass through unchanged.
            // Quotes, backslashes, spaces and non-ASCII characters are all escaped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || "/.-_?=,:~+*".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Recursive: each element of a Collection becomes its own name=element pair, joined by '&',
     * and nested collections are flattened. Name "t" with [1,2] gives "t=1&t=2", and an empty
     * collection writes nothing.
     */
    private static void appendParam(StringBuffer requestUrl, Object name, Object value) {
        if (value instanceof Collection) {
            Iterator it = ((Collection) value).iterator();
            while (it.hasNext()) {
                appendParam(requestUrl, name, it.next());
                if (it.hasNext()) {
                    requestUrl.append("&");
                }
            }
        } else {
            requestUrl.append(name.toString());
            requestUrl.append("=");
            requestUrl.append(value.toString());
        }
    }

    /**
     * Writes the head, then a table with a title and subtitle row, an optional red message row and
     * the body row, then the foot. Every text argument is written unescaped.
     */
    public static void printPage(PrintWriter writer, String body, String title, String subtitle, String titleBar, String userMessage) {
        printHead(writer,titleBar);
        writer.println("\n<TABLE width=100%>");
        writer.println("\n<TR><TH>");
        writer.println("\n<B>"+title+"</B><BR>");
        writer.println("\n<I>"+subtitle+"</I><BR><HR width=100%>");
        // A null userMessage leaves out the message row completely.
        if (userMessage != null) {
            writer.println("\n<TR><TD align=\"center\"><FONT color=\"red\"><B>");
            writer.println("\n"+userMessage);
            writer.println("\n</B></FONT></TH></TR>");
        }
        writer.println("<TR><TD>");
        writer.println(body);
        writer.println("</TD></TR></TABLE>");
        printFoot(writer);

    }
    
    public static void printPage(PrintWriter writer, String body, String title, String subtitle, String titleBar) {
        printPage(writer, body, title, subtitle, titleBar, null);
    }

    /**
     * Uses the title for the title bar as well, with an empty subtitle.
     */
    public static void printPage(PrintWriter writer, String body, String title) {
        printPage(writer,body,title,"",title);
    }

    /**
     * Opens HTML, HEAD, BODY and a FONT element that only printFoot closes, so every printHead
     * needs a matching printFoot after the content.
     */
    public static void printHead(PrintWriter writer, String title) {
        writer.println("<HTML>");
        writer.println("<HEAD>");

        writer.println("<TITLE>" + title + "</TITLE>");
        writer.println("<STYLE type=\"text/css\">");
        writer.println("A        { color: black; } ");
        writer.println("A:focus  { outline: medium solid black; font-weight:bold;font-style:italic;color:red } ");
        writer.println("A:active { outline: medium solid red;   font-weight:bold;font-style:italic;color:red }  ");
        writer.println("BODY   { margin: 0; color: black; padding: 0 }");
        writer.println("</STYLE>");

        writer.println("</HEAD>");

        writer.println("<BODY bgcolor=white color=black>");

        writer.println("<FONT face=Helvetica size=3>");
    }
    
    public static void printHead(PrintWriter writer) {
        printHead(writer,"Syberia");
    }
    
    /**
     * Closes FONT, BODY and HTML, in the reverse of the order printHead opened them.
     */
    public static void printFoot(PrintWriter writer) {
        writer.println("</FONT>");
        writer.println("</BODY>");
        writer.println("</HTML>");
    }

    public static void printDateSelector(PrintWriter writer) {
        printDateSelector(writer,"");
    }

    /**
     * baseName prefixes every field name in the selector. The one-argument overload passes an
     * empty prefix.
     */
    public static void printDateSelector(PrintWriter writer, String baseName) {
        writer.println(getDateSelector(baseName));
    }

    /**
     * time is in milliseconds since the epoch.
     */
    public static void printDateSelector(PrintWriter writer, String baseName, long time) {
        writer.println(getDateSelector(baseName,new Date(time)));
    }

    public static String getDateSelector(String baseName) {
        return getDateSelector(baseName, new Date(System.currentTimeMillis()));
    }
    
    /**
     * The form fields are named baseName plus Year, Month, Day, Hour, Minute and Second, so a
     * handler reads them with the same prefix. The time fields show their values without zero
     * padding, with the hour in 0-23.
     */
    public static String getDateSelector(String baseName, Date time) {
        // The calendar uses a zero-offset GMT zone, so the fields show UTC whatever the server's
        // zone: 23:30 at UTC-5 shows as 04:30 on the next day.
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(0,"GMT"));
        cal.setTime(time);
        int options[];
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n\t\t<TABLE border=\"0\">");
        buffer.append("\n\t\t\t<TR><TD align=\"center\">Year<TD align=\"center\">Month<TD align=\"center\">Day<TD align=\"center\">Time");
        buffer.append("\n\t\t\t<TR>");

        
        // YEAR: the current year and the four before it
        options = new int[5];
        // The year list comes from the current clock, not from time. The calendar is briefly set
        // to now and restored just below. For current year Y the options are Y down to Y-4, and a
        // time outside that range selects no year.
        cal.setTimeInMillis(System.currentTimeMillis());
        options[0] = cal.get(Calendar.YEAR);
        
        for (int i = 1; i < options.length; i++) {
            options[i] = options[i-1] - 1;
        }
        cal.setTime(time);
        buffer.append("\n\t\t\t<TD>" + getYearSelect(baseName,options,cal));
        
        
        // MONTH
        options = new int[12];
        // Months are 0 to 11, matching zero-based Calendar.MONTH, so the submitted month value is
        // zero-based too.
        for (int i = 0; i <options.length; i++ ) {
            options[i] = i;
        }
        
        buffer.append("\n\t\t\t<TD>" + getMonthSelect(baseName,options,cal));
        
        // DAY 
        options = new int[31];
        // Every month offers days 1 to 31. The selected day is the one equal to DAY_OF_MONTH.
        for (int i = 0; i < options.length; i++) {
              options[i] = i + 1;
        }
        buffer.append("\n\t\t\t<TD>" + getDaySelect(baseName,options,cal));
        
        // HOUR/MINUTE/SECOND 
        buffer.append("\n\t\t\t<TD> <INPUT type=\"text\" name=\"" + baseName + "Hour\" size=\"2\" maxlength=\"2\" value=\""+ cal.get(Calendar.HOUR_OF_DAY) + "\">" +
                              ":<INPUT type=\"text\" name=\"" + baseName + "Minute\" size=\"2\" maxlength=\"2\" value=\""+ cal.get(Calendar.MINUTE) + "\">" + 
                              ":<INPUT type=\"text\" name=\"" + baseName + "Second\" size=\"2\" maxlength=\"2\" value=\""+ cal.get(Calendar.SECOND) + "\">");
        
        buffer.append("\n\t\t</TABLE>");
        return buffer.toString();
    }
    

    private static String getYearSelect(String baseName, int[] years, Calendar cal) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n\t<SELECT name=\"" + baseName + "Year\">");
        for (int i = 0; i < years.length; i++) {
            // Marks as selected the option equal to the calendar's year.
            buffer.append("\n\t\t<OPTION value=\"" + years[i] + "\"" + (years[i] == cal.get(Calendar.YEAR)? " selected" : "") + ">" + years[i]);
        }
        buffer.append("\n\t</SELECT>");
        return buffer.toString();
    }
        
        
    private static String getMonthSelect(String baseName, int[] months, Calendar cal) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n\t<SELECT name=\"" + baseName + "Month\">");
        for (int i =0; i < months.length; i++) {
            // The option value is the month index, and getMonthString gives its English name as
            // the visible label.
            buffer.append("\n\t\t<OPTION value=\"" + months[i] + "\"" + (cal.get(Calendar.MONTH) == months[i] ? " selected" : "") + ">" + getMonthString(months[i]));
        }
        buffer.append("  </SELECT>");
        return buffer.toString();
    }

    /**
     * Any number outside 0 to 11 gives an empty label.
     */
    private static String getMonthString(int month) {
        switch(month) {
        case 0: return "January";
        case 1: return "February";
        case 2: return "March";
        case 3: return "April";
        case 4: return "May";
        case 5: return "June";
        case 6: return "July";
        case 7: return "August";
        case 8: return "September";
        case 9: return "October";                    
        case 10: return "November";
        case 11: return "December";
        }
        return "";
    }
    
    private static String getDaySelect(String baseName, int[] days, Calendar cal) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n\t<SELECT name=\"" + baseName + "Day\">");
        for (int i = 0; i < days.length; i++) {
            buffer.append("\n\t\t<OPTION value=\"" + days[i] +"\"" + (cal.get(Calendar.DAY_OF_MONTH) == days[i] ? " selected" : "") + ">" +days[i]);
        }
        buffer.append("  </SELECT>");
        return buffer.toString();
    }
}
