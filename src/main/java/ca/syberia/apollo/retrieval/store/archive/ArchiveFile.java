package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.retrieval.store.archive.soh.ArchiveSohFormat;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.DateFormatterImpl;
import ca.syberia.util.DateOverflowException;
import ca.syberia.util.Log;
import ca.syberia.util.collections.ArrayBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;

/**
 * ArchiveFile contains the name of a file that will contain the data of
 * an archive. Archive files are stored in a data directory for the unit.
 * <BR><BR>
 * The file name consists of three parts: a prefix, a time string and an
 * extension (which includes an indication of the format of the file). 
 *
 */

public class ArchiveFile
{
	/**
	 * Appended after the full extension, as in "name.miniseed.part", so a temp file does not match
	 * the ".miniseed" check in the filename filter.
	 */
	static final String EXTENSION_PART = ".part";
	
    static final String SUBDIRECTORY_SOH = "soh";
    
	static final DateFormatter TIME_FORMAT = DateFormats.getFileName();
	/**
	 * The length of this pattern, 6, is what getDirectories uses to recognise month directories.
	 */
	static final DateFormatter DIRECTORY_FORMAT = DateFormatterImpl.get("yyyyMM"); // used to create the subdirectories e.g. 201205

    private static final ArchiveFilenameFilter ARCHIVE_FILENAME_FILTER = new ArchiveFilenameFilter();

	private final File m_file;
	private final TimeRange m_range;
	
	/**
	 * Check if the archive has data
	 * @param directory directory that contains the archive files
	 * @return true if there are no sub-directories and file in the specified directory,
	 * false otherwise
	 */
	public static boolean isEmpty(File directory)
	{
		// A missing path, or a path that is not a directory, counts as empty.
		if (!directory.isDirectory())
		{			
			return true;
		}

		// Files directly inside each month directory and inside its soh subdirectory are counted here.
		for (File monthDirectory : getDirectories(directory))
		{
			File[] files = getFiles(monthDirectory);
			// listFiles returns null when the directory cannot be read, and that is treated as
			// having no files.
			if (files != null && files.length > 0)
				return false;
			File[] sohFiles = getFiles(new File(monthDirectory, SUBDIRECTORY_SOH));
			if (sohFiles != null && sohFiles.length > 0)
				return false;
		}

		return true;
	}

	/**
	 * Get the files contained in subdirectories that are in the specified directory
     *
	 * @param directory the archive directory
	 * @return returns an array of archive files
	 */
	
	public static File[] getAllArchiveFiles(File directory)
	{
		if (!directory.isDirectory())
			return new File[0];

        ArrayBuilder<File> result = new ArrayBuilder<File>(File.class, 32);

        for (File monthDirectory : getDirectories(directory))
            addFilesForMonth (result, monthDirectory);

        return result.toArray();
	}

    /**
     * Gets the archive files for the specified month directory, including those in its soh
     * sub-directory, and adds them to the result parameter
     *
     * @param result The array builder to store the results
     * @param monthDirectory the sub-directory to look for the set files
     */
	private static void addFilesForMonth (ArrayBuilder<File> result, File monthDirectory)
        {
            // add the archive files in the month directory
            result.addAll (getFiles (monthDirectory));

            // add the archive files in the soh sub-directory
            File sohDir = new File(monthDirectory, SUBDIRECTORY_SOH);
            // The soh directory is optional. Months without one add only their own files.
            if ( sohDir.exists() && sohDir.isDirectory() )
                result.addAll (getFiles (sohDir));
        }

	/**
	 * Return all the SOH archive files in the specified directory
	 * @param directory location of the archive
	 * @param sohFormat format of the SOH
	 * @return a {@code File} array with the SOH files
	 */
	
	public static File[] getSohArchiveFiles(File directory, final ArchiveSohFormat sohFormat)
	{
		// Only files directly in the given directory are matched, and only by extension. listFiles
		// returns null if the directory cannot be listed.
		return directory.listFiles(new FilenameFilter()
		{			
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(sohFormat.getFileNameBuilder().getExtension());				
			}			
		});		
	}
	
	// get the subdirectories whose names are as long as the directory pattern e.g. 201205
	static File[] getDirectories(File directory)
	{
		return directory.listFiles(new FileFilter()
		{			
			@Override
			public boolean accept(File pathname)
			{
				// Only the name length is checked, so any six-character directory name is
				// accepted, not only digits.
				return pathname.isDirectory() && pathname.getName().length() == DIRECTORY_FORMAT.getPattern().length();
			}
		});				
	}

	// get the files in the subdirectory
	private static File[] getFiles(File directory)
	{		
		return directory.listFiles(ARCHIVE_FILENAME_FILTER);	
	}
	
	/**
	 * Create an archive file
	 * @param directory directory that contains the archive files and sub-directories
	 * @param range time range of the archive file
	 * @param settings retrieval settings that contain the network, station and location names
	 * @param format archive format
	 * @return a {@code ArchiveFile}
	 * @throws IOException thrown if problems occur creating the file name prefix in the 
	 * {@code ArchiveFormat#getFileNameBuilder}
	 */
	static ArchiveFile createArchiveFile(File directory, TimeRange range, RetrievalSettings settings, ArchiveFormat format) throws IOException
	{
		return new ArchiveFile(directory, range, settings, format);
	}

	/**
	 * Create an archive file
	 * @param directory directory that contains the archive files and sub-directories
	 * @param range time range of the archive file
	 * @param settings retrieval settings that contain the network, station and location names
	 * @param format archive format
	 * @throws IOException thrown if problems occur creating the file name prefix in the 
	 * {@code ArchiveFormat#getFileNameBuilder}
	 */
	private ArchiveFile(File directory, TimeRange range, RetrievalSettings settings,  ArchiveFormat format) throws IOException
	{
		m_file = getFilePath(directory, range, settings, format);
		m_range = range;
	}

	/**
	 * Expects "prefix_time.ext", where the time string holds exactly one '_'. The last extension
	 * is dropped and the text after the second-to-last '_' is parsed, so
	 * "NN.STA_aaaa_bbbb.miniseed" yields "aaaa_bbbb". A name with no '.' makes substring throw.
	 */
	public static long parseStartTimeNanosFromName(File f)
            throws DateOverflowException, ParseException {

        final String fileName = f.getName();
        String nameMinusExtension = fileName.substring(0, fileName.lastIndexOf('.'));

        int startOfDate = nameMinusExtension.substring(0, nameMinusExtension.lastIndexOf('_'))
                .lastIndexOf('_') + 1;

        String timeString = nameMinusExtension.substring(startOfDate);

        return TIME_FORMAT.parseToNanos(timeString);
    }

	/**
	 * Get the file path and name
	 * @param directory directory that contains the archive files and sub-directories
	 * @param range time range of the archive file
	 * @param settings retrieval settings that contain the network, station and location names
	 * @param format archive format
	 * @return file object to the archive file with the complete path and name 
	 * @throws IOException thrown if problems occur creating the file name prefix in the 
	 * {@code ArchiveFormat#getFileNameBuilder}
	 */
	public static File getFilePath(File directory, TimeRange range, RetrievalSettings settings, ArchiveFormat format) throws IOException
	{
		ArchiveFileNameBuilder fileNameBuilder = format.getFileNameBuilder();
		
		// build the file name 
		StringBuilder filename = new StringBuilder(fileNameBuilder.getFilePrefix(settings));
		String extension = fileNameBuilder.getExtension();
		// get the subdirectory name 
		String subdirectory = DIRECTORY_FORMAT.format(range.getStartMillis());
		
		File parent = new File(directory, subdirectory);
		// Anything that is not MiniSEED goes into the soh subdirectory of the month.
		if ( !settings.isFormatMiniSeed() )
            parent =  new File(parent, SUBDIRECTORY_SOH);

		// create the subdirectory
		if (!parent.exists())
		{
			if (!parent.mkdirs())
				throw new IOException("Could not create archive directory "+parent);

            Log.debug (ArchiveFile.class, 136, "Created archive directory " + parent);
		}
	
		// put it all together and return the file 
		return new File(parent, filename.toString() + '_' + TIME_FORMAT.format(range.getStartMillis()) + extension);
	}
	
	/**
	 * Return the archive file
	 * @return the archive file
	 */
	public File getFile()
	{
		return m_file;
	}

	/**
	 * Return the temp file, which is the archive file with the .part extension
	 * @return the temp file
	 */
	public File getTempFile()
	{
		// A new File is built from the absolute path on every call, so the temp file always sits
		// next to the archive file.
		return new File(getFile().getAbsolutePath() + ArchiveFile.EXTENSION_PART);
	}

	/**
	 * Return the range of the archive file
	 * @return the range of the archive file
	 */
	public TimeRange getRange()
	{
		return m_range;
	}
	
	// allows us to filter on extensions
	static final class ArchiveFilenameFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name)
		{
			// Accepts MiniSEED files plus files with any SOH format's extension.
			if (name.endsWith(".miniseed"))
				return true;

            // look for soh files
            for (ArchiveSohFormat format : ArchiveSohFormat.values())
                if ( name.endsWith( format.getFileNameBuilder().getExtension() ) )
                    return true;
            
            return false;
		}
	}
}
