package ca.syberia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class reads the version and product strings from a resource
 * file. The resource file must have the following format:
 * Line 1 Product
 * Line 2 Version
 * Everything else is ignored.
 * <p>
 * Lines which contain only whitespace are ignored and thus there is no
 * requirement that the first line contains the product string and the
 * second line contains the version string. These lines need only occur
 * first in the order given in the previous paragraph.
 */
public class Version {

    /**
     * Non-null placeholder, so the getters do not try to load again after a failed load.
     */
    private static final String UNKNOWN = "UNKNOWN";
    
    private final String m_resource;
    private String m_product;
    private String m_version;
    /**
     * -1 until looked up.
     */
    private long m_buildTime = -1;

    /**
     * Construct a new <tt>Version</tt> to load version and product strings
     * from the specified resource file. The resource is looked up first
     * with a leading '/' and then as given.
     *
     * @param versionResourceName
     *   The name of the resource file.
     */
    public Version(String versionResourceName) {
        m_resource = versionResourceName;
    }

    /**
     * Return the product name.
     *
     * @return
     *   The product name.
     */
    public String getProduct() {
        // Loaded lazily on first use. Every completed load sets both fields, so one load serves
        // both getters.
        if (m_product == null) {
            load();
        }
        return m_product;
    }

    /**
     * Return the version number.
     *
     * @return
     *   The version number.
     */
    public String getVersion() {
        if (m_version == null) {
            load();
        }
        return m_version;
    }
    
    /**
     * Return the time the resource file was made, in milliseconds since
     * 1970, which is when the product was built; 0 if it is not known.
     */
    public long getBuildTime() {
        if (m_buildTime < 0) {
            m_buildTime = 0;
            URL url = ResourceHelper.getResource('/' + m_resource);
            if (url == null) {
                url = ResourceHelper.getResource(m_resource);
            }
            if (url != null) {
                try {
                    URLConnection connection = url.openConnection();
                    try {
                        m_buildTime = Math.max(0, connection.getLastModified());
                    } finally {
                        connection.getInputStream().close();
                    }
                } catch (IOException e) {
                    Log.verbose("Version", 2, "Could not determine build time");
                }
            }
        }
        return m_buildTime;
    }

    /**
     * Load product and version information from the resource.
     */
    private void load() {

        try {

            // Tried with a leading slash first. The retry with the name as given happens on an
            // empty result, not on an exception.
            byte[] contents = ResourceHelper.getContents('/' + m_resource);
            if (contents.length < 1) {
                contents = ResourceHelper.getContents(m_resource);
                if (contents.length < 1) {
                    // Both fields become UNKNOWN when neither lookup yields any bytes.
                    m_product = UNKNOWN;
                    m_version = UNKNOWN;
                    return;
                }
            }
            load(contents);

        } catch (IOException e) {
            // A read failure sets both fields to UNKNOWN instead of passing the exception to
            // callers.
            Log.verbose("Version", 1, "Could not determine Version");
            m_product = UNKNOWN;
            m_version = UNKNOWN;
        }

    }

    private void load(final byte[] contents) throws IOException {
        // Decoded as UTF-8 whatever the platform default charset is.
        String string = new String(contents, "UTF-8");
        BufferedReader reader = new BufferedReader(new StringReader(string));
        String product = getNextNonBlankLine(reader);
        // A file with only blank lines, or only one non-blank line, leaves UNKNOWN for each
        // missing field.
        if (product == null) {
            m_product = UNKNOWN;
        } else {
            m_product = product;
        }
        String version = getNextNonBlankLine(reader);
        if (version == null) {
            m_version = UNKNOWN;
        } else {
            m_version = version;
        }
    }

    /**
     * Returns the next trimmed line that is not blank, or null at the end of input.
     */
    private String getNextNonBlankLine(BufferedReader reader) throws IOException {

        String line = reader.readLine();
        while (line != null && line.trim().length() == 0) {
            line = reader.readLine();
        }
        return line == null ? null : line.trim();

    }

}
