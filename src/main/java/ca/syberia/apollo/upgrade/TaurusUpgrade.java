/*
 * Uploads, installs, reverts, commits and deletes release packages for a system with two
 * partitions (A and B), by running shell scripts and tracking an install state machine. The only
 * instance is created through instance(), and processRequestMsg hands each servlet POST to the
 * upload, install, delete, revert, commit or forced-upgrade handler according to which button
 * parameter is present. An install extracts a .tgz package into the upgrade directory and checks
 * the files listed in its package file. It then runs the install script on a DoInstall thread that
 * advances m_currentInstallState, while repeated finishInstall calls report the status file and
 * move the state on to the test-code script. ExecStream threads copy script output into log and
 * debug files in the working directory, and update re-reads the directories whenever the store
 * resource owner notifies its observers.
 */
package ca.syberia.apollo.upgrade;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.MissionControlTaurus;
import ca.syberia.apollo.configuration.ArmResourceOwner;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.configuration.TaurusStoreResourceOwner;
import ca.syberia.servlet.TaurusServletUtilities;
import ca.syberia.util.FileHelper;
import ca.syberia.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;

/**
 * Implements Observer only so that update can re-read the upgrade and working directories when the
 * store resources change.
 */
public class TaurusUpgrade implements Observer
{
    /**
     * These names are joined directly onto a directory string with no separator added, so
     * m_installDir, m_workingDir and m_extractDir are expected to end in a path separator.
     */
    private static final String COMMIT_SCRIPT="setdefault.sh";
    private static final String INSTALL_SCRIPT="taurus_install.sh";
    private static final String INSTALL_PKG="TaurusPkg.txt";
    private static final String LOG_FILE="upgradeLog.txt";
    private static final String DBG_FILE="upgradeDbg.txt";
    private static final String REVERT_SCRIPT="revertinstall.sh";
    private static final String STATUS_FILE=".installStatus";
    private static final String TEMP_DIR="/tmp";
    private static final String TESTCODE_SCRIPT="testcode.sh";
    private static final String TAURUS_DIR="/home/taurus/";
    private static final String ACTIVE_APOLLO="/home/taurus/.activeApollo";
    private static final String DEFAULT_APOLLO="/home/taurus/.defaultApollo";
    private static final String APOLLO_LICENSE="apollo.lic";
    private static final String TAURUS_A_DIR="/home/taurus_A/";
    private static final String TAURUS_B_DIR="/home/taurus_B/";
    private static final String TAURUS_VERSION=".taurus_version";
    private static final String TAURUS_WARN_FILE="VersionIncompatibilityWarning";
    /**
     * The two abort reasons are stored in m_abortReason and are also returned as messages by
     * processRequestMsg and finishInstall, so the page can tell which warning flow to show.
     */
    private static final String ABORT_REVERT="revert";
    private static final String ABORT_INSTALL="install";
    private static final String NO_ABORT="No";
    /**
     * Appended to the install script command when the request came from the Taurus browser.
     */
    private static final String NO_KILL_KONQUEROR_PARAM=" -nokillkonq";
    
    /**
     * Install states. A normal run goes INITIAL_STATE, INSTALL_STARTING, PROCESS_INSTALL_REQ, then
     * ERROR_IN_PROCESS_INSTALL, REDIRECT_INSTALL_REQ or DISPLAY_REBOOT_MSG, then
     * COMPLETE_INSTALL_REQ and back to INITIAL_STATE.
     */
    private static final int INITIAL_STATE=0;
    private static final int PROCESS_INSTALL_REQ=1;
    private static final int REDIRECT_INSTALL_REQ=2;
    private static final int DISPLAY_REBOOT_MSG=3;
    private static final int COMPLETE_INSTALL_REQ=4;
    private static final int ERROR_IN_PROCESS_INSTALL=5;
    private static final int INSTALL_STARTING=6;
    
    /**
     * Uploaded items up to 4096 bytes are kept in memory, and larger ones are buffered on disk
     * under TEMP_DIR.
     */
    private static final int MAX_MEMORY_SIZE=4096;
    /**
     * 1024*1024*100 = 104857600 bytes. A larger request is rejected by parseRequest, and the
     * upload handler reports "Upload Failed".
     */
    private static final long MAX_FILE_SIZE=1024*1024*100;
    /**
     * 1024*1024*60 = 62914560 bytes of free space are required in the upgrade directory.
     */
    private static final long MINIMUM_SPACE_TO_UPLOAD=1024*1024*60;  //60Mbytes
    
    /**
     * The last POST request. createFileOnDisk parses it, so it must be set before an upload is
     * handled.
     */
    private HttpServletRequest m_request=null;
    /**
     * Written both by request threads and by the DoInstall thread, and every status query reads
     * it.
     */
    int m_currentInstallState;
    Process m_installProc=null;
    private String m_installDir=null;
    /**
     * Holds the release directory name relative to m_installDir at first (for example
     * "release-abcdefg/"), then the full path once an install goes ahead. The install and test
     * scripts are run from that path.
     */
    String m_extractDir=null;
    String m_workingDir=null;
    /**
     * The last non-empty status text. doInstall returns it when the status file is empty.
     */
    private String m_previousMsg=null;
    private String m_activeVersion=null;
    private String m_defaultVersion=null;
    private String m_licensePath=null;
    /**
     * Either NO_ABORT or one of the two abort reasons. isRedirectRequired is true whenever it is
     * not NO_ABORT.
     */
    private String m_abortReason=null;
    private String m_abortMsg = null;
    /**
     * When true, the test-code or revert script is run with " -force". handleForcedUpgradeRequest
     * sets it for the length of one call.
     */
    private boolean m_forcedInstall=false;
    /**
     * Asks the page to keep refreshing even in INITIAL_STATE. It is set once the install thread
     * has started and cleared by clearRedirectRefresh.
     */
    private boolean m_refresh=false;
    private boolean m_isTaurusBrowser=false;
    private static TaurusUpgrade instance=null;
    
    /**
     * The observer is registered before the directories are read, so later changes reach update.
     * mkdir creates only the last path level, so the parent of each directory must already exist,
     * or a FileUploadException ends construction.
     */
    private TaurusUpgrade() throws FileUploadException
    {
        StoreResourceOwner.instance().addAllResourceObserver(this);
        setDirectories();
        
        File installDir = new File(m_installDir);
        File workingDir = new File(m_workingDir);
        
        if (!installDir.exists())
        {
            if (!installDir.mkdir())
            {
                Log.error(this, 34,"Upgrade: Cannot create upgrade directory");
                throw new FileUploadException("Upgrade: Cannot create upgrade directory");
            }
        }
        
        if (!workingDir.exists())
        {
            if (!workingDir.mkdir())
            {
                Log.error(this, 35,"Upgrade: Cannot create temp upgrade directory");
                throw new FileUploadException("Upgrade: Cannot create temp upgrade directory");
            }
        }
        
        m_currentInstallState = INITIAL_STATE;
        m_refresh = false;
        m_abortReason = NO_ABORT;
    }
    
    /**
     * Casts the store owner to TaurusStoreResourceOwner, so any other owner type makes this throw
     * ClassCastException.
     */
    private void setDirectories()
    {
        TaurusStoreResourceOwner taurusStore =
        (TaurusStoreResourceOwner)StoreResourceOwner.instance();
        m_installDir = taurusStore.getUpgradeDir();
        m_workingDir = taurusStore.getUpgradeTmpDir();
    }
    
    /**
     * Synchronized, so concurrent first calls build a single instance. If the constructor throws,
     * instance stays null and the next call tries again.
     */
    public static synchronized TaurusUpgrade instance() throws FileUploadException
    {
        if (instance == null)
        {
            instance = new TaurusUpgrade();
        }
        
        return instance;
    }
    
    /**
     * Polled by the page while an install runs. Each call reports progress for the current state
     * and may move the state one step on.
     */
    public String finishInstall()
    {
        String message="";
        
        // While the install script runs, or after it has failed, the status file text is returned.
        // An error state returns to INITIAL_STATE after one report, so the failure text is shown
        // once.
        if (m_currentInstallState==PROCESS_INSTALL_REQ||
           m_currentInstallState==ERROR_IN_PROCESS_INSTALL)
        {
           try
           {
              message=doInstall();
              if (m_currentInstallState==ERROR_IN_PROCESS_INSTALL) {
                m_currentInstallState = INITIAL_STATE;
              }
           }
           catch (Exception e)
           {
              Log.error(this, 1,"Upgrade: Install Failed - File Not Found",e);
              message="Install Failed - Status File Not Found";
           }
        }
        else if (m_currentInstallState==REDIRECT_INSTALL_REQ)
        {
            m_refresh=false;
            m_currentInstallState=INITIAL_STATE;
            message=ABORT_INSTALL;
        }
        else if (m_currentInstallState==DISPLAY_REBOOT_MSG)
        {
            m_currentInstallState = COMPLETE_INSTALL_REQ;
            message = "Please wait.  System is rebooting!!";
            
        }
        else if ( m_currentInstallState == COMPLETE_INSTALL_REQ)
        {
            try
            {
              message=doTestCode();
            }
            catch (Exception e)
            {
                Log.error(this, 2,"Upgrade: Install Failed - File Not Found",e);
                message="Install Failed - Cannot Read Status File";
            }
        }
        
        // In INITIAL_STATE and INSTALL_STARTING no branch matches, and an empty string is
        // returned.
        return message;
    }
    
    /**
     * Returns only the ".tgz" entries of the upgrade directory. For example, entries "a.tgz",
     * "b.txt" and "dir" give {"a.tgz"}, and a directory with entries but no .tgz gives an empty
     * array. A missing or empty directory gives null.
     */
    public String[] getFileList()
    {
        File fileUpload=new File(m_installDir);
        String[] fileList=null;
        int i=0,nFiles;

        if (fileUpload.exists())
        {
            fileList=fileUpload.list();
            nFiles = fileList.length;

            if (nFiles!=0)
            {
                ArrayList displayList = new ArrayList();

                for (  i=0;i<nFiles;i++)
                {
                    if ((fileList[i]).endsWith(".tgz"))
                    {
                        displayList.add(fileList[i]);
                    }
                }

                fileList=(String[])displayList.toArray(new String[displayList.size()]);

                return fileList;
            }
        }
 
        fileList=null;

        return fileList;
    }
    
    /**
     * m_abortMsg holds the text built from the warning file by the last redirectIfRequired call
     * that found the file.
     */
    public String getAbortMsg(String abortType)
    {
        String message=null;
        
        if ( (abortType.equals(ABORT_INSTALL))||(abortType.equals(ABORT_REVERT)) )
            message = m_abortMsg;
        else
            message="ERROR: Unknown reason for redirect";
        
        return message;
    }
    /**
     * The extra COMMIT notice is given only when the abort came from an install.
     */
    public String getAbortAfterMsg()
    {
        if (getAbortReason().equals(ABORT_INSTALL))
            return "Please wait.  System is rebooting!"+"<BR><BR>"+
                    "When system restarts, you must COMMIT the new version to complete the upgrade";
        else
            return "Please wait.  System is rebooting!";
    }
    public String getAbortReason()
    {
        return m_abortReason;
    }
    
    /**
     * Re-reads the partition marker and version files on every call, and throws when they are
     * missing or name an unknown partition.
     */
    public String getTaurusActiveVersion() throws Exception
    {
        initTVersionAndLicenseP();
        return m_activeVersion;
    }
    
    public String getTaurusDefaultVersion() throws Exception
    {
        initTVersionAndLicenseP();
        
        return m_defaultVersion;
    }
    
    /**
     * True in every state but INITIAL_STATE, including INSTALL_STARTING and the reboot-message
     * states.
     */
    public boolean isBeingInstalled()
    {
       return (m_currentInstallState!=INITIAL_STATE);
    }
    
    public boolean isRedirectRequired()
    {
        return (!(m_abortReason.equals(NO_ABORT) ) );
    }
    
    /**
     * True if either an install state is active or m_refresh is set.
     */
    public boolean isRefreshRequired()
    {
        if (m_currentInstallState ==INITIAL_STATE && !m_refresh)
            return false;
        else
            return true;
    }
    
    /**
     * Synchronized on the single instance, so only one request is handled at a time. Calls other
     * than POST return "". The first button parameter found in the order Commit, Delete, Install,
     * Revert, Proceed decides the action. A POST with none of them is treated as a file upload.
     */
    public synchronized String processRequestMsg(HttpServletRequest request) throws Exception
    {
        String message="";
        if ("POST".equals(request.getMethod()))
        {
            m_isTaurusBrowser = TaurusServletUtilities.isTaurusBrowser(request);
            m_request=request;
            // Clears any redirect or refresh flag left by an earlier request before the new action
            // sets its own.
            clearRedirectRefresh();
            if (m_request.getParameter("Commit")!=null)
            {
                message=handleCommitRequest();
            }
            else if (m_request.getParameter("Delete")!=null)
            {
                String fileInstalled=m_request.getParameter("fileSelection");
                if ((fileInstalled==null) || (fileInstalled.length()==0))
                {
                    throw new Exception("Invalid parameter for the Delete Request");
                }
                message=handleDeleteRequest(fileInstalled);
            }
            else if (m_request.getParameter("Install")!=null)
            {
                String fileInstalled=m_request.getParameter("fileSelection");
                if ((fileInstalled==null) || (fileInstalled.length()==0))
                {
                    throw new Exception("Invalid parameter for the Install Request");
                }
                message=handleInstallRequest(fileInstalled);
            }
            else if (m_request.getParameter("Revert")!=null)
            {
                // If the warning file has text, the revert is held back. The abort reason is
                // recorded and "revert" is returned, so the user must confirm through a Proceed
                // request.
                if (redirectIfRequired(ABORT_REVERT))
                    message=ABORT_REVERT;
                else
                    message=handleRevertRequest();
            }
            else if (m_request.getParameter("Proceed")!=null)
            {
                String reason=m_request.getParameter("redirectType");
                if ( (reason==null) || (reason.length()==0) )
                {
                    throw new Exception("Invalid parameter for the Proceed Request");
                }
                // redirectType must be "install" or "revert". Any other non-empty value gets an
                // error message from the handler.
                message=handleForcedUpgradeRequest(reason);
            }
            else
            {
                message=handleUploadRequest();
            }
        }        
        return message;
    }
    
     /**
      * Each non-empty line is followed by "<BR>", and blank lines are dropped. For example, lines
      * "A", "" and "B" give "A<BR>B<BR>", and a file of only blank lines gives "".
      */
     private String buildAbortMsg(File wFile)throws Exception
    {
        BufferedReader dRead=new BufferedReader(new FileReader(wFile));
        String msg=null;
        String brk="<BR>";
        StringBuffer msgBuf=new StringBuffer();
        
        while( (msg=dRead.readLine()) != null )
        {
            if (msg.length()!=0){
                msgBuf.append(msg);
                msgBuf.append(brk);
            }
        }
        dRead.close();
      
        return msgBuf.toString();
    }

    /**
     * Derives the extracted directory name from a package name: characters 7 to 21 plus "/". For
     * example, "taurus-release-abcdefgh.tgz" gives "release-abcdefg/". It returns "" unless the
     * name has the prefix, the suffix and at least 22 characters.
     */
    private String checkInstalledFile(String aFile)
    {
        String releaseDir="";

        if ((aFile.endsWith(".tgz"))&&(aFile.startsWith("taurus-release"))&&(aFile.length()>=22))
        {
          String candidateDir=new StringBuffer().append(aFile.substring(7,22)).append("/").toString();
          // Both the package path and the derived directory must resolve inside the upgrade
          // directory. A name that climbs out with ".." therefore yields "", and every caller
          // treats that as rejection.
          if (isInInstallDir(new File(new StringBuffer().append(m_installDir).append(aFile).toString()))&&
              isInInstallDir(new File(new StringBuffer().append(m_installDir).append(candidateDir).toString())))
            releaseDir=candidateDir;
        }
        return releaseDir;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator keeps a sibling such as "/up2" from matching base "/up". The base directory itself
     * is not counted as inside. An IOException counts as outside.
     */
    private boolean isInInstallDir(File file)
    {
        try
        {
            String base=new File(m_installDir).getCanonicalPath();
            String path=file.getCanonicalPath();
            String prefix=base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Each line of the package file names a file relative to m_extractDir, and opening that file
     * confirms it exists and can be read. The install thread starts only if every line passes.
     * Otherwise the message names the first failing line, or "null" when the package file itself
     * cannot be opened.
     */
    private String checkInstallPackage(DoInstall installing) throws Exception
    {
        String message = "Please wait...";
        String data = null;
        File taurusFile = new File(new StringBuffer().append(m_extractDir).append(
                                  INSTALL_PKG).toString());
        
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(taurusFile));
            
            // every file listed in the package file must exist before installing
            while ((data = reader.readLine()) != null)
            {
                new FileReader(new StringBuffer().append(m_extractDir).append(data).toString()).close();
            }

            // The state leaves INITIAL_STATE before the thread starts, so a second install, commit
            // or revert arriving meanwhile is refused.
            m_currentInstallState=INSTALL_STARTING;
            installing.start();
            m_refresh=true;
        }
        catch(Exception e)
        {
            Log.error(this, 3,"Upgrade: Install Failed - File Not Found",e);
            message=new StringBuffer().append("Install Fail - ").append(data).append(" Not Found").toString();
        }
        finally
        {
            if (reader!=null)
                reader.close();
        }
        
       return message;
    }
    /**
     * Package-private because the DoInstall thread also calls it after a failed install.
     */
    void clearRedirectRefresh()
    {
        m_abortReason=NO_ABORT;
        m_refresh = false;        
    }
    
    /**
     * Handles only the first file item in the request and returns straight after it. Form fields
     * are skipped. The result is true only when that item was written.
     */
    private boolean createFileOnDisk() throws FileUploadException, Exception
    {        
        
        // Check that we have a file upload request
        boolean isMultipart = FileUploadBase.isMultipartContent(m_request);
        
        if (isMultipart)
        {
                DiskFileUpload upload = new DiskFileUpload();
                List items = null;
                
                upload.setSizeThreshold(MAX_MEMORY_SIZE);
                upload.setSizeMax(MAX_FILE_SIZE);
                upload.setRepositoryPath(TEMP_DIR);
                items = upload.parseRequest(m_request);
                Iterator itr = items.iterator();
                
                while(itr.hasNext())
                {
                    FileItem item = (FileItem) itr.next();
                    
                    // Check if not form field so as to only handle the file inputs
                    if(!item.isFormField())
                    {
                        String fName = item.getName();
                        int idx = fName.indexOf("taurus-release");
                        File uploadF;

                        // Everything before "taurus-release" is dropped, so a client path such as
                        // "C:\dl\taurus-release-x.tgz" is saved as "taurus-release-x.tgz" in the
                        // upgrade directory. The name must still resolve inside that directory.
                        if ((idx!= -1)&&(fName.endsWith(".tgz")))
                        {
                            uploadF=new File(new StringBuffer().append(m_installDir).
                            append(fName.substring(idx)).toString());
                            if (!isInInstallDir(uploadF))
                                return false;
                        }
                        else if (fName.equals(APOLLO_LICENSE))
                        {
                            uploadF=getLicenseFile();
                        }
                        else
                        {
                            return false;
                         }

                        // An existing file of the same name is overwritten.
                        item.write(uploadF);
                        return true;
                    }
                }
        }
        else
        {
            throw new FileUploadException("Not a multipart file upload request");
        }

        return false;
    }
    
    /**
     * Deletes depth first and stops at the first failure. Children are listed only for paths
     * inside the upgrade directory, so for any other path only the path itself is deleted.
     */
    private boolean deleteTree(File file)
    {
        File[] children=isInInstallDir(file) ? file.listFiles() : null;

        if (children!=null)
        {
            for (int j=0;j<children.length;j++)
            {
                if (!deleteTree(children[j]))
                    return false;
            }
        }
        return file.delete();
    }

    /**
     * Removes the children in order until one fails. Only when all are gone (i equals the count)
     * is the directory itself removed, and an empty directory goes straight to that step.
     */
    private String deleteDir(File fileDeleted)
    {
        String message="";
        File[] fileList=fileDeleted.listFiles();
        int i=0,fileLength=fileList.length;
        
        while ( (i<fileLength) && (deleteTree(fileList[i])) ){i++;}

        if (i==fileLength)
        {
            if (fileDeleted.delete())
            {
                Log.report(this, 4 , 1 ,"Upgrade: Delete success");
                message="Delete Success";
            }
            else
            {
                Log.error(this, 5, "Upgrade: Delete request failed - cannot delete");
                message="Delete Failed: Cannot Remove the File";
            }
        }
        else
        {
            Log.error(this, 6,new StringBuffer().append("Upgrade: Delete failed - cannot delete ").
            append(fileDeleted).toString());
            message=new StringBuffer().append("Delete Failed: Cannot Remove ").append(fileDeleted).toString();
        }
        
        return message;
    }
    
    /**
     * Status lines are joined with "<BR>" between them and none after, so "A" then "B" give
     * "A<BR>B". A missing status file throws to finishInstall, which reports it.
     */
    private String doInstall() throws Exception
    {
        File status = new File(new StringBuffer().append(m_workingDir).append(STATUS_FILE).toString());
        BufferedReader sr = new BufferedReader(new FileReader(status));
        String temp = sr.readLine();
        StringBuffer buffer = new StringBuffer();
        boolean addBreaks = false;
        
        while (temp != null)
        {
            if (addBreaks)
            {
                buffer.append("<BR>");
            }
            
            buffer.append(temp);
            temp = sr.readLine();
            addBreaks = true;
        }
        sr.close();

        String message = buffer.toString();
        if (message == null || message.length() == 0)
        {
            message = m_previousMsg;
        }
        else
        {
            m_previousMsg = message;
        }
        return message;
    }
    
    /**
     * Runs the test-code script from the extracted release, with that directory as its argument,
     * and appends its output to the log and debug files.
     */
    private String doTestCode() throws Exception
    {
        FileOutputStream los = new FileOutputStream( new
                    StringBuffer().append(m_workingDir).append(LOG_FILE).toString(),true);
        FileOutputStream dos = new FileOutputStream(new
                    StringBuffer().append(m_workingDir).append(DBG_FILE).toString(), true);
        int pStat=0;
        String cmd=new StringBuffer().append(m_extractDir).append(TESTCODE_SCRIPT).
                    append(" ").append(m_extractDir).toString();
        String msg="";
        ExecStream dbg = null;
        ExecStream log = null;
        
        if (m_forcedInstall)
        {
            cmd=new StringBuffer().append(cmd).append(" -force").toString();
            m_refresh=false;
        }
        
        if (Log.isDebug())
        {
            Log.debug(this, 80, "Running test code script: " + cmd);
        }
        
        m_installProc=execCommand(cmd);
        log=new ExecStream(m_installProc.getInputStream(),los,"OUT> ");
        dbg=new ExecStream(m_installProc.getErrorStream(),dos,"RSP> ");
        dbg.start();
        log.start();

        // The state returns to INITIAL_STATE before the script is waited on, so status queries
        // report no install in progress while the script runs.
        m_currentInstallState=INITIAL_STATE;

        
        // waitFor blocks the request thread until the script exits. A non-zero exit status is
        // reported as a failure.
        if ((pStat=m_installProc.waitFor())!=0)
        {
          msg="Install Failed - Cannot Execute the TestCode Script";
          Log.error(this, 7,"Upgrade: cannot execute testcode script " +
                    m_extractDir + TESTCODE_SCRIPT +" pStatus: " + pStat);
        }
        else 
        {
          msg="Install Success -- System rebooting...<BR><BR>"+
              "When system restarts, you must COMMIT the new version to complete the " +
              "upgrade";
          Log.report(this, 8, 1 ,"Upgrade: Install Success");
        }
        
        return msg;
    }
    
    /**
     * The single-string form of exec splits the command on whitespace, so the script path and
     * directory arguments must not contain spaces.
     */
    Process execCommand(String command) throws IOException
    {
        return Runtime.getRuntime().exec(command);
    }

    /**
     * Each array element reaches the process as one argument, whatever characters it contains.
     */
    Process execCommand(String[] command) throws IOException
    {
        return Runtime.getRuntime().exec(command);
    }
    
    /**
     * initTVersionAndLicenseP either sets the path to apollo.lic in the A or B directory or
     * throws, so the fallback TAURUS_DIR is never returned.
     */
    private File getLicenseFile() throws Exception
    {
        initTVersionAndLicenseP();

        return (new File(m_licensePath));
    }

    /**
     * Refused while any install state other than INITIAL_STATE is active. Otherwise the commit
     * script runs from the working directory, with that directory as its argument.
     */
    private String handleCommitRequest()
    {
        String message="Commit Success - Active partition saved as Default";
        int procStatus=0;
        String cmd=new StringBuffer().append(m_workingDir).append(COMMIT_SCRIPT).append(" ").append(m_workingDir).toString();
        
        if (m_currentInstallState!=INITIAL_STATE)
        {
            Log.error(this, 9,"Upgrade: Commit Failed - Installation is in progress");
            message="Commit Failed - Installation is in progress";
        }
        else
        {
            try
            {
                FileOutputStream los = new FileOutputStream( new
                                       StringBuffer().append(m_workingDir).
                                       append(LOG_FILE).toString(),true);
                FileOutputStream dos = new FileOutputStream( new
                                       StringBuffer().append(m_workingDir).
                                       append(DBG_FILE).toString(),true);
                Process proc=execCommand(cmd);
                ExecStream dbg = new ExecStream(proc.getErrorStream(),dos,"RSP> ");
                ExecStream log = new ExecStream(proc.getInputStream(),los,"OUT> ");

                log.start();
                dbg.start();

                if ((procStatus=proc.waitFor())!=0)
                {
                    message="Commit Fail - cannot execute installation script";
                    Log.error(this, 10,new StringBuffer().append("Commit Fail - cannot execute ")
                              .append(cmd).append(" Status: ").append(procStatus).toString());
                }
                // Both copier threads are joined before the files are flushed and closed, so the
                // script's full output reaches the log files.
                log.join();
                dbg.join();
                los.flush();
                los.close();
                dos.flush();
                dos.close();
            }
            catch (Exception e)
            {
                Log.error(this, 11,new StringBuffer().append("Upgrade: Commit Failed - ").
                                  append(cmd).append(" Not Found").toString(),e);
                message="Commit Failed - File Not Found";
            }
        }
        
        return message;
    }
    
    /**
     * Deleting a package file also removes its extracted directory when checkInstalledFile can
     * derive one. Deleting "taurus-release-abcdefgh.tgz" also removes "release-abcdefg/", and the
     * result of that removal does not change the success message. A directory name is removed
     * through deleteDir.
     */
    private String handleDeleteRequest(String fileInstalled)
    {
        String message="";
        File fileDeleted=new File(new StringBuffer().append(m_installDir).
                         append(fileInstalled).toString());

        if (isInInstallDir(fileDeleted) && fileDeleted.exists())
        {
            if (fileDeleted.isFile())
            {
                if (fileDeleted.delete())
                {
                    String dirDeleted=checkInstalledFile(fileInstalled);
                    
                    if (dirDeleted.length()!=0 )
                    {
                       File dirDelFile=new File(new StringBuffer().append(m_installDir)
                                 .append(dirDeleted).toString());

                       if (dirDelFile.exists())
                        deleteDir(new File(new StringBuffer().append(m_installDir)
                                  .append(dirDeleted).toString()));
                    }
                    Log.report(this, 12,1 ,"Upgrade: Delete successes");
                    message="Delete Success";
                }
                else
                {
                    Log.error(this, 13,new StringBuffer().append("Upgrade: Delete failed - cannot delete ").
                                      append(fileDeleted.toString()).toString());
                    message=new StringBuffer().append("Delete Failed: Cannot Remove ").
                                       append(fileInstalled).toString();
                }
            }
            else
            {
                Log.report(this, 14,1 ,"Upgrade: Delete successes");
                message=deleteDir(fileDeleted);
            }
        }
        else
        {
            Log.error(this, 15,new StringBuffer().append("Upgrade: Delete failed - ").
                              append(fileDeleted.toString()).append(" not found").toString());
            message=new StringBuffer().append("Delete Failed: ").append(fileInstalled).
                    append(" is not found").toString();
        }
        
        return message;
    }
    
    /**
     * Runs the held-back action with m_forcedInstall set, so its script receives "-force". The
     * flag is cleared again afterwards.
     */
    private String handleForcedUpgradeRequest(String reason) throws Exception
    {     
        String message="";
        
        if (reason.equals(ABORT_INSTALL))
        {
            m_forcedInstall=true;
            message=doTestCode();
            m_forcedInstall=false;
        }
        else if (reason.equals(ABORT_REVERT))
        {
            m_forcedInstall=true;
            message=handleRevertRequest();
            m_forcedInstall=false;
        }
        else
        {
            Log.error(this, 16,"Upgrade: Unknown Reason to do forced upgrade: " + reason);
            message="Forced upgrade Fail - The request type is incorrect!!";
        }
        
        return message;
    }
    
    /**
     * An install is allowed only when the first lines of the active and default partition markers
     * are equal, and when no other install is in progress.
     */
    private String handleInstallRequest(String fileInstalled ) throws Exception
    {
        String message="";
        String[] extractCmd;
        DoInstall doInstall=null;
        BufferedReader aRead = new BufferedReader(new FileReader(ACTIVE_APOLLO));
        BufferedReader dRead = new BufferedReader(new FileReader(DEFAULT_APOLLO));
        String aPar = aRead.readLine();
        String dPar = dRead.readLine();
        aRead.close();
        dRead.close();
        
        if (!aPar.equals(dPar))
        {
            Log.error(this, 17,"Active partition is different from the default " + aPar
                      + "vs " + dPar);
            message="Install Fail - Active Taurus partition is different from the default";
            return message;
        }
        
        if (m_currentInstallState!=INITIAL_STATE)
        {
            Log.error(this, 18,"Another installation is in progress");
            message="Install Fail - Another installation is in progress";
            return message;
        }

        // Seeds the text that finishInstall shows until the status file has content.
        m_previousMsg="Installation is in progress.  Please wait...";
        m_extractDir=checkInstalledFile(fileInstalled);
	 
        if (!(m_extractDir.length()==0))
        {
            File xtractDir=new File(new StringBuffer().append(m_installDir)
                            .append(m_extractDir).toString());
            doInstall=new DoInstall();

            // An already extracted release directory is reused without running tar again.
            if (xtractDir.exists())
            {
             
	        m_extractDir=new StringBuffer().append(m_installDir).append(m_extractDir).toString();
                message=checkInstallPackage(doInstall);
	    }
            else
            {
                // pass the arguments separately so a file name cannot add tar options
                extractCmd=new String[] {"tar", "-zxf",
                           new StringBuffer().append(m_installDir).append(fileInstalled).toString(),
                           "-C", m_installDir};
                
                // From here on m_extractDir is the full path, for example m_installDir plus
                // "release-abcdefg/".
                m_extractDir=new StringBuffer().append(m_installDir).append(m_extractDir).toString();

                try
                {
                    Process proc=execCommand(extractCmd);
                    // The request thread waits for tar to finish before the package contents are
                    // checked.
                    int procStatus=proc.waitFor();
 
                    if (procStatus==0)
                        message=checkInstallPackage(doInstall);
                    else
                    {
                        message="Install Fail...";
                        Log.error(this, 19,"Upgrade: Cannot extract the package " + procStatus);
                    }
                }
                catch (Exception e)
                {
                    Log.error(this, 20,"Upgrade: Install request failed",e);
                    message="Install Failed: Cannot Untar the File";
                }
            }           
        }
        else
        {
            String err=new StringBuffer().append("Upgrade: Install Failed - wrong file").
                       append(fileInstalled).toString();
            Log.error(this, 21,err);
            message=err;
        }
        
        return message;
    }
    
    /**
     * Refused while any install state other than INITIAL_STATE is active. The revert script runs
     * from the working directory, and the state is reset to INITIAL_STATE whether the script
     * succeeds, fails or cannot be started.
     */
    private String handleRevertRequest()
    {
        String message = "Revert Success - System rebooting ...";
        String cmd=new StringBuffer().append(m_workingDir).append(REVERT_SCRIPT).
                   append(" ").append(m_workingDir).toString();
        int procStatus=0;
        
        if (m_currentInstallState!=INITIAL_STATE)
        {
            Log.error(this, 22,"Upgrade: Revert Failed - Installation is in progress");
            message="Revert Failed - Installation is in progress";
        }
        else
        {
            // The force flag is cleared here as well, so it applies to this single run.
            if (m_forcedInstall)
            {
                cmd=new StringBuffer().append(cmd).append(" -force").toString();
                m_forcedInstall=false;
            }
            
            try
            {
                FileOutputStream los = new FileOutputStream( new
                                       StringBuffer().append(m_workingDir).
                                       append(LOG_FILE).
                                       toString(),true);
                FileOutputStream dos = new FileOutputStream( new
                                       StringBuffer().append(m_workingDir).
                                       append(DBG_FILE).
                                       toString(),true);
                ExecStream dbg = null;
                ExecStream log = null;

                if (Log.isDebug())
                {
                    Log.debug(this, 80, "Running revert script: " + cmd);
                }
                
                Process proc=execCommand(cmd);
                dbg=new ExecStream(proc.getErrorStream(),dos,"RSP> ");
                log=new ExecStream(proc.getInputStream(),los,"OUT> ");
                log.start();
                dbg.start();
                
                if ((procStatus=proc.waitFor())!=0)
                {
                    message="Revert Fail - cannot execute the revert script";
                    Log.error(this, 23,new StringBuffer().append("Revert Fail - cannot execute ").
                              append(cmd).append(" Status: ").append(procStatus).toString());
                }
                
                m_currentInstallState=INITIAL_STATE;
                log.join();
                dbg.join();
                los.flush();
                los.close();
                dos.flush();
                dos.close();
            }
            catch (Exception e)
            {
                m_currentInstallState=INITIAL_STATE;
                Log.error(this, 24,new StringBuffer().append("Upgrade: Revert Failed - ").
                                  append(cmd).append(" Not Found ").
                                  append(System.getProperty("user.dir")).toString(),e);
                message="Revert Failed - File Not Found";
            }
        }
        
        return message;
    }
    
    /**
     * Turns the result of createFileOnDisk into a user message. Any exception, including an
     * oversized or non-multipart request, gives "Upload Failed".
     */
    private String handleUploadRequest()
    {
        String updMsg="";
            
        try
        {
            if (createFileOnDisk())
            {
                updMsg="Upload Successful";
                Log.report(this, 25,1 ,"Upgrade: Upload Success");
            }
            else
            {
                Log.error(this, 26,"Upgrade: Upload Failed - not a Taurus load nor a license file");
                updMsg="Upload Failed - Wrong file type (must be a Taurus release or a license file)";
            }
        }
        catch(Exception e)
        {
            Log.error(this, 27,"Upgrade: Upload Failed",e);
            updMsg="Upload Failed";
        }
               
        return updMsg;
    }
    
    /**
     * Both partition marker files must exist, or FileNotFoundException is thrown. The first line
     * of each, trimmed, must be "taurus_A" or "taurus_B", or an Exception is thrown. The license
     * path follows the default partition. The versions come from the first line of each
     * partition's version file and stay "UNKNOWN_VERSION" when that file is absent.
     */
    private void initTVersionAndLicenseP() throws Exception
    {
        File dFile = new File(DEFAULT_APOLLO);
        File aFile = new File(ACTIVE_APOLLO);
        File dVer=null;
        File aVer=null;
        
        m_defaultVersion="UNKNOWN_VERSION";
        m_activeVersion="UNKNOWN_VERSION";
        m_licensePath=TAURUS_DIR;
        
        if (dFile.exists()&& aFile.exists())
        {
            BufferedReader dRead = new BufferedReader(new FileReader(dFile));
            String dPar = dRead.readLine().trim();
            dRead.close();
            BufferedReader aRead = new BufferedReader(new FileReader(aFile));
            String aPar = aRead.readLine().trim();
            aRead.close();
            
            if (dPar.equals("taurus_B"))
            {
                dVer = new File(new StringBuffer().append(TAURUS_B_DIR).append(TAURUS_VERSION).toString());
                m_licensePath=new StringBuffer().append(TAURUS_B_DIR).append(APOLLO_LICENSE).toString();
            }
            else if (dPar.equals("taurus_A"))
            {
                dVer = new File(new StringBuffer().append(TAURUS_A_DIR).append(TAURUS_VERSION).toString());
                m_licensePath=new StringBuffer().append(TAURUS_A_DIR).append(APOLLO_LICENSE).toString();
            }
            else
            {
                Log.error(this, 28, "Default partition file is corrupted: " + dPar);
                throw new Exception("The default partition file is corrupted");
            }
            
            if (aPar.equals("taurus_B"))
                aVer = new File(new StringBuffer().append(TAURUS_B_DIR).append(TAURUS_VERSION).toString());
            else if (aPar.equals("taurus_A"))
                aVer = new File(new StringBuffer().append(TAURUS_A_DIR).append(TAURUS_VERSION).toString());
            else
            {
                Log.error(this, 29, "Active partition file is corrupted: " + aPar);
                throw new Exception("The active partition file is corrupted");
            }
            
            if (dVer.exists())
            {
                BufferedReader dVRead=new BufferedReader(new FileReader(dVer));
                m_defaultVersion=dVRead.readLine();
                dVRead.close();
            }
            else
                Log.warning(this, 31, "Missing Taurus version in default partition " +
                            dVer.toString());

            if ( aVer.exists() )
            {
                BufferedReader aVRead=new BufferedReader(new FileReader(aVer));
                m_activeVersion=aVRead.readLine();
                aVRead.close();
            }
            else
            {
                m_activeVersion = "UNKNOWN_VERSION";
                Log.warning(this, 32, "Missing Taurus version in active partition " +
                            aVer.toString());
            }
            
        }
        else
        {
            Log.error(this, 30,"Missing partitions: " + dFile.toString() + " or " +
                      aFile.toString());
            throw new FileNotFoundException("Missing either the default or active Apollo partition");
        }
    }
     
    /**
     * The warning file in the working directory is checked. When it has at least one non-blank
     * line, m_abortMsg holds its text, the abort reason is recorded, and true is returned. A file
     * of only blank lines still replaces m_abortMsg with "" but returns false.
     */
    boolean redirectIfRequired(String checkAbortType) throws Exception
    {
        File abortF = new File(new StringBuffer().append(m_workingDir).append(TAURUS_WARN_FILE).toString());
        
        // in case the warnings file has been already created
        if (abortF.exists())
        {
            m_abortMsg = buildAbortMsg(abortF);
            
            if ( !(m_abortMsg).equals(""))
            {
                m_abortReason = checkAbortType; // ABORT_REVERT or ABORT_INSTALL
                return true;
            }
        }
        
        return false;
    }
    
    public boolean isCommunicationsMode()
    {
        return (ArmResourceOwner.instance().getRunningMode()).equals("Communications");
    }
    
    boolean isTaurusBrowser()
    {
        return m_isTaurusBrowser;
    }
    
    /**
     * The IDE check comes first. The compact flash check runs only when the media is not IDE.
     */
    public boolean isMediaInstalled()
    {
        if ( ((TaurusStoreResourceOwner)StoreResourceOwner.instance()).isMediaIDE() )
            return ((MissionControlTaurus) MissionControl.instance()).isIDEInstalled();
        if ( ((TaurusStoreResourceOwner)StoreResourceOwner.instance()).isMediaCompactFlash() )
            return ((MissionControlTaurus) MissionControl.instance()).isCompactFlashInstalled();
        return false;
    }

    /**
     * mkdirs also creates any missing parent directories. Any exception counts as not enough
     * space. For example, 50 MiB free is below 62914560 bytes and gives false.
     */
    public boolean isSpaceForUpgrade()
    {
        try
        {
            // if no upgrade directory then create one so that the disk space can be checked
            new File(m_installDir).mkdirs();
            //calc check space for upgrade
            long freeSpace = FileHelper.getFreeSpace(m_installDir);
            return ( freeSpace >= MINIMUM_SPACE_TO_UPLOAD );
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    public String getMedia()
    {
        if ( ((TaurusStoreResourceOwner)StoreResourceOwner.instance()).isMediaIDE() )
            return "IDE";
        if ( ((TaurusStoreResourceOwner)StoreResourceOwner.instance()).isMediaCompactFlash() )
            return "Compact Flash";
        return "Unknown Media";
    }
    
    /**
     * Called by the store resource owner. Only the directory paths are refreshed; the install
     * state and the open files are left unchanged.
     */
    public void update(Observable observable, Object arg)
    {
        setDirectories();
    }
    
    /**
     * Copies a process stream line by line into a file with a prefix ("OUT> " for standard output,
     * "RSP> " for error output). A process whose output is not read in this way can block when its
     * pipe buffer fills.
     */
    private class ExecStream extends Thread
    {
        private InputStream is;
        private OutputStream os;
        private String streamType;
        
        public ExecStream(InputStream inp, OutputStream redirect,String type)
        {
            is=inp;
            os=redirect;
            streamType=type;
        }
        
        public void run()
        {
            try
            {
                PrintWriter pw=new PrintWriter(os);
                BufferedReader br=new BufferedReader(new InputStreamReader(is));
                String ln=null;

                while ((ln=br.readLine())!=null)
                    pw.println(new StringBuffer().append(streamType).append(ln).toString());
                // Closing the writer flushes and closes the underlying file stream too, so the
                // copied lines are complete only after the thread ends, which is why callers join
                // it.
                pw.close();
            }
            catch (IOException ioe)
            {
                Log.error(this, 38,"Upgrade: Upload Failed",ioe);
            }
        }
    }
    
    /**
     * Runs the install script in the background and sets the final install state from its exit
     * status and the warning file.
     */
    private class DoInstall extends Thread
    {
        public void run()
        {
            int procStatus=0;
            FileOutputStream los = null;
            FileOutputStream dos = null;

            try
            {
                // The log and debug files are opened without append here, so each install starts
                // them empty, while the other scripts add to them.
                los = new FileOutputStream( new
                StringBuffer().append(m_workingDir).append(LOG_FILE).
                toString());
                dos = new FileOutputStream( new
                StringBuffer().append(m_workingDir).append(DBG_FILE).
                toString());
                String cmd=new StringBuffer().append(m_extractDir).
                append(INSTALL_SCRIPT).append(" ").append(m_extractDir).
                toString();

                if (isTaurusBrowser())
                    cmd=new StringBuffer().append(cmd).append(NO_KILL_KONQUEROR_PARAM).toString();
                
                ExecStream dbg = null;
                ExecStream log = null;
                
                m_installProc=execCommand(cmd);
                log =new ExecStream(m_installProc.getInputStream(),los,"OUT> ");
                dbg = new ExecStream(m_installProc.getErrorStream(),dos,"RSP> ");
                log.setPriority(Thread.MAX_PRIORITY);
                dbg.start();
                log.start();
                // The state stays INSTALL_STARTING for about a second after launch. During that
                // time finishInstall returns "" instead of reading the status file.
                Thread.sleep(1000);
                m_currentInstallState=PROCESS_INSTALL_REQ;

                // A non-zero exit status leads to the error state and a one-time status report. A
                // zero status leads to REDIRECT_INSTALL_REQ when the warning file has text, or
                // DISPLAY_REBOOT_MSG otherwise.
                if ((procStatus=m_installProc.waitFor())!=0)
                {
                    m_currentInstallState=ERROR_IN_PROCESS_INSTALL;
                    clearRedirectRefresh();
                    Log.error(this, 36,new StringBuffer().append("Cannot execute ").
                                       append(cmd).append(" Status: ").
                                       append(procStatus).toString());
                }
                else
                {
                  if (redirectIfRequired(ABORT_INSTALL))
                  {
                     m_currentInstallState=REDIRECT_INSTALL_REQ;
                  }
                  else
                  {
                     m_currentInstallState=DISPLAY_REBOOT_MSG;
                  }
                }
                log.join();
                dbg.join();
                los.flush();
                los.close();
                dos.flush();
                dos.close();
                m_installProc=null;
            }
            catch (Exception e)
            {
                m_currentInstallState=INITIAL_STATE;
                clearRedirectRefresh();
                Log.error(this, 37,"Upgrade: Install Failed - File Not Found",e);
                try
                {
                    if (los!=null)
                        los.close();
                    if (dos!=null)
                        dos.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }
}
