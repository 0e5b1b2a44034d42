package ca.syberia.util.logging;

import ca.syberia.util.DateFormats;
import ca.syberia.util.files.DiskUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A print stream to a file that is rolled over at a maximum size, for
 * standard error.  When the file has reached the size at the end of a line,
 * it is renamed with the time added to its name ("ApolloError.log" becomes
 * "ApolloError_20110304_120000.log") and writing goes on in a new file of
 * the original name.  The stream flushes at each line.
 */
public class RolloverFilePrintStream extends PrintStream
    implements DiskUser
{
    private final RolloverFileOutputStream m_out;

    /**
     * Opens (appending) the file name in directory.
     * @param maxFileSize bytes at which the file is rolled over, 0 for no limit
     * @throws IOException if the file cannot be opened
     */
    public static RolloverFilePrintStream create(File directory, String name, long maxFileSize)
        throws IOException
    {
        return new RolloverFilePrintStream(
            new RolloverFileOutputStream(new File(directory, name), maxFileSize));
    }

    private RolloverFilePrintStream(RolloverFileOutputStream out)
    {
        super(out, true);
        m_out = out;
    }

    /**
     * The file now written.
     */
    public File getCurrentFile()
    {
        return m_out.getFile();
    }

    /**
     * All the given files but the one now written.
     */
    public List<File> getDeletableFiles(List<File> files)
    {
        List<File> deletable = new ArrayList<File>(files);
        deletable.remove(getCurrentFile());
        deletable.remove(getCurrentFile().getAbsoluteFile());
        return deletable;
    }

    /**
     * The directory of the file if it is root or lies under it.
     */
    public File[] getDirectories(File root)
    {
        File directory = getCurrentFile().getAbsoluteFile().getParentFile();
        if (directory != null &&
            directory.getAbsolutePath().startsWith(root.getAbsolutePath()))
        {
            return new File[] { directory };
        }
        return new File[0];
    }

    /**
     * The bytes the file may still grow by before it is rolled over.
     */
    public long getUnallocatedReservedSpace()
    {
        return m_out.getUnallocatedSpace();
    }

    /**
     * Writes to a file and rolls it over at a line end once it has reached
     * the maximum size, or anywhere once it has reached twice that size.
     */
    private static class RolloverFileOutputStream extends OutputStream
    {
        private final File m_file;
        private final long m_maxFileSize;
        private OutputStream m_stream;
        private long m_size;

        RolloverFileOutputStream(File file, long maxFileSize) throws IOException
        {
            m_file = file;
            m_maxFileSize = maxFileSize;
            m_stream = new FileOutputStream(file, true);
            m_size = file.length();
        }

        File getFile()
        {
            return m_file;
        }

        synchronized long getUnallocatedSpace()
        {
            return (m_maxFileSize > 0) ? Math.max(0, m_maxFileSize - m_size) : 0;
        }

        @Override
        public synchronized void write(int b) throws IOException
        {
            m_stream.write(b);
            m_size++;
            checkSize(b == '\n');
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) throws IOException
        {
            m_stream.write(bytes, offset, length);
            m_size += length;
            checkSize(length > 0 && bytes[offset + length - 1] == '\n');
        }

        private void checkSize(boolean atLineEnd) throws IOException
        {
            if (m_maxFileSize <= 0 || m_size < m_maxFileSize)
                return;
            if (!atLineEnd && m_size < 2 * m_maxFileSize)
                return;
            m_stream.close();
            File rolled = getRolledFile();
            if (!m_file.renameTo(rolled))
            {
                // carry on in the same file rather than lose output
                m_stream = new FileOutputStream(m_file, true);
                m_size = m_file.length();
                return;
            }
            m_stream = new FileOutputStream(m_file, false);
            m_size = 0;
        }

        /**
         * The stem, the time and the extension, with "_1", "_2", ... added
         * if that name is taken.
         */
        private File getRolledFile()
        {
            String filename = m_file.getName();
            int p = filename.lastIndexOf('.');
            String stem = (p > 0) ? filename.substring(0, p) : filename;
            String extension = filename.substring(stem.length());
            String name = stem + "_" + DateFormats.getFileName().format(System.currentTimeMillis());
            File rolled = new File(m_file.getParentFile(), name + extension);
            for (int i = 1; rolled.exists(); i++)
            {
                rolled = new File(m_file.getParentFile(), name + "_" + i + extension);
            }
            return rolled;
        }

        @Override
        public synchronized void flush() throws IOException
        {
            m_stream.flush();
        }

        @Override
        public synchronized void close() throws IOException
        {
            m_stream.close();
        }
    }
}
