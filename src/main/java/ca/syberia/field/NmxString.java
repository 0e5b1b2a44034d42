package ca.syberia.field;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * An NmxString mimics String, but is never modified.
 *
 *
 **/
public class NmxString extends ConstantField
{
    /**
     * Keeps only the raw bytes; the text comes from createString, which decodes them. m_lang is
     * final, so every constructor must assign it exactly once.
     */
    public NmxString(byte[] stringBytes)
    {
        super();
        m_lang = null;
        super.setStringBytes(stringBytes);
        m_completenessKnown = false;    // check isComplete() by parsing the string...
    }

    /**
     * Prepare a new field; completeness is determined from the string.
     */
    public NmxString(String string)
    {
        super();
        setString(string);
        m_lang = null;
        m_completenessKnown=false;      // check isComplete() by parsing the string...
    }

    /**
     * Prepare a new field where the completeness is specified.
     * Use when you know that the field is or is not prefixed.
     */
    public NmxString(String string, boolean complete)
    {
        // Completeness is fixed here, so isComplete never parses the string for this instance.
        super();
        setString(string);
        m_lang = null;                  // no language
        setComplete(complete);          // mark completeness
    }

    /**
     * Prepare a new field with a known language and completeness.
     */
    private NmxString(String string, String lang, boolean complete)
    {
        super();
        setString(string);
        m_lang = lang;
        setComplete(complete);
    }

    /**
     * A field for the string; completeness is determined from the string.
     */
    public static NmxString get(String string)
    {
        return (new NmxString(string));
    }

    /**
     * A field for the string with the given completeness.
     */
    public static NmxString get(String string, boolean complete)
    {
        return (new NmxString(string, complete));
    }

    /**
     * A field for the string in the given language (null for none) with the given completeness.
     */
    public static NmxString get(String string, String lang, boolean complete)
    {
        return (new NmxString(string, lang, complete));
    }

    /**
     * A literal (such as a label or a name), never prefixed.
     */
    public static NmxString getLiteral(String string)
    {
        NmxString literal = new NmxString(string, null, true);
        literal.m_literal = true;
        return (literal);
    }

    public boolean isLiteral()
    {
        return (m_literal);
    }

    /**
     * This method makes the object certain of its completeness.
     */
    private void setComplete(boolean completeness)
    {
        m_complete = completeness;
        m_completenessKnown = true;
    }


    /**
     * Prepare a new field with a known language.
     */
    public NmxString(String string, String lang)
    {
        // m_completenessKnown keeps its default of false, so completeness is computed on the first
        // isComplete call.
        super();
        setString(string);
        m_lang = lang;
    }

    public String getLanguage()
    {
        return (m_lang);
    }

    public boolean isComplete()
    {
        // Computed once from whether the string is absolute, then cached in m_complete for later
        // calls.
        if (m_completenessKnown != true)
        {
            m_completenessKnown = true;     // it will shortly...
            m_complete = NmxField.isAbsolute(getString());
        }
        return (m_complete);
    }

    public boolean isStringReady()
    {
        // Reports true for every constructor, including the byte-array one.
        return (true);
    }

    // ---------------Convenience Methods for the implementation-----------
    public char charAt(int index)
    {
        // Each convenience method below delegates to getString() and returns a new value; the
        // field itself is left unchanged.
        return (getString().charAt(index));
    }
    public int compareTo(String anotherString)
    {
        return (getString().compareTo(anotherString));
    }
    public int compareToIgnoreCase(String str)
    {
        return (getString().compareToIgnoreCase(str));
    }
    public String concat(String str)
    {
        return (getString().concat(str));
    }
    public boolean contentEquals(StringBuffer sb)
    {
        return (getString().contentEquals(sb));
    }
    public boolean endsWith(String suffix)
    {
        return (getString().endsWith(suffix));
    }
    // Note: this is not Object.equals().
    protected boolean optimizedEquals(Object obj)
    {
        // Equal only to another NmxString or a String with the same text. Other NmxField kinds
        // with the same text compare unequal here.
        if (obj instanceof NmxString)
        {
            return (getString().equals(((NmxField)obj).getString()));
        }
        if (obj instanceof String)
        {
            return (getString().equals(obj));
        }
        return (false);
    }
    public boolean equalsIgnoreCase(String anotherString)
    {
        return (getString().equalsIgnoreCase(anotherString));
    }
    public byte[] getBytes()
    {
        return (getString().getBytes());
    }
    public byte[] getBytes(String charsetName)
        throws UnsupportedEncodingException
    {
        return (getString().getBytes(charsetName));
    }
    public void getChars(int srcBegin,int srcEnd,char[] dst,int dstBegin)
    {
        getString().getChars(srcBegin,srcEnd,dst,dstBegin);
    }
    // Note: this is not Object.hashCode()
    public int getHashCode()
    {
        // Uses String.hashCode, so two NmxStrings with equal text share a hash, matching
        // optimizedEquals.
        return (getString().hashCode());
    }
    public int indexOf(int ch,int fromIndex)
    {
        return (getString().indexOf(ch,fromIndex));
    }
    public int indexOf(int ch)
    {
        return (getString().indexOf(ch));
    }
    public int indexOf(String str,int fromIndex)
    {
        return (getString().indexOf(str,fromIndex));
    }
    public int indexOf(String str)
    {
        return (getString().indexOf(str));
    }
    public String intern()
    {
        return (getString().intern());
    }
    public int lastIndexOf(int ch,int fromIndex)
    {
        return (getString().lastIndexOf(ch,fromIndex));
    }
    public int lastIndexOf(int ch)
    {
        return (getString().lastIndexOf(ch));
    }
    public int lastIndexOf(String str,int fromIndex)
    {
        return (getString().lastIndexOf(str,fromIndex));
    }
    public int lastIndexOf(String str)
    {
        return (getString().lastIndexOf(str));
    }
    public int length()
    {
        return (getString().length());
    }
    public boolean matches(String regex)
    {
        return (getString().matches(regex));
    }
    public boolean regionMatches(boolean ignoreCase,
                                 int toffset,
                                 String other,
                                 int ooffset,
                                 int len)
    {
        return (getString().regionMatches(ignoreCase,toffset,other,ooffset,len));
    }
    public boolean regionMatches(int toffset,String other,int ooffset,int len)
    {
        return (getString().regionMatches(toffset,other,ooffset,len));
    }
    public String replace(char oldChar, char newChar)
    {
        return (getString().replace(oldChar,newChar));
    }
    public String replaceAll(String regex,String replacement)
    {
        return (getString().replaceAll(regex,replacement));
    }
    public String replaceFirst(String regex,String replacement)
    {
        return (getString().replaceFirst(regex,replacement));
    }
    public String[] split(String regex,int limit)
    {
        return (getString().split(regex,limit));
    }
    public String[] split(String regex)
    {
        return (getString().split(regex));
    }
    public boolean startsWith(String prefix,int toffset)
    {
        return (getString().startsWith(prefix,toffset));
    }
    public boolean startsWith(String prefix)
    {
        return (getString().startsWith(prefix));
    }
    public CharSequence subSequence(int beginIndex,int endIndex)
    {
        return (getString().subSequence(beginIndex,endIndex));
    }
    public String substring(int beginIndex,int endIndex)
    {
        return (getString().substring(beginIndex,endIndex));
    }
    public String substring(int beginIndex)
    {
        return (getString().substring(beginIndex));
    }
    public char[] toCharArray()
    {
        return (getString().toCharArray());
    }
    public String toLowerCase()
    {
        return (getString().toLowerCase());
    }
    public String toLowerCase(Locale locale)
    {
        return (getString().toLowerCase(locale));
    }

    // decode the raw byte array with NmxField.readString
    protected String createString()
    {
        // Returns null when no bytes are held; otherwise decodes the whole array from offset 0.
        if (getStringBytes() != null)
        {
            return (NmxField.readString(
                getStringBytes(),0,getStringBytes().length));
        }
        return (null);
    }
    public String toUpperCase()
    {
        return (getString().toUpperCase());
    }
    public String toUpperCase(Locale locale)
    {
        return (getString().toUpperCase(locale));
    }
    public String trim()
    {
        return (getString().trim());
    }


    // -----------member data-----------------
    private final String m_lang;        // language
    private boolean m_complete;         // completeness
    /**
     * False until completeness is either given to the constructor or computed by isComplete.
     */
    private boolean m_completenessKnown;
    /**
     * True for a field made by getLiteral.
     */
    private boolean m_literal = false;
}
