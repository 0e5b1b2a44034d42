package ca.syberia.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter that accepts files ending with the given extension whose
 * names contain the file id (any file id if none is given).
 *
 * @dependency_order
 */
class MultiMappedFilenameFilter implements FilenameFilter {

  private String m_fileId;
  private String m_extension;

  MultiMappedFilenameFilter(String fileId, String extension) {
    m_fileId = fileId;
    m_extension = extension;
  }

    /**
     * Accepts a name only while dir exists. A null file id matches any name; otherwise the id may
     * appear anywhere in the name, not just at its start.
     */
    public boolean accept(File dir, String name)
  {
    return dir.exists()
            && name.endsWith(m_extension)
            && (m_fileId==null || name.indexOf(m_fileId)>-1);
  }
}
