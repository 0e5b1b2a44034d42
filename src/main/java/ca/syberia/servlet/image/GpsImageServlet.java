package ca.syberia.servlet.image;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.status.GpsSatellite;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.graphics.Color;
import ca.syberia.graphics.Font;
import ca.syberia.graphics.Image;
import ca.syberia.graphics.PngImage;
import ca.syberia.graphics.Rectangle;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides images for the GPS Status Monitor such as satellite signal levels, satellite locations
 * and the battery level.
 *
 */
public class GpsImageServlet extends ImageServlet {
  public static final Color COLOR_LOCATION_BG = new Color(255, 215, 8);
  public static final Color COLOR_DARK_BLUE = new Color(16, 69, 140);

  private static final int MIN_ELEVATION = 0;         // 0 degrees above horizon
  private static final int MAX_ELEVATION = 90000000;  // 90 degrees above horizon, directly overhead

  private static final int MIN_AZIMUTH = 0;           // north
  private static final int MAX_AZIMUTH = 360000000;   // full circle from north - 360 degrees

  private static final int NUM_LINES = 5;
  private static final int MAX_LEVEL = 15;

  private static Color TAURUS_GREEN = new Color(102, 153, 102);
  private static Color HIGHLIGHT_LIGHT = Color.WHITE;
  private static Color HIGHLIGHT_DARK = Color.BLACK;
  private Font m_directionFont;
  private Font m_satelliteFont;

  private static final int BATTERY_MAX_POWER = 15000;
  private static final int BATTERY_SPACER = 1;
  private static final int BATTERY_BORDER = 1;
  private static final int BATTERY_NUM_SEGMENTS = 10;

  public void init() throws ServletException {
    super.init();

    m_directionFont = Font.getFont("Helvetica", 800, 14, false);
    m_satelliteFont = Font.getFont("Helvetica", 600, 12, false);
  }

  protected void doImage(HttpServletRequest request, HttpServletResponse response) {
    String type = request.getParameter("type");

    if(type.equals("signal") || type.equals("location") || type.equals("battery")) {
      StatusManager statusManager = StatusManager.instance(MissionControl.instance().getArmUri());

      int width = Integer.parseInt(request.getParameter("width"));
      int height = Integer.parseInt(request.getParameter("height"));

      Image image = new PngImage(width, height);

      if(type.equals("signal")) {
        doSignalImage(image, width, height, statusManager);
      }
      else if(type.equals("location")) {
        doLocationImage(image, width, height, statusManager);
      }
      else if (type.equals("battery")) {
        doBatteryImage(image, width, height, statusManager);
      }
      sendImage(image.getAsStream(), response, CHUNKING_OFF);
    }
    else {
      Log.error(this, 0, "Unknown gpsImage:" + type);
    }
  }

  private void doLocationImage(Image image, int width, int height, StatusManager statusManager) {
    // calculate the geometry

    // I want the circle almost fullscreen
    int graphSize = (9 * width / 10) / 2;
    int xCenter = width / 2;
    int yCenter = height / 2;

    // paint the background
    image.setColor(Color.WHITE);
    image.fillRect(0, 0, width, height);

    // paint the location background
    image.setColor(COLOR_LOCATION_BG);
    image.fillCircle(xCenter, yCenter, graphSize);

    image.setColor(COLOR_DARK_BLUE);

    // paint the outer rim
    image.drawCircle(xCenter, yCenter, graphSize);

    // paint a circle at 45 deg above horizon
    image.drawCircle(xCenter, yCenter, graphSize / 2);

    // paint a small circle in the center
    image.drawCircle(xCenter, yCenter, 4);

    Rectangle rectangle = new Rectangle();

    // paint N, W, S, E letters
    int xOffset;
    int yOffset;

    image.setFont(m_directionFont);
    Rectangle rectLetter = image.stringRect("N");
    xOffset = rectLetter.getWidth() / 2;
    yOffset = rectLetter.getHeight() / 2;
    image.drawString("N", xCenter - xOffset, yCenter - graphSize + yOffset);
    image.drawString("S", xCenter - xOffset, yCenter + graphSize + yOffset);
    image.drawString("W", xCenter - xOffset - graphSize, yCenter + yOffset);
    image.drawString("E", xCenter - xOffset + graphSize, yCenter + yOffset);

    // go through the satellite loop and paint a circle
    Iterator sats = statusManager.getGpsSatellites().iterator();

    // set up the font
    image.setFont(m_satelliteFont);
    int radiusText;

    Rectangle rectText = image.stringRect("99");
    radiusText = Math.max(rectText.getWidth(), rectText.getHeight()) / 2 + 2;



    while(sats.hasNext()) {
      // get one
      GpsSatellite satellite = (GpsSatellite) sats.next();

      // chart it out
      int elevation = Math.max(MIN_ELEVATION, satellite.getElevation());
      elevation = Math.min(MAX_ELEVATION, elevation);

      // azimuth
      int azimuth = Math.max(MIN_AZIMUTH, satellite.getAzimuth());
      azimuth = Math.min(MAX_AZIMUTH, azimuth);

      // chart the elevation as a distance from the center
      int radius = (MAX_ELEVATION - elevation) / 1000 * graphSize / (MAX_ELEVATION / 1000);

      // convert azimuth into radians
      double azimuthRadians = (double) (azimuth / 1000) * 2 * Math.PI / (MAX_AZIMUTH / 1000);

      // caculate the xy position from the center of the circle
      int x = xCenter + (int) (radius * Math.sin(azimuthRadians));
      int y = yCenter - (int) (radius * Math.cos(azimuthRadians));

      // set the color; acquired or not
      if( PredefinedTokens.NMX_SOH_GPS_ACQ_ACQUIRED.equals(satellite.getAcquisitionFlag())) {
        image.setColor(Color.GREEN);
      }
      else {
        image.setColor(Color.RED);
      }

      image.fillCircle(x, y, radiusText);
      image.setColor(Color.BLACK);
      image.drawCircle(x, y, radiusText);

      // output the satellite number
      rectangle.set(x - radiusText + 1, y - radiusText + 1, radiusText * 2 - 1, radiusText * 2 - 1);
      image.setColor(Color.BLACK);
      image.drawString(Integer.toString(satellite.getPrn()), rectangle);
    }
  }

  private void doSignalImage(Image image, int width, int height, StatusManager statusManager) {
    image.setFont(m_satelliteFont);

    // set the background to white
    image.setColor(Color.WHITE);
    image.fillRect(0, 0, width, height);

    // draw the border, leaving room below for the satellite numbers
    image.setColor(Color.BLACK);
    int graphHeight = height - m_satelliteFont.getHeight();
    image.drawRect(0, 0, width, graphHeight);

    // draw NUM_LINES lines across the screen
    int gap = graphHeight / NUM_LINES;

    for(int i = 1; i <= NUM_LINES; i++) {
      image.drawLine(0, i * gap, width, i * gap);
    }

    // draw the rectangles
    List gpsSatellites = getGpsSatellites(statusManager);  // sorted by prn
    int numSatellites = gpsSatellites.size();
    int barWidth = width / (numSatellites + 2);
    int xSpacing = (2 * barWidth) / (numSatellites + 1);

    // draw the rectangles now
    Iterator iter = gpsSatellites.iterator();
    int i = 0;

    while(iter.hasNext()) {
      // get the satellite and draw it
      GpsSatellite satellite = (GpsSatellite) iter.next();

      if(satellite.getSignalLevel() != Integer.MIN_VALUE) {
        int level = satellite.getSignalLevel();
        int barHeight = level * graphHeight / MAX_LEVEL;

        // figure out a rectangle and draw it
        int x = xSpacing * (i + 1) + barWidth * i;
        Token flag = satellite.getAcquisitionFlag();

        if(flag != null && flag.equals(PredefinedTokens.NMX_SOH_GPS_ACQ_ACQUIRED)) {
          image.setColor(Color.GREEN);
        }
        else {
          image.setColor(Color.RED);
        }

        image.fillRect(x, graphHeight - barHeight, barWidth, barHeight);
        image.setColor(Color.BLACK);
        image.drawRect(x, graphHeight - barHeight, barWidth, barHeight);

        // paint the bottom guys
        Rectangle rectangle = new Rectangle(x, graphHeight, barWidth, height - graphHeight);
        image.drawString(String.valueOf(satellite.getPrn()), rectangle);
      }

      i++;
    }
  }

  private List getGpsSatellites(StatusManager statusManager) {
    List sats = statusManager.getGpsSatellites();

    if(sats == null) {
      return null;
    }

    Collections.sort(sats, new PrnComparator());
    return sats;
  }

  private class PrnComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      int prn1 = ((GpsSatellite) o1).getPrn();
      int prn2 = ((GpsSatellite) o2).getPrn();

      if(prn1 > prn2) {
        return 1;
      }
      if(prn1 < prn2) {
        return -1;
      }
      return 0;
    }
  }

  private void doBatteryImage(Image image, int width, int height, StatusManager statusManager) {
    image.setColor(TAURUS_GREEN);
    image.fillRect(0, 0, width, height);

    image.setColor(HIGHLIGHT_LIGHT);
    image.drawLine(0, 0, width -2, 0);
    image.drawLine(0, 0, 0, height - 1);

    image.setColor(HIGHLIGHT_DARK);
    image.drawLine(width - 1, 0, width -1, height -1); //right side
    image.drawLine(1, height - 1, width - 1, height -1);

    // parse the data and get the battery level
    int level = Integer.parseInt(statusManager.getSupplyVoltage().getValueAsString());

    if (level != Integer.MIN_VALUE) {
     // get the level, which is part of 10 parts
      level = (level * BATTERY_NUM_SEGMENTS) / BATTERY_MAX_POWER;
    }

    int segmentWidth = (width - 2 - ( BATTERY_SPACER * (BATTERY_NUM_SEGMENTS+1))) / BATTERY_NUM_SEGMENTS;
    int offset = (width - (((segmentWidth + BATTERY_SPACER) * BATTERY_NUM_SEGMENTS) - BATTERY_SPACER + 2)) /2;

    for (int i=0; i<BATTERY_NUM_SEGMENTS; i++) {

      if (level == Integer.MIN_VALUE) {
        image.setColor(Color.BLACK);
      }
      else if (i >= level) {
        image.setColor(Color.WHITE);
      }
      else if (level > 2) {
        image.setColor(Color.GREEN);
      }
      else {
        image.setColor(Color.RED);
      }

      int x = 1 + offset + (i * (segmentWidth + BATTERY_SPACER));
      image.fillRect(x , 1 + BATTERY_BORDER, segmentWidth, height - 2 - (2 * BATTERY_BORDER));
    }
  }
}
