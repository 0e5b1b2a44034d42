/*
 * Abstract base for servlets that answer GET requests with a PNG image. Subclasses implement
 * doImage and can call sendImage with image bytes already held in a ByteArrayOutputStream. doGet
 * times doImage on a monotonic clock and logs any exception instead of propagating it, and POST is
 * rejected with 405. sendImage sets no-cache headers and the PNG content type when the response is
 * not yet committed. It then writes the bytes either in one piece or in fixed-size chunks,
 * flushing after each.
 */
package ca.syberia.apollo.core.ui.image;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.web.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to serve PNG images.
 */
public abstract class ImageServlet extends HttpServlet
{
   
	/**
	 * Pass this as chunkingSize to write the whole image in one call.
	 */
	protected static final int CHUNKING_OFF = -1;
	
	/**
	 * This returns false only when an exception escapes header setup or getOutputStream. An
	 * IOException during writing is caught in writeImageBytes, so a client that disconnects
	 * mid-image still yields true.
	 */
	protected boolean sendImage(ByteArrayOutputStream image, HttpServletResponse response, int chunkingSize)
   {
      try
      {
         // Headers cannot be changed once the response is committed, so they are skipped; the
         // bytes are still written.
         if (!response.isCommitted())
         {
            setHeaders(response);
            response.setContentType("image/png");
         }
         
         writeImageBytes(response.getOutputStream(), chunkingSize, image);
         return true;
      }
      catch (Exception e)
      {
         Log.warning(this, 5, "sendImage error: ", e); 
         return false;
      }
   }
   
   /**
    * This is a protected hook; subclasses can override it to change headers, and the default
    * disables caching.
    */
   protected void setHeaders(HttpServletResponse response)
   {
      HttpUtil.setNoCache(response);
   }

	private void writeImageBytes(OutputStream out, int chunkingSize, ByteArrayOutputStream pngOut)
	{
		try
		{
			// Any value other than CHUNKING_OFF is used as the chunk length, so it must be
			// positive.
			if (chunkingSize != CHUNKING_OFF)
			{
				byte[] png = pngOut.toByteArray();
				int bytesSent = 0;
				byte[] temp = new byte[chunkingSize];
				int chunkNumber = 0;
				// Example: 2500 bytes with chunk size 1000 give two full chunks from offsets 0 and
				// 1000. The remaining 500 bytes are fewer than 1000, so temp shrinks to 500 and
				// copies from offset 2000.
				while (bytesSent < png.length)
				{
					int left = png.length - bytesSent;
					if (left < chunkingSize)
						temp = new byte[left];
					// chunkNumber * chunkingSize equals bytesSent, because every chunk before the
					// last is full length.
					System.arraycopy(png, chunkNumber * chunkingSize, temp, 0, temp.length);
					out.write(temp);
					out.flush();
					bytesSent += temp.length;
					chunkNumber++;
				}
				png = null;
			}
			else
			{
				pngOut.writeTo(out);
			}
		}
		catch (IOException e)
		{
			// An IOException here is treated as the client closing the connection; it is logged
			// only at debug level and swallowed.
			if (Log.isDebug())
				Log.debug(this, 82, "Socket closed by other end.");
		}
	}   

   protected abstract void doImage(HttpServletRequest request, HttpServletResponse response);
   
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
   {
   	if (Log.isDebug())
   		Log.debug(this, 5, "Image request from: " + request.getRemoteHost() + " for " + request.getRequestURI() + "?" + request.getQueryString());
   	try
   	{
         // A monotonic mark keeps the elapsed time unaffected by wall-clock changes.
         long startTimeMark = MonotonicTime.mark();
   		doImage(request, response);
         long elapsedTimeMillis = MonotonicTime.elapsedMillis(startTimeMark);
         if (Log.isDebug())
            Log.debug(this, 5, "Image request handled in " + elapsedTimeMillis + "ms for " + request.getRequestURI());
   	}
   	catch (Exception ex)
   	{
   		// The exception is logged, not rethrown, so the response is left in whatever state doImage
   		// reached.
   		Log.warning(this, 5, "Image error " + request.getRequestURI(), ex);
   	}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	{
		Log.error(this, 0, "Cannot POST to ImageServlets");
		// The status is 405 with an explicitly empty body.
		resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		resp.setContentLength(0);
	}
   
}
