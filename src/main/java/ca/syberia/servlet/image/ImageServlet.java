package ca.syberia.servlet.image;

import ca.syberia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides a general Image servlet superclass to handle housekeeping requirements, such as logging
 * and setting standard HTTP properties.
 *
 */
public abstract class ImageServlet extends HttpServlet {

  // signals the no image chunking
  protected static final int CHUNKING_OFF = -1;

  /**
   * Sends the given PNG image bytes out on the given response to the browser.
   *
   * @param image a ByteArrayOutputStream containing the image to be sent out on the stream.
   * @param response the client that will retrieve the image.
   * @param chunkSize the size of network packets when being used to send out the image. A value of
   * CHUNKING_OFF signals that chunking should not be used and the image is sent out on the stream
   * without any fancy stuff.
   *
   * @return true if was able to send out the image correctly, else false.
   */
  protected boolean sendImage(ByteArrayOutputStream image, HttpServletResponse response, int chunkSize) {
    try {
      if (!response.isCommitted()) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setContentType("image/png");
      }

      response.setContentLength(image.size());

      // write the image, in chunks if requested
      OutputStream stream = response.getOutputStream();
      writeImageBytes(stream, chunkSize, image);

      return true;
    } catch (Exception exception) {
      if (Log.isWarning()) {
        Log.warning(this, 5, "sendImage error: ", exception);
      }
      return false;
    }
  }

  private void writeImageBytes(OutputStream stream, int chunkSize, ByteArrayOutputStream pngStream) {
    try {
      if (chunkSize != CHUNKING_OFF) {
        // convert it into bytes
        byte[] png = pngStream.toByteArray();

        // we need to chunk it in packets of chunkSize bytes
        int bytesSent = 0;
        byte[] temp = new byte[chunkSize];
        int i = 0;
        while (bytesSent < png.length) {
          int bytesLeft = png.length - bytesSent;

          // if the bytes left are less than a buffer send them...
          if (bytesLeft < chunkSize ) {
            temp = new byte[bytesLeft];
          }
          System.arraycopy(png, i * chunkSize, temp, 0, temp.length);
          stream.write(temp);
          stream.flush();
          bytesSent = bytesSent + temp.length;
          i++;
        }

        // dereference it so it can be GC'd
        png = null;
      }
      else {
        pngStream.writeTo(stream);
      }
    } catch (IOException exception) {
      if (Log.isDebug()) {
        Log.debug(this, 82, "Socket closed by other end.");
      }
      throw new RuntimeException(exception);
    }
  }

  /**
   * Subclasses must provide the implementation for generating the image that will be sent back to
   * the client. Typically this would involve creating a Png image, drawing something on it and
   * then calling on the sendImage() method to send it back from the server to the client.
   *
   * @param request provides any parameters relevant to the image being generated. The 'type'
   * parameter signals what kind of image is being generated.
   *
   * @param response the client that will retrieve the image.
   */
  protected abstract void doImage(HttpServletRequest request, HttpServletResponse response);

  /**
   * A standard method that is invoked by the servlet container when this servlet receives an HTTP
   * GET request. This method delegates the implementation to the subclass and manages the tallying
   * of the length of time used to generate the images.
   *
   * @param request provides any parameters relevant to the image being generated.
   * @param response the client that will retrieve the image.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) {
    if (Log.isDebug()) {
      Log.debug(this, 5, "Image request from: " + request.getRemoteHost() + " for "
          + request.getRequestURI() + "?" + request.getQueryString());
    }

    try {
      long startTime = System.currentTimeMillis();

      doImage(request, response);
      long elapsedTime = System.currentTimeMillis() - startTime;
      if (Log.isVerbose()) {
        Log.verbose(this, 5, "Image request handled in " + elapsedTime + "ms");
      }
    } catch (Exception exception) {
      if (Log.isWarning()) {
        Log.warning(this, 5, "Image error: ", exception);
      }
    }
  }

  /**
   * A standard method that is invoked by the servlet container when this servlet receives an HTTP
   * POST request. This method will simply <em>not</em> process what ever client is doing - they're
   * not meant to send data to image servlets.
   *
   * @param req the data that the client posted to the servlet container.
   * @param resp the client that will invoke this servlet.
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
    Log.error(this, 0, "Cannot POST to ImageServlets");
  }
}
