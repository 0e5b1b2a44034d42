package ca.syberia.binder.services;

import java.io.File;
import java.net.URL;

/**
 * The settings of the binder.
 */
public interface BinderConfigurationReadOnly {

    boolean isEnabled();

    /**
     * @return the binder, a file: or http: URL, or null if none is set
     */
    URL getBinderUrl();

    /**
     * @return the key a web binder is queried with, or null
     */
    String getApiKey();

    /**
     * @return where a web binder keeps its records, or null
     */
    File getCacheFile();

}
