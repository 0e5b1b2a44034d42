package ca.syberia.apollo.server.project;

import ca.syberia.util.Log;

import java.io.File;

/**
 * An output file together with its temporary file location.
 */
public class OutputFile
{
   /**
    * The temp file lives in a "temp" subdirectory of the output directory, with "temp_" put in
    * front of the extension.
    */
   static final String TEMP_DIRECTORY = "temp";
   static final String TEMP_EXTENSION_PREFIX = "temp_";
   static final char FILE_EXTENSION_DELIMITER = '.';
   
   private final File m_outputFile;
   
   /**
    * Create output file from a completed path to a file with extension
    * @param outputFile the final output file with an extension
    * @throws IllegalArgumentException if the file name has no extension
    */
   public OutputFile(File outputFile)
   {
      // This only requires a '.' somewhere in the name. A name ending in '.' passes, with an empty
      // extension.
      if ( outputFile.getName().indexOf(FILE_EXTENSION_DELIMITER) == -1 )
      {
         throw new IllegalArgumentException("The output file name " + 
            outputFile.getName() + " must have a file extension");
      }
      m_outputFile = outputFile;
   }
   
   /**
    * Create an OutputFile from a temporary file that has the extension of the format
    * prefixed with 'temp_'. The output file is placed one directory above the
    * temp directory in the path. This strips out the temp directory and the 'temp_' 
    * prefix.
    * @param tempFile the temp file as created by #getTempFile()
    *    in an earlier OutputFile
    * @return completed OutputFile
    */
   public static OutputFile createOutputFileFromTempFile(File tempFile)
   {
      // Going two levels up skips the temp directory. A path with fewer than two parents throws
      // NullPointerException.
      File returnFilePath = tempFile.getParentFile().getParentFile();
      String extension = getFileExtension(tempFile.getName());
      // Every "temp_" in the extension is removed, e.g. "temp_mseed" becomes "mseed".
      extension = extension.replace(TEMP_EXTENSION_PREFIX, "");
      // For example, out/temp/abc.temp_mseed becomes out/abc.mseed.
      String returnFileNameWithoutTempDir = 
         replaceFileExtension(tempFile.getName(), extension);
      File completedOutputPath = 
         new File(returnFilePath, returnFileNameWithoutTempDir);
      completedOutputPath.getParentFile().mkdirs();
      return new OutputFile(completedOutputPath);
   }
   

   /**
    * Get the directory of the output file
    * @return directory of the completed output file
    */
   public File getDirectory()
   {
      return m_outputFile.getParentFile();
   }

   /**
    * Get the final file
    * @return completed output file
    */
   public File getFile()
   {
      return m_outputFile.getAbsoluteFile();
   }
   
   /**
    * The directory for temporary files
    * @return the path to the temporary directory
    */
   public File getTempDirectory()
   {
      return new File(m_outputFile.getParentFile(), TEMP_DIRECTORY);
   }

   /**
    * The temporary file has the 'temp' directory before the file name and
    * its extension prefixed with 'temp_'. Its parent directories are created.
    * @return a File which should be used for initially writing any data file 
    * generators to.
    */
   public File getTempFile()
   {
      // For example, /out/abc.mseed gives /out/temp/abc.temp_mseed.
      String fileExtension = 
         getFileExtension(m_outputFile.getName());
      String outputFileWithTempDir = getTempDirectory().getAbsolutePath() +
         File.separator + getFile().getName();
      String outputFileWithTempExtension = replaceFileExtension(
         outputFileWithTempDir, TEMP_EXTENSION_PREFIX + fileExtension);
      File tempFile = new File(outputFileWithTempExtension);
      // The directories are created on every call, even if the file is never written.
      tempFile.getParentFile().mkdirs();
      return tempFile;
   }
   
   /**
    * Extract the file extension of an output file name
    * @param outputFileName the output file name, including the file extension
    * @return the file extension without the file extension delimiter, or the
    * whole name if it has no extension
    */
   private static String getFileExtension(String outputFileName)
   {
      // Scanning from the end makes the last '.' win, so "a.b.mseed" gives "mseed".
      for ( int i=outputFileName.length()-1 ; i>=0 ; i-- )
      {
         if ( outputFileName.charAt(i) == FILE_EXTENSION_DELIMITER )
         {
            return outputFileName.substring(i+1, outputFileName.length());
         }
      }
      Log.warning(OutputFile.class.getName(), 1, 
         "Unable to extract file extension from output file " +
         outputFileName);
      return outputFileName;
   }
   
   /**
    *  Replace the file extension
    * @param outputFileName the output file name, including the file extension
    * @param newExtension the new extension to replace the old
    * @return the output file name including the new file extension
    */
   private static String replaceFileExtension(String outputFileName, 
      String newExtension)
   {
      String oldFileExtension = getFileExtension(outputFileName);
      String oldSuffix = FILE_EXTENSION_DELIMITER + oldFileExtension;
      if ( !outputFileName.endsWith(oldSuffix) )
      {
         return outputFileName;
      }
      return outputFileName.substring(0, outputFileName.length() - oldSuffix.length()) +
         FILE_EXTENSION_DELIMITER + newExtension;
   }
   
}
