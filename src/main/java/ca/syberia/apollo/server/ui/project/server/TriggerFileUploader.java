/*
 * Accepts an HTTP POST carrying a multipart file upload and reads it line by line. The lines are
 * stored as an array on the project tied to the caller's session id. Errors are written as plain
 * text into the response body and the method returns early. A successful upload writes no body.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.server.project.ProjectTypeTriggers;
import ca.syberia.web.MultipartForm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

public class TriggerFileUploader extends HttpServlet {

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse    response)
        throws IOException
        {
            // Set before any write, so every message below goes out as plain text.
            response.setContentType("text/plain");
    
            InputStream dataStream = null;
            if (MultipartForm.isMultipartForm(request)) {
                try {
                    MultipartForm multipart = new MultipartForm(request);
    
    
                    dataStream = multipart.getFileContentAsStream();
                    // available() counts only bytes readable without blocking, and that count is
                    // taken here as the upload's size; zero or less is rejected.
                    if (dataStream.available() <= 0) {
                        response.getWriter().write("Upload zero content length?");
                        dataStream.close();
                        return; //error.
                    }
    
                } catch (FileUploadException ex) {
                    response.getWriter().write("Error uploading Triggers file: " + ex);
                    return;
                }
            }
    
            // A request that is not multipart never assigns dataStream, so it is caught here.
            if (dataStream == null) {
                response.getWriter().write("Error uploading Triggers file: request is not a multipart form");
                return;
            }

            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(dataStream));
    
            List list = new ArrayList();
    
            boolean done = false;
    
            while (!done) {
                try {
                    String line = reader.readLine();
    
                    if (line != null) {
                        list.add(line);
                    } else
                    {
                        done = true;
                    }
                } catch (IOException ex) {
                    done = true;
                    // When some lines were already read, the error is dropped and the partial list
                    // is still stored after the loop.
                    if (list.size() > 0) {
                        // keep the lines read so far
                        break;
                    }
                    response.getWriter().write("Unable to read file contents" + ex);
                    reader.close();
                    return;
    
                }
            }
    
            reader.close();

            // The session id selects the project, which must be a ProjectTypeTriggers or the cast
            // throws.
            ProjectTypeTriggers project = (ProjectTypeTriggers) ProjectGeneralServiceImpl.getProject(request.getSession().getId());
    
            // The array is sized to the list, so a file whose stream yields no lines stores a
            // zero-length array.
            project.setTriggerData((String [])list.toArray(new String[list.size()]));
    }
}
