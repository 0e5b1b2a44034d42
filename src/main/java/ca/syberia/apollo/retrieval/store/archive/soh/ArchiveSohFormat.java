/*
 * Maps each SOH archive format to its configuration token and to a file name builder set up with
 * that format's extension, .np or .csv. NP is the default used when no format is configured.
 */
package ca.syberia.apollo.retrieval.store.archive.soh;

import ca.syberia.apollo.retrieval.store.archive.ArchiveFileNameBuilder;
import ca.syberia.apollo.retrieval.store.archive.ArchiveFormat;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public enum ArchiveSohFormat implements ArchiveFormat {
    NP(PredefinedTokens.NMX_FILEFORMAT_NP, new SohArchiveFileNameBuilder(".np")),
    CSV(PredefinedTokens.NMX_FILEFORMAT_CSV, new SohArchiveFileNameBuilder(".csv"));
    public static final ArchiveSohFormat DEFAULT = NP;

    private NmxField m_resource;
    private ArchiveFileNameBuilder m_fileNameBuilder;

    private ArchiveSohFormat(NmxField field, ArchiveFileNameBuilder fileNameBuilder) {
        m_resource = field;
        m_fileNameBuilder = fileNameBuilder;
    }

    public NmxField getResource() {
        return m_resource;
    }

    @Override
    public ArchiveFileNameBuilder getFileNameBuilder() {
        return m_fileNameBuilder;
    }

    /**
     * Linear search over the constants by token equality; this overloads the enum's built-in
     * valueOf(String) and throws IllegalArgumentException when no constant matches.
     */
    public static ArchiveSohFormat valueOf(NmxField resource) {
        for (ArchiveSohFormat format : ArchiveSohFormat.values()) {
            if (format.getResource().equals(resource)) {
                return format;
            }
        }
        throw new IllegalArgumentException("Unknown Archive SOH Format: " + resource);
    }
}
