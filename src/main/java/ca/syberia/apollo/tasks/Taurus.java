package ca.syberia.apollo.tasks;

import ca.syberia.util.ProgressMonitor;

/*************************************************************************
 **
 ** Taurus is a management class that is used to access system-level commands 
 ** on behalf of the user interface. It determines whether or not the command 
 ** being executed is one that has been run large scale or not. 
 **
 ** Currently, Taurus is able to execute:
 **    - A Media (CF or IDE) Format
 **
 ** The order of events follows:
 **    - the user interface sends a request to kick off a large scale command
 **      via Taurus (such as a media format).
 **    - Taurus kicks off a client thread to manage the process.
 **    - Once this thread is initiated, Taurus passes a ProgressMonitor resource
 **      back to the user interface that is responsible for communicating how 
 **      far along the command is in the overall process
 **    - User interface follows this command. Once the job is complete, 
 **      the client thread writes to the ProgressMonitor who is then informed 
 **      that the command is complete.
 **    - When the user interfact looks the top level ProgressMonitor,
 **      it must inspect whether or not the job completed successfully
 **
 ************************************************************************/
public class Taurus {

/*************************************************************************
 *  Declares any resident class members.
 */

  private static ProgressMonitor m_formatMediaMonitor;

/*************************************************************************
 * Called be user interface to kick off a media format against the
 * supplied media.
 * 
 * @param whichMedia Media to format (IDE or CF)
 */
  public static synchronized ProgressMonitor startMediaFormat(String whichMedia){
    
      // If there is already a thread monitoring the progress of an active
      // media format, then don't kick off another one
      if (m_formatMediaMonitor != null &&
          m_formatMediaMonitor.getPercentDone() < 100){
        // While a format is unfinished, its monitor is returned and no new thread starts. This
        // holds even if a different media is requested.
        return m_formatMediaMonitor;
      }
    
      // Kick off task that manages the actual media format and then feeds 
      // results into the associated ProgressMonitor
      MediaFormatThread mft     = new MediaFormatThread(whichMedia);
      
      // Start thread
      mft.start();
      
      // Get ProgressMonitor and set in in module (saved for future polling)
      m_formatMediaMonitor = mft.getProgressMonitor();
    
      // Only the latest format's monitor is kept. The method is synchronized, so two concurrent
      // callers cannot both pass the check and start two formats.
      return m_formatMediaMonitor;
  }

}// Taurus
