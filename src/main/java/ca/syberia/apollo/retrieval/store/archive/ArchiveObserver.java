package ca.syberia.apollo.retrieval.store.archive;

/**
 * Observers can get status updates from the archiving 
 * process in their implementation of the {@code archiveStatusUpdate} method.
 *
 */
public interface ArchiveObserver
{
	/**
	 * Updates telling the client the overall status of Archiving
	 * @param status status of the archiving
	 * @param additionalInformation extra information about the operation e.g. error message or info
	 */
	void archiveStatusUpdate(ArchiveStatus status, String additionalInformation);
}
