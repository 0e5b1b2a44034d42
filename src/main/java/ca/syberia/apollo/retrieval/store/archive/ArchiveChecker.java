package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.util.Log;
import ca.syberia.util.files.FileHelper;

import java.io.FileNotFoundException;

/**
 * Checks the status and running of the media used by the archive.
 */
public class ArchiveChecker
{
	private final ArchiveObserver m_observer;

	/**
	 * @param observer report the status of the archive
	 */
	public ArchiveChecker(ArchiveObserver observer)
	{
		m_observer = observer;
	}
	
	/**
	 * Checks the archive media status and sends a message to the subscribers
	 * @param exception exception to check
	 */
	public void checkArchiveMedia(Exception exception)
	{
		// A null exception means there was no error, so nothing is reported.
		if(exception == null)
			return;
		
		// The order matters: a missing directory is checked first, then free space below 1024 as
		// reported by FileHelper, then a read-only file system. Only the first match is reported.
		if (!ResourceOwnerArchive.getArchiveDirectory().exists())		
			m_observer.archiveStatusUpdate(ArchiveStatus.MEDIA_NOT_PRESENT, exception.getMessage());
								
		else if (FileHelper.getFreeSpace(ResourceOwnerArchive.getArchiveDirectory().getAbsolutePath()) < 1024)						
			m_observer.archiveStatusUpdate(ArchiveStatus.MEDIA_FULL, "Archive media full");
		
		else if (exception instanceof FileNotFoundException  && exception.getMessage().contains("Read-only file system"))
		{			
			// Read-only media is reported as not present, and the error is logged as well.
			m_observer.archiveStatusUpdate(ArchiveStatus.MEDIA_NOT_PRESENT, exception.getMessage());
			Log.error(this, 32, "Problem writing to media", exception);
		}
		
		else
		{
			m_observer.archiveStatusUpdate(ArchiveStatus.ERROR, exception.getMessage());
			Log.error(this, 4, "Problem creating archive", exception);			
		}
	}	
}
