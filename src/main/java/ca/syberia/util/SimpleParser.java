package ca.syberia.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Reads a configuration file of sections and labelled values, one per
 * line, in order:
 * <pre>
 * [NaqsLog]
 * LogPath    /var/log
 * Verbosity  2
 * </pre>
 * Labels are matched ignoring case, and a value follows its label after
 * spaces, tabs or '='.  Blank lines and lines starting with '#' or ';'
 * are skipped.
 */
public class SimpleParser
{
    private final String m_fileName;
    private final BufferedReader m_reader;
    /**
     * The next line, read ahead so that it can be looked at without taking it.
     */
    private String m_nextLine;
    private boolean m_endOfFile;

    /**
     * @throws IOException if the file cannot be opened
     */
    public SimpleParser(String fileName) throws IOException
    {
        m_fileName = fileName;
        m_reader = new BufferedReader(new FileReader(fileName));
    }

    /**
     * The next line that is not blank or a comment, trimmed, without taking
     * it; null at the end of the file.
     */
    private String peekLine() throws IOException
    {
        while (m_nextLine == null && !m_endOfFile)
        {
            String line = m_reader.readLine();
            if (line == null)
            {
                m_endOfFile = true;
                m_reader.close();
                return null;
            }
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#") && !line.startsWith(";"))
                m_nextLine = line;
        }
        return m_nextLine;
    }

    private void takeLine()
    {
        m_nextLine = null;
    }

    /**
     * Moves past the section header "[label]", skipping what comes before it.
     * @throws NoSuchElementException if the file has no such section after
     *         this point
     */
    public void getHeader(String label) throws IOException
    {
        String header = "[" + label + "]";
        String line;
        while ((line = peekLine()) != null)
        {
            takeLine();
            if (line.equalsIgnoreCase(header))
                return;
        }
        throw new NoSuchElementException("No section " + header + " in " + m_fileName);
    }

    /**
     * The label of the next line, without taking it: the section name of a
     * header, the text before the value of a value line, "" at the end of
     * the file.
     */
    public String peekLabel() throws IOException
    {
        String line = peekLine();
        if (line == null)
            return "";
        if (line.startsWith("[") && line.endsWith("]"))
            return line.substring(1, line.length() - 1).trim();
        return line.substring(0, labelEnd(line));
    }

    private static int labelEnd(String line)
    {
        int end = 0;
        while (end < line.length() && !Character.isWhitespace(line.charAt(end)) && line.charAt(end) != '=')
            end++;
        return end;
    }

    /**
     * The value of the next line, which must have the label; the line is
     * taken.
     * @throws IOException if the next line has another label, or there is none
     */
    public String readString(String label) throws IOException
    {
        String line = peekLine();
        if (line == null)
            throw new IOException("Expected " + label + " but reached the end of " + m_fileName);
        String lineLabel = line.substring(0, labelEnd(line));
        if (!lineLabel.equalsIgnoreCase(label))
            throw new IOException("Expected " + label + " but found: " + line);
        takeLine();
        String value = line.substring(lineLabel.length()).trim();
        if (value.startsWith("="))
            value = value.substring(1).trim();
        return value;
    }

    /**
     * The value of the next line, which must have the label, as a number.
     * @throws IOException if the next line has another label, or there is none
     * @throws NumberFormatException if the value is not a whole number
     */
    public int readInt(String label) throws IOException
    {
        return Integer.parseInt(readString(label));
    }
}
