/*
 * Manages where a project writes its output: a base directory, plus one stored string that joins a
 * subdirectory spec and a file-name spec. The UI edits those two halves separately, so they are
 * split at the last slash when read and joined with a single slash when written. Creating a base
 * directory checks the path, makes it with mkdirs and then records it on the project through
 * setDirectory. The split and join helpers are protected so the overall-configuration subclass can
 * apply them to the application-wide spec.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.server.project.AbstractProjectBase;
import ca.syberia.apollo.server.project.OutputFormat;
import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.ui.project.client.OutputLocationService;
import ca.syberia.apollo.server.ui.project.client.OverallConfigUiAdapter;

import com.google.gwt.user.client.rpc.SerializableException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OutputLocationServiceImpl

    extends ProjectGeneralServiceImpl

    implements OutputLocationService

{

    /**
     * This separator is used both to split and to join specs; a backslash is not treated as a
     * separator.
     */
    private static final String SLASH = "/";


    public String getDirectory()
    {
        return getProject().getBaseDirectory();
    }


    public boolean setDirectory(String directory)
    {
        // An invalid path returns false. A valid path returns true even when no project is
        // selected, and in that case nothing is stored.
        if(validateDirectory(directory))
        {
            ProjectSpec project = getProject();
            if(project != null)
            {
                project.setBaseDirectory(directory);
            }
            return true;
        }
        else
        {
            return false;
        }
    }


    public boolean validateDirectory(String directory)
    {
        File f = new File(directory);
        // Only an existing directory passes; a missing path or a regular file fails.
        if(! (f.exists() && f.isDirectory()) )
        {
            return false;
        }
        return true;
    }


    public boolean createBaseDirectory(String directory)
        throws SerializableException
    {
        // A directory that already exists is reported as false rather than as an error.
        if(validateDirectory(directory))
        {
            return false;
        }
        List<String> messages = new ArrayList<String>();
        AbstractProjectBase.validateBaseDirectory(directory, messages);
        if(messages.size() > 0)
        {
            String msgs = messages.toString();
            // Removes the brackets that List.toString adds, so two messages reach the client as
            // "first, second".
            msgs = msgs.substring(1, msgs.length()-1);
            throw new SerializableException(msgs);
        }

        try
        {
            File newDir = new File(directory);
            if(!newDir.mkdirs())
            {
                throw new SerializableException("Failed to create directory "
                        + newDir.getAbsolutePath());
            }
        }
        catch(Exception e)
        {
            // This also catches the exception thrown just above when mkdirs fails, and rethrows it
            // with the same message.
            throw new SerializableException(e.getMessage());
        }
        setDirectory(directory);
        return true;
    }


    public String getSubDirectorySpec()
    {
        return getSubDirectorySpec(getProject().getSubDirectorySpec());
    }


    
    protected String getSubDirectorySpec(String fullSpec)
    {
        // Keeps everything up to and including the last slash, so "a/b/file" gives "a/b/". With no
        // slash, lastIndexOf gives -1 and the result is empty.
        return fullSpec.substring(0, fullSpec.lastIndexOf(SLASH) + 1);
    }


    public boolean setSubDirectorySpec(String subdirectory, String filespec)
    {
        getProject().setSubDirectorySpec(generateFullSubDirectorySpec(subdirectory, filespec));
        return true;
    }


    protected String generateFullSubDirectorySpec(String subdirectory, String filespec)
    {
        String fullSpec;
        // Prevents a doubled slash: both "out/" and "out" joined with "f" give "out/f".
        if(subdirectory.endsWith(SLASH))
        {
            fullSpec = subdirectory + filespec;
        }
        else
        {
            fullSpec = subdirectory + SLASH + filespec;
        }
        return fullSpec;
    }


    public String getFileNameSpec()
    {
        return getFileNameSpec(getProject().getSubDirectorySpec());
    }


    protected String getFileNameSpec(String fullSpec)
    {
        // Returns the text after the last slash, so "a/b/file" gives "file". With no slash, the
        // whole spec is returned.
        return fullSpec.substring(fullSpec.lastIndexOf(SLASH) + 1);
    }


    public String getSampleOutputPath(OverallConfigUiAdapter config)
    {
        // The halves come from the submitted config, not the stored project, so the preview
        // reflects unsaved edits. The base directory is prefixed without adding a separator here,
        // and any failure in the evaluation returns null.
        String filespec = config.getSubdirSpec() + config.getFileNameSpec();
        String result = null;
        try
        {
            result = config.getBaseDirectory() + OutputFormat.getSampleOutputPath(getProject(), filespec);
        }
        catch(Exception e)
        {
            // No sample path for a spec that can't be evaluated.
        }
        return result;
    }

}
