/*
 * Tells a file deletion process which files must be kept. The current file of each registered
 * FileLog and of the standard error stream is removed from the candidate list, and whatever
 * remains may be deleted.
 */
package ca.syberia.apollo.core.log;

import ca.syberia.util.collections.CopyOnAddList;
import ca.syberia.util.files.FileDeletionProtector;
import ca.syberia.util.logging.FileLog;
import ca.syberia.util.logging.RolloverFilePrintStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CurrentStandardErrorFileProtector
	implements FileDeletionProtector
{
    private final Collection<FileLog> m_logs = new CopyOnAddList();
	private RolloverFilePrintStream  m_standardError;
	private File                    m_directory;
	
	public File getDirectory()
	{
		return m_directory;
	}
	
	public void setDirectory(File directory)
	{
		m_directory = directory;
	}
	
	public void setStandardError(RolloverFilePrintStream standardError)
	{
		m_standardError = standardError;
	}
	
	public RolloverFilePrintStream getStandardError()
	{
		return m_standardError;
	}
	
	public void addLog(FileLog log)
	{
		m_logs.add(log);
	}
	
	public boolean removeLog(FileLog log)
	{
		return m_logs.remove(log);
	}
	
	public List<File> getDeletableFiles(List<File> files)
	{
		// Works on a copy, so the caller's list is left unchanged; a null standard error stream is
		// skipped below.
		List<File> nonCurrentFiles = new ArrayList<File>(files);
		
        for (FileLog log: m_logs)	
		    nonCurrentFiles.remove(log.getCurrentFile());
		
        if (m_standardError != null)
    		nonCurrentFiles.remove(m_standardError.getCurrentFile());
        
		return nonCurrentFiles;
 	}
}
