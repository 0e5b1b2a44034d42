package ca.syberia.servlet.image;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.info.SensorInformation;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.graphics.Color;
import ca.syberia.graphics.Image;
import ca.syberia.graphics.PngImage;
import ca.syberia.util.Log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GeneralImageServlet extends ImageServlet {
  private static final int FIXED = 100;

  protected void doImage(HttpServletRequest request, HttpServletResponse response) {
    String type = request.getParameter("type");

    if(type.equals("masspos")) {
      int channel = Integer.parseInt(request.getParameter("channel"));

      int width = Integer.parseInt(request.getParameter("width"));
      int height = Integer.parseInt(request.getParameter("height"));

      Image image = new PngImage(width, height);

      SensorInformation sensorInfo = SensorInformation.instance();
      StatusManager statusManager = StatusManager.instance(MissionControl.instance().getArmUri());

      doMassPosition(statusManager, sensorInfo, image, width, height, channel);
      sendImage(image.getAsStream(), response, CHUNKING_OFF);
    }
    else {
      Log.error(this, 0, "Unknown general image type:" + type);
    }
  }

  private void doMassPosition(StatusManager statusManager, SensorInformation sensorInfo, Image image, int width, int height, int channel) {
    image.setColor(Color.WHITE);
    image.fillRect(0, 0, width, height);

    // draw a black rectangle from to the full size
    image.setColor(Color.BLACK);
    image.drawRect(0, 2, width, height - 4);

    // draw a line down the middle
    image.drawLine(width / 2, 2, width / 2, height - 4);

    // the inside area is 80% of the width
    int insideWidth = (8 * width) / 10;
    int redWidth = (width - insideWidth) / 2;

    int xRedLeft = 1 + redWidth;
    int xRedRight = width - 2 - redWidth;
    final int yTop = 2;
    final int yBottom = height - 4;
    final int yTopBox = 3;
    final int heightBox = height - 6;

    // paint red now
    image.drawLine(xRedRight, yTop, xRedRight, yBottom);
    image.drawLine(xRedLeft, yTop, xRedLeft, yBottom);
    image.setColor(Color.RED);

    // left red
    image.fillRect(1, yTopBox, redWidth, heightBox);

    // right red
    image.fillRect(xRedRight + 1, yTopBox, redWidth, heightBox);

    if(channel<1 || channel>3) {
      return;
    }
	// skip the mark when the value is unset
    float pos = Float.parseFloat(statusManager.getSensorSoh(channel).getValueAsString());
	if(pos == Float.MIN_VALUE) {
      return;
    }
    int position = (int) (FIXED * pos);  // fixed

    // determine the sizes
    if(sensorInfo.getMassPositionHighThreshold() == null || sensorInfo.getMassPositionLowThreshold() == null) {
      // both thresholds are needed
      return;
    }
    int high = (int) (FIXED * sensorInfo.getMassPositionHighThreshold().floatValue());
    int low = (int) (FIXED * sensorInfo.getMassPositionLowThreshold().floatValue());

    // what percent is low to high ?
    int halfInsideWidth = (xRedRight - xRedLeft) / 2;
    int greenWidth = (halfInsideWidth * low) / high;  // same size

    // green left is center - green width
    int xMiddle = width / 2;
    int xGreenRight = xMiddle + greenWidth;
    int xGreenLeft = xMiddle - greenWidth;

    // calculate the yellow area
    int xYellowLeft = xRedLeft + 1;
    int xYellowRight = xGreenRight + 1;
    int yellowWidth = xGreenLeft - xRedLeft;

    image.setColor(new Color(255, 255, 0));
    image.fillRect(xYellowLeft, yTopBox, yellowWidth, heightBox);
    image.fillRect(xYellowRight, yTopBox, yellowWidth, heightBox);

    // left green
    image.setColor(Color.GREEN);
    image.fillRect(xGreenLeft + 1,  yTopBox, greenWidth, heightBox);

    // right green
    image.fillRect(xMiddle + 1, yTopBox, greenWidth, heightBox);

    image.setColor(Color.BLACK);

    // put the rest of the lines back in
    image.drawLine(xGreenRight, yTop, xGreenRight, yBottom);
    image.drawLine(xGreenLeft, yTop, xGreenLeft, yBottom);
    image.drawLine(xMiddle, yTop, xMiddle, yBottom);
    image.drawLine(xRedLeft, yTop, xRedLeft, yBottom);
    image.drawLine(xRedRight, yTop, xRedRight, yBottom);

    // draw the actual bar now
    image.setColor(Color.BLACK);
    int markWidth = 3;

    int offset = ((4 * width) / 10 * position) / high - (markWidth/2);
    // check to see if its is at the end and make it smaller
    if( (xMiddle + offset) > width) {
      offset = width - 1 - xMiddle - markWidth;
    }
    else if( (xMiddle + offset) < 0) {
      offset = -xMiddle;
    }

    image.fillRect(xMiddle + offset, 0, markWidth, height);
  }
}
