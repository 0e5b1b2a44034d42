package ca.syberia.servlet.waveform;

import ca.syberia.servlet.image.ImageServlet;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders one waveform image per request. Its settings come from the request parameters, and the
 * PNG bytes are passed to sendImage.
 */
public class WaveformImageServlet extends ImageServlet {

    /**
     * Constructs an image.
     * @param request HttpServletRequest.
     * @param response HttpServletResponse.
     */
    protected void doImage(
        final HttpServletRequest request, final HttpServletResponse response) {
        
        // construct image settings object based on request
        ImageSettings imageSettings = new ImageSettings(request);
        
        // get the image producer for these settings
        ImageProducer producer = ImageProducer.get(imageSettings);
        
        // get the image from the producer
        ByteArrayOutputStream pngStream 
            = producer.getImage();
        
        // send it
        sendImage(pngStream, response, -1);
    }
}
