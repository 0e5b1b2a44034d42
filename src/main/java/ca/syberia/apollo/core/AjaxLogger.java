/*
 * Writes each string of a message array to Log, debug entries at level 1 unchanged and error
 * entries at level 2 after joining their lines so each error stays on one log line.
 */
package ca.syberia.apollo.core;

import ca.syberia.util.Log;

import java.util.StringTokenizer;

public class AjaxLogger
{

    public AjaxLogger()
    {
        super();
    }
    
    public void debug(String[] debugs)
    {
        for (int i = 0; i < debugs.length; i++)
        {
            String str = debugs[i];
            Log.debug(this, 1, str);
        }
    }
    
    public void error(String[] errors)
    {       
        for (int i = 0; i < errors.length; i++)
        {
            String str = errors[i];
            str = removeNewLineChars(str);
            Log.error(this, 2, str);
        }
    }
    
    /**
     * Joins the lines of a multi-line message with " & " so it fits on one log line.
     */
    private String removeNewLineChars(String str)
    {
        String newline = "\n";
        // Example: "a\n b\n\nc" becomes "a & b & c & "; every line, including the last, gets the
        // separator, and blank lines disappear because StringTokenizer skips consecutive
        // delimiters.
        int count = str.indexOf(newline);
        if (count != -1)
        {
            StringBuilder buffer = new StringBuilder();
            StringTokenizer token = new StringTokenizer(str, newline);
            while (token.hasMoreTokens())
            {
                buffer.append(token.nextToken().trim());
                buffer.append(" & ");
            }
            return buffer.toString();
        }
        return str;
    }

}
