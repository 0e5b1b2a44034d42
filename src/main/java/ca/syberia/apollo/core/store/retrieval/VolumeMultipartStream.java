/*
 * Sends volume file output straight to an HTTP servlet response by giving the response's output
 * stream and the file size to the volume stream it extends.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.io.VolumeFileOutputStream;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class VolumeMultipartStream extends VolumeFileOutputStream {

    public VolumeMultipartStream(HttpServletResponse response,
                                 String filenamePrefix,
                                 int fileSize) throws IOException {
        super(response.getOutputStream(), fileSize);
    }
    
    public void nextFile() {
    }

}
