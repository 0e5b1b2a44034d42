package ca.syberia.servlet.playback;

import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.store.NPStore;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.mortbay.servlet.MultiPartResponse;

/**
 * A volume output stream that starts a new part of a multipart response
 * for each file.
 *
 */
public class VolumeMultipartStream
extends VolumeFileOutputStream {

  private static final String OCTET_STREAM_CONTENT_TYPE =
      "application/octet-stream";
  private static final String HEADER_CONTENT_DISPOSITION =
      "content-disposition";
	private static final String ATTACHMENT__FILENAME_ =
			"attachment; filename=";


  private MultiPartResponse m_multipartResponse;
  private String m_filenamePrefix;

  /**
   * Constructor
   * @param response The response to write to.
   * @param filenamePrefix The filename minus the part number.
   * @param maxVolumeSize The volume size.
   * @throws IOException If the response output stream cannot be obtained.
   */
  public VolumeMultipartStream(HttpServletResponse response,
                               String filenamePrefix, int maxVolumeSize) throws IOException {
    // The parent volume stream writes into the raw response stream, and the multipart response
    // frames each volume as its own part.
    super(response.getOutputStream(), maxVolumeSize);
    m_multipartResponse = new MultiPartResponse(response);
    m_filenamePrefix = filenamePrefix;
  }

  /**
   * Start the next part.
   */
  public void nextFile() throws IOException {
    // Each part gets the octet-stream type and its own attachment filename header.
    m_multipartResponse.startPart(OCTET_STREAM_CONTENT_TYPE,
                                  new String[] {getContentDispositionHeader()});
  }

  /**
   * Returns the content disposition header.
   * @return the content disposition header
   */
  private String getContentDispositionHeader() {
    // Builds "content-disposition: attachment; filename=<name>" as one header line for the part.
    StringBuffer buffer = new StringBuffer(HEADER_CONTENT_DISPOSITION);
    buffer.append(": ");
    buffer.append(ATTACHMENT__FILENAME_);
    // The name comes from the prefix and the file count at the time of the call, so each part is
    // named by its position.
    buffer.append(NPStore.getFileName(m_filenamePrefix, getNumFiles()));
    return buffer.toString();
  }
}
