package ca.syberia.apollo.workstation.util;

import ca.syberia.io.LongRandomAccessFile;

/**
 * Random access by line over text held in memory, such as a downloaded CSV document, so that it
 * can be read like a file. Positions count characters from the start of the text.
 */
public class StringRandomAccess implements LongRandomAccessFile
{
    private final String m_text;
    private long m_pointer = 0L;

    public StringRandomAccess( String text )
        {
            m_text = text;
        }

    /**
     * Moves to a position; a position past the end leaves nothing more to read.
     */
    public void seek( long position )
        {
            if ( position < 0L ) {
                throw new IllegalArgumentException( "Negative position " + position );
            }
            m_pointer = position;
        }

    /**
     * @return the position of the next character to be read
     */
    public long getPointer()
        {
            return m_pointer;
        }

    /**
     * Reads from the position to the end of the line, which ends at a line feed, a carriage
     * return, or a carriage return followed by a line feed. The terminator is not returned.
     *
     * @return the line, or null at the end of the text
     */
    public String readLine()
        {
            int length = m_text.length();
            if ( m_pointer >= length ) {
                return null;
            }
            int start = (int) m_pointer;
            int end = start;
            while ( end < length && m_text.charAt( end ) != '\n' && m_text.charAt( end ) != '\r' ) {
                end++;
            }
            int next = end;
            if ( next < length ) {
                next += ( m_text.charAt( next ) == '\r' && next + 1 < length && m_text.charAt( next + 1 ) == '\n' ) ? 2 : 1;
            }
            m_pointer = next;
            return m_text.substring( start, end );
        }
}
