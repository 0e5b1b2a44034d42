package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;

/**
 * Builds a prefix for the archive file, based on the {@code RetrievalSettings}
 * @see RetrievalSettings
 *
 */

public interface ArchiveFileNameBuilder
{
	/**
	 * Return a prefix given the retrieval settings. The prefix doesn't have the file extension
	 * nor a dot
	 * @param settings the retrieval settings
	 */
	 String getFilePrefix(RetrievalSettings settings);

	 /**
	 * Gets the files extension e.g. .miniseed
	 * @return extension
	 */
    String getExtension();
}
