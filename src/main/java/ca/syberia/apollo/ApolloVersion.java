package ca.syberia.apollo;

import java.io.FileReader;

/**
 * Utility method to queries and hold the version of the
 * MissionControl software.
 */

public class ApolloVersion {

	private static final String
		NO_PRODUCT_VERSION_AVAILABLE = "N/A";
	private static final String
		PRODUCT_VERSION_FILE = ".taurus_version";
	private static final int
		VERSION_STRING_MAX_LENGTH = 20;
    private static final String
        version = "2.04.03";
    private static final String 
        copyright = "Copyright (C) Example Systems Corp. 2005-2007";

    /**
     * Returns the product version of MissionControl, read from
     * the product version file (at most VERSION_STRING_MAX_LENGTH
     * characters plus one).
     */
	public static String getTaurusProductVersion() {
		try {
			StringBuffer strbuf = new StringBuffer(7);//create enough space for version stamp
			// The length check runs after each read, so up to VERSION_STRING_MAX_LENGTH + 1
			// characters are kept. With a limit of 20, a longer file yields its first 21
			// characters.
			FileReader fReader = new FileReader(PRODUCT_VERSION_FILE);
			try {
			int readInt; 
			while ( (readInt = fReader.read()) != -1 && strbuf.length() <= VERSION_STRING_MAX_LENGTH) {
				strbuf.append((char)readInt);
			}
			// An empty file leaves the buffer empty and is reported as unavailable, not as an
			// empty version.
			if (strbuf.length() < 1)
				return NO_PRODUCT_VERSION_AVAILABLE;
			else
				return strbuf.toString();
			} finally {
				fReader.close();
			}
		} catch (Exception ex) {}
		// Any failure, including a missing file, falls through to the unavailable marker.
		return NO_PRODUCT_VERSION_AVAILABLE;
	}

    /**
     * returns the version number of MissionControl
     */
    public static String getVersion() {
        return version;
    }

    /**
     * returns the copyright statement for Apollo Central
     */
    public static String getCopyright() {
        return copyright;
    }
    
}
