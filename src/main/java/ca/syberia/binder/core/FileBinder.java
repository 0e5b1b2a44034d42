package ca.syberia.binder.core;

import ca.syberia.binder.api.ChannelRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;

/**
 * A binder whose records are in a CSV file (see BinderCsv). Entries it is told it does not know
 * are written to a file beside it, named after it with ".unknown" before the extension, for the
 * user to correct and merge into the binder file.
 */
public class FileBinder extends AbstractRecordBinder {

    private static final String UNKNOWN_SUFFIX = ".unknown";

    private final File m_file;
    private final File m_unknownFile;
    private final ErrorReport m_errorReport;

    public FileBinder(File file, ErrorReport errorReport) {
        m_file = file;
        m_unknownFile = getUnknownFile(file);
        m_errorReport = errorReport;
    }

    static File getUnknownFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String unknownName = dot > 0 ? name.substring(0, dot) + UNKNOWN_SUFFIX + name.substring(dot) : name + UNKNOWN_SUFFIX;
        return new File(file.getAbsoluteFile().getParentFile(), unknownName);
    }

    @Override
    protected Collection<ChannelRecord> loadRecords() throws IOException {
        return readRecords(m_file);
    }

    static Collection<ChannelRecord> readRecords(File file) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            return BinderCsv.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    public URL getBinderUnknown() {
        try {
            return m_unknownFile.toURI().toURL();
        } catch (MalformedURLException e) {
            // A file's own URI always makes a URL.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Writes the error, which lists the unknown entries, to the unknown file, replacing what it
     * held, and passes the error on.
     */
    @Override
    public void reportError(Exception e) {
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(m_unknownFile), StandardCharsets.UTF_8);
            try {
                out.write("# " + new Date() + System.lineSeparator());
                out.write(String.valueOf(e.getMessage()));
                out.write(System.lineSeparator());
            } finally {
                out.close();
            }
        } catch (IOException writeFailure) {
            m_errorReport.report(writeFailure);
        }
        m_errorReport.report(e);
    }
}
