package ca.syberia.npToNmxp;

public class Helper
{
    /**
     * Another method to pad or truncate a String
     * 
     * 
     * @param aString   String to be padded (or truncated)
     * @param aPadChar  The character to be used for padding 
     * @param padLeft   true - pad left end (right justified)  false - pad right end
     * @param width     resulting string length
     * @return          truncated/padded string
     */
    public static String padTheString( String aString,String aPadChar,boolean padLeft,int width )
    {
        // Strings already at or over width are not padded, only cut from the side named by
        // padLeft.
        if( aString.length() >= width )
            return truncateTheString(aString,padLeft,width);
        String retStr = aString;
        while( retStr.length() < width )
        {
            if( padLeft )
                retStr = aPadChar + retStr;
            else
                retStr += aPadChar;
        }
        // The final truncate matters when aPadChar is longer than one character. For example, "ab"
        // padded right with "xy" to width 5 builds "abxyxy", then cuts it to "abxyx".
        return truncateTheString(retStr,padLeft,width);
    }
    
    /**
     * Truncate string to given width
     * 
     * @param aString   String to be used to pad/truncate  
     * @param padLeft   truncates chars at left end if true
     * @param width     length of truncated string
     * @return          truncated string
     */
    public static String truncateTheString( String aString,boolean padLeft,int width )
    {
        if(aString.length() <= width )
            return aString;
        if( padLeft )
        {
            // padLeft keeps the rightmost width characters: "abcdef" at width 4 gives "cdef",
            // otherwise "abcd".
            int startIndex = aString.length() - width;
            return aString.substring(startIndex);
        }
        return aString.substring(0,width);
    }
}
