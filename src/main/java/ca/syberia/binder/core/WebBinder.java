/*
 * Supplies AbstractRecordBinder with records by downloading CSV text over HTTP and parsing it with
 * BinderCsv. The raw text is saved to the cache file only after it parses. If the download fails
 * and a cache file exists, the failure is reported and the cache is parsed through
 * FileBinder.readRecords instead. Every error goes to the ErrorReport given at construction.
 */
package ca.syberia.binder.core;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.web.QueryString;
import ca.syberia.web.client.StringHttpResponseBuilder;
import ca.syberia.web.client.SynchronousHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * A binder served over HTTP. Its records are read, in the CSV form of BinderCsv, from the
 * resource channels.csv below the binder URL, with the API key as the apiKey parameter. Each
 * successful read is kept in the cache file, which is read instead while the web binder cannot
 * be reached. Unknown entries are corrected on the web binder itself.
 */
public class WebBinder extends AbstractRecordBinder {

    static final String CHANNELS_RESOURCE = "channels.csv";
    private static final String APIKEY_KEY = "apiKey";

    private final URL m_binderUrl;
    private final String m_apiKey;
    private final File m_cacheFile;
    private final ErrorReport m_errorReport;

    public WebBinder(URL binderUrl, String apiKey, File cacheFile, ErrorReport errorReport) {
        m_binderUrl = binderUrl;
        m_apiKey = apiKey;
        m_cacheFile = cacheFile;
        m_errorReport = errorReport;
    }

    @Override
    protected Collection<ChannelRecord> loadRecords() throws IOException {
        String text;
        try {
            text = download();
        } catch (IOException e) {
            // Without a usable cache file, the download failure propagates to the caller
            // unchanged.
            if (m_cacheFile == null || !m_cacheFile.isFile()) {
                throw e;
            }
            m_errorReport.report(new IOException("Could not read the web binder " + m_binderUrl
                + ", using the cached records: " + e.getMessage(), e));
            return FileBinder.readRecords(m_cacheFile);
        }
        // Parsing is outside the try, so a malformed answer propagates instead of falling back to
        // the cache, and it is never written to the cache.
        Collection<ChannelRecord> records = BinderCsv.read(new StringReader(text));
        if (m_cacheFile != null) {
            writeCache(text);
        }
        return records;
    }

    private String download() throws IOException {
        String base = m_binderUrl.toString();
        StringBuilder url = new StringBuilder(base);
        if (!base.endsWith("/")) {
            url.append('/');
        }
        url.append(CHANNELS_RESOURCE);
        if (m_apiKey != null) {
            // The QueryString text is appended right after the resource name, and a null key sends
            // no parameter at all.
            url.append(new QueryString(APIKEY_KEY, m_apiKey).toString());
        }
        SynchronousHttpClient<String> client = new SynchronousHttpClient<String>(new StringHttpResponseBuilder(), new URL(url.toString()));
        try {
            client.get();
            if (!client.isResultOK()) {
                throw new IOException("The web binder answered " + client.getResponseCode() + " " + client.getResponseMessage());
            }
            return client.getResponseBody().getBody();
        } finally {
            // end() runs in finally, so the client is released after a non-OK answer or a failed
            // get as well.
            client.end();
        }
    }

    private void writeCache(String text) {
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(m_cacheFile), StandardCharsets.UTF_8);
            try {
                out.write(text);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed cache write is only reported; the load still returns the downloaded
            // records.
            m_errorReport.report(new IOException("Could not write the binder cache file " + m_cacheFile, e));
        }
    }

    @Override
    public URL getBinderUnknown() {
        return m_binderUrl;
    }

    @Override
    public void reportError(Exception e) {
        m_errorReport.report(e);
    }
}
