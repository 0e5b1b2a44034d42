package ca.syberia.binder;

import ca.syberia.binder.api.Binder;
import ca.syberia.binder.core.ErrorReport;
import ca.syberia.binder.core.FileBinder;
import ca.syberia.binder.core.WebBinder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Keeps the binder that the settings name: none while disabled, a FileBinder for a file: URL,
 * otherwise a WebBinder with the API key and cache file. Each reset builds the binder again and
 * reads its records; problems go to the error report.
 */
public class BinderKeeper {

    private static final String FILE_PROTOCOL = "file";

    private final ErrorReport m_errorReport;

    private boolean m_enabled = false;
    private String m_url;
    private String m_cacheFile;
    private String m_apiKey;
    private Binder m_binder;

    public BinderKeeper(ErrorReport errorReport) {
        m_errorReport = errorReport;
    }

    /**
     * @param enabled false for no binder
     * @param url the binder, a file: or http: URL
     * @param cacheFileName where a web binder keeps its records
     * @param apiKey the key a web binder is queried with
     */
    public synchronized void reset(boolean enabled, String url, String cacheFileName, String apiKey) {
        m_enabled = enabled;
        m_url = url;
        m_cacheFile = cacheFileName;
        m_apiKey = apiKey;
        m_binder = null;
        if (!enabled) {
            return;
        }
        try {
            Binder binder = createBinder(new URL(url));
            binder.update();
            m_binder = binder;
        } catch (MalformedURLException e) {
            m_errorReport.report(new IllegalArgumentException("Binder URL '" + url + "' is not valid", e));
        } catch (URISyntaxException e) {
            m_errorReport.report(new IllegalArgumentException("Binder URL '" + url + "' is not valid", e));
        } catch (IllegalArgumentException e) {
            m_errorReport.report(new IllegalArgumentException("Binder URL '" + url + "' does not name a file", e));
        }
    }

    private Binder createBinder(URL url) throws URISyntaxException {
        if (FILE_PROTOCOL.equals(url.getProtocol())) {
            return new FileBinder(new File(url.toURI()), m_errorReport);
        }
        File cacheFile = m_cacheFile == null ? null : new File(m_cacheFile);
        return new WebBinder(url, m_apiKey, cacheFile, m_errorReport);
    }

    /**
     * @return the binder, or null while disabled or when the settings name no usable binder
     */
    public synchronized Binder getBinder() {
        return m_binder;
    }

    public synchronized boolean isEnabled() {
        return m_enabled;
    }

    public synchronized String getURL() {
        return m_url;
    }

    public synchronized String getCacheFile() {
        return m_cacheFile;
    }

    public synchronized String getApiKey() {
        return m_apiKey;
    }
}
