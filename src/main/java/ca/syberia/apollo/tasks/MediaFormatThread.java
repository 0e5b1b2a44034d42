package ca.syberia.apollo.tasks;

import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/*************************************************************************
 * Called from Taurus to launch a media format.
 */
class MediaFormatThread extends Thread {

    /**
     * The full command is "format_media ide" or "format_media cf". It is run through /bin/sh -c,
     * so the shell resolves the script name.
     */
    private   static final String FORMAT_MEDIA_SCRIPT    = "format_media";
    private   static final String PARAM_FORMAT_COMPACT_FLASH = "cf";
    private   static final String PARAM_FORMAT_IDE = "ide";

    private   ProgressMonitor m_progressMonitor = null;
    private   String          m_whichMedia;
    private   String          m_message = null;
    private   String          m_log = null;
  
/*************************************************************************
 * Default Constructior
 */
  protected MediaFormatThread(String whichMedia){
    super("MediaFormat");

    m_whichMedia      = whichMedia;

    m_progressMonitor = new ProgressMonitor(
			"Format Media");

    m_message         = null;
    m_log             = null;
  }
    
/*************************************************************************
 * Runs the format_media command and tracks its progress
 */
  public void run(){

    StringBuffer sb = new StringBuffer();
    Process  process = null;
    
    try{

      // Progress stays below 100 until the finally block. Taurus treats any value under 100 as a
      // format still running.
      m_progressMonitor.setPercentDone(1);
      
      // Only the exact strings "IDE" and "Compact Flash" are accepted. Anything else ends as an
      // IOException on the monitor.
      if ( m_whichMedia.equals("IDE")) {
	process = execCommand(getCommand(PARAM_FORMAT_IDE));
      } else if (m_whichMedia.equals("Compact Flash")){
	process = execCommand(getCommand(PARAM_FORMAT_COMPACT_FLASH));
      } else {
	throw new IOException("Unknown media: " + m_whichMedia);
      }
      
      // Setup so we can read from system output of process (used to determine
      // progress)
      BufferedReader in = new BufferedReader(new InputStreamReader( process.getInputStream()) );
      
      // Polls every 3 s and adds 1% per poll, capped at 99. This is a time estimate, not reported
      // progress: 99 is reached after about 98 polls, roughly 5 minutes.
      while (true) {
	// Wait 3 seconds and then read any avail system output to determine 
	//  the pertinent items in the progress bar
	this.sleep(3000);
	readProcessOutput(sb,in);     
	if (m_progressMonitor.getPercentDone() < 99)
	  m_progressMonitor.setPercentDone(m_progressMonitor.getPercentDone()+1);
	
	// Check to see if the format is done. If so, set status then break
	try {
	  // exitValue throws IllegalThreadStateException while the process still runs. That is the
	  // completion test.
	  process.exitValue();
	  // Format finished. Break us out of while loop
	  m_log = sb.toString();
	  break;
	} catch(IllegalThreadStateException exc) {}
	// Still running. Wait 
      }
      // Picks up any output written after the last poll.
      readProcessOutput(sb,in);     

      // On failure, the collected "error:" lines go to the monitor. The IOException below then
      // reaches the monitor through the catch.
      if (process.exitValue() != 0) {
	m_progressMonitor.addResult("message", m_message);
	
	String msg = m_message;
	if (Log.isDebug()) {
	  // Newlines become " & " so the log fits on one debug line.
	  String logToDebug = m_log.replaceAll("\n", " & ");
	  msg = logToDebug;
	  if (m_message!=null)
	    msg = m_message + " & " + logToDebug;
	  Log.debug(this,22,"Media format failed: " + msg);
	}
	
	throw new IOException("format_media returned " + process.exitValue());
      } else {
	if (Log.isDebug())
	  Log.debug(this,23,"Media format complete.");
      }
     
    //catches! Make sure m_progressMonitor knows about the error.
    } catch (Exception e) {
      if (Log.isWarning())
        Log.warning(this,12,"Problem Exec'ing format ",e);
      // Every failure, unknown media included, ends up on the monitor. Callers must check it once
      // progress reaches 100.
      m_progressMonitor.setException(e);
    } finally{
      // Always reaches 100 so Taurus will accept a new format request.
      m_progressMonitor.setPercentDone(100);
      try {
        if (process != null) {
          process.getInputStream().close();
          process.getOutputStream().close();
          process.getErrorStream().close();
        }
      } catch (IOException e) {}
    }
 
  }


/*************************************************************************
 * Exec's the passed in UNIX command 
 */
  private Process execCommand(String cmd) throws IOException{
 
    // Build 3 part command array
    String[] fullCmd = new String[3];
    
    fullCmd[0] = "/bin/sh";
    fullCmd[1] = "-c";
    fullCmd[2] = cmd;

    if (Log.isVerbose())
      Log.verbose(this,1,"Exec command: " + fullCmd[0] + " " + fullCmd[1] + " " + fullCmd[2]);

    Process p = Runtime.getRuntime().exec(fullCmd);

    return p;
  }


/*************************************************************************
 * Create the format_media command
 */
  private String getCommand(String type){

    StringBuffer sb = new StringBuffer();

    // Build command
    sb.append(FORMAT_MEDIA_SCRIPT); 
    sb.append(" ");
    sb.append(type); 
    
    // Return command
    return sb.toString();
  }

/*************************************************************************
 * Read any available data from the supplied reader and append it to the
 * StringBuffer (line by line)
 * 
 * @param sb StringBuffer to add read lines to. 
 * @param in BufferedReader to read from
 */
  private void readProcessOutput(StringBuffer sb, BufferedReader in) 
      throws IOException {
    
      String s;
      s = in.ready() ? in.readLine() : null;
      
    // Lines are read only while input is ready, so the loop ends once no buffered output remains.
    while (s != null){
      sb.append(s + "\n");
     
      // Check to see if any errors were reported back
      if (s.toLowerCase().indexOf("error:") == 0){
        // Matches "error:" in any case at the start of the line and drops those 6 characters. For
        // example, "Error: bad block" gives " bad block", with the leading space kept. Multiple
        // errors are joined by newlines.
        String error = s.substring(6);
        if (m_message == null)
          m_message = error;
        else
          m_message += "\n" + error;
        
        Log.warning(this,13, "Error while formatting " + 
            m_whichMedia + ": " + error);    
      }
      
      s = in.ready() ? in.readLine() : null;
    }                     
  }


/*************************************************************************
 * Returns the Progress Moniror for the thread.
 */ 
  public ProgressMonitor getProgressMonitor(){
    return m_progressMonitor;
  }
 
/*************************************************************************
 * Returns any message resulting from a format if there is one. A null 
 * message means there wasn't one.
 */
  public String getMessage(){
    return m_message;
  }
  
/*************************************************************************
 * Returns stdout from command
 */ 
  public String getLog(){
    return m_log;
  }
}// MediaFormatThread
