package ca.syberia.apollo.retrieval.store.archive;

/**
 * This interface provides information about the archive format e.g. file 
 * name generator and extension
 *
 */

public interface ArchiveFormat
{
	/**
	 * Returns the ArchiveFileNameBuilder used for a particular {@code ArchiveFormat}
	 * @return the ArchiveFileNameBuilder
	 */
	ArchiveFileNameBuilder getFileNameBuilder();	
}
