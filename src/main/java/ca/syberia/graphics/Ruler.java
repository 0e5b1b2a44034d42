package ca.syberia.graphics;

import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormatter;

import java.util.Date;

/**
 * The ruler class is used to draw time ticks along the bottom
 * of a graph.  The spacing and labelling of the ticks depends
 * on the amount of time shown ('m_widthTime'), as listed in
 * the INCREMENTS table.
 */

public class Ruler {
  /**
   * Time values are in nanoseconds and Date takes milliseconds, so they are divided by this before
   * formatting.
   */
  private static final int NS_PER_MS = 1000000;
  private static final int SMALL_TIC_SIZE = 4;
  private static final int LARGE_TIC_SIZE = 10;

  // Configuration
  private Color m_foregroundColor = Color.BLACK;
  private Color m_backgroundColor = Color.LIGHT_GRAY;

  // Drawing
  private long m_startTime = 0;   // in nanoseconds
  /**
   * Width of the visible time span; it selects the INCREMENTS row, so it must be at least 0 or
   * getTicInc finds no row.
   */
  private long m_widthTime = 1;   // in nanoseconds
  private DateFormatter m_dateFormatter;  // for time of day labels
  private Date m_date;  // for time of day labels

  /**
   * -99999 means the scale has not been computed yet. getXPixel fills it on first use and keeps
   * it until setTimes or setSizes resets it.
   */
  private long m_nanoPerXPix = -99999;

  // Tic mark increments, all times in nanoseconds
  static private final TicInc[] INCREMENTS = {
    // width range
    //   small       medium  large       labelled          label divisor   whole            units
    new TicInc(new InclusiveExclusiveTimeRange(0, 1000000),
      10000,      -1,    100000,     500000,           1000,           1000000, "us"),
    new TicInc(new InclusiveExclusiveTimeRange(1000000, 10000000),
      100000,     -1,    1000000,    5000000,          1000,           1000000, "us"),
    new TicInc(new InclusiveExclusiveTimeRange(10000000, 100000000),
      1000000,    -1,    10000000,   50000000,         1000000,        1000000000, "ms"),
    new TicInc(new InclusiveExclusiveTimeRange(100000000, 1000000000),
      1000000,    -1,    10000000,   50000000,         1000000,        1000000000, "ms"),
    new TicInc(new InclusiveExclusiveTimeRange(1000000000, 10000000000l),
      500000000,  -1,    1000000000, 5000000000l,      1000000000,     60000000000l, "s"),
    new TicInc(new InclusiveExclusiveTimeRange(10000000000l, 30000000000l),
      1000000000, -1,    2000000000, 5000000000l,      1000000000,     60000000000l, "s"),
    new TicInc(new InclusiveExclusiveTimeRange(30000000000l, 60000000000l),
      5000000000l,-1,    10000000000l,20000000000l,    1000000000,     60000000000l, "s"),
    new TicInc(new InclusiveExclusiveTimeRange(60000000000l, 120000000000l),
      5000000000l,-1,    15000000000l,30000000000l,    1000000000,     60000000000l, "s"),
    new TicInc(new InclusiveExclusiveTimeRange(120000000000l, 300000000000l),
      10000000000l,-1,   20000000000l,40000000000l,    1000000000,     60000000000l, "s"),
    new TicInc(new InclusiveExclusiveTimeRange(300000000000l, 600000000000l),
      20000000000l,-1,   60000000000l,120000000000l,   1000000000,     60000000000l, "s"),
    new TicInc(new InclusiveExclusiveTimeRange(600000000000l, 3600000000000l),
      60000000000l,-1,   120000000000l,240000000000l,  60000000000l,   3600000000000l, "min"),
    new TicInc(new InclusiveExclusiveTimeRange(3600000000000l, 43200000000000l),
      300000000000l, -1, 600000000000l, 1200000000000l,60000000000l,   3600000000000l, "min"),
    new TicInc(new InclusiveExclusiveTimeRange(43200000000000l, 86400000000000l),
      1800000000000l,-1, 3600000000000l,10800000000000l,               60000000000l,  3600000000000l,  "min"),
    new TicInc(new InclusiveExclusiveTimeRange(86400000000000l,604800000000000l),
      3600000000000l,-1, 10800000000000l,21600000000000l,          3600000000000l, 86400000000000l,  "hours"),
    new TicInc(new InclusiveExclusiveTimeRange(604800000000000l,2419200000000000l),
      43200000000000l,-1, 172800000000000l,345600000000000l,      3600000000000l, 86400000000000l,  "hours"),
    new TicInc(new InclusiveExclusiveTimeRange(2419200000000000l,Long.MAX_VALUE),
      604800000000000l,-1, 1209600000000000l,2419200000000000l,    86400000000000l, 2073600000000000l, "days")
    };

  // ------------------------------------------------------
  // TicInc
  // ------------------------------------------------------
  /** TicInc internal class is used to represent the various 'widthTime'
   ** ranges and the corresponding increments used for drawing small,
   ** medium and large ticks.
   **/
  private static class TicInc {
    TimeRange m_scaleSpan;
    /**
     * Every INCREMENTS row passes -1 for the medium increment.
     */
    long m_incSmall      = -1;
    long m_incMedium  = -1;
    long m_incLarge      = -1;
    long m_incLargeLabel = -1;
    long m_labelDivisor = -1;
    long m_whole         = -1;
    // Label units
    String m_labelUnits;

    // TicInc
    TicInc(TimeRange scale, long small, long medium, long large,
      long labelled, long divisor, long whole, String units) {
      m_scaleSpan      = scale;
      m_incSmall       = small;
      m_incMedium      = medium;
      m_incLarge       = large;
      m_incLargeLabel  = labelled;
      m_labelDivisor   = divisor;
      m_whole          = whole;
      m_labelUnits     = units;
    } // TicInc

    // toString
    public String toString() {
      // Increments are shown divided by 1000000, i.e. in milliseconds; the medium value of -1
      // prints as 0 through integer division.
      return m_scaleSpan + "s:" +
        m_incSmall/NS_PER_MS + " m:" + m_incMedium/NS_PER_MS + " l:" +
        m_incLarge/NS_PER_MS + " ll:" + m_incLargeLabel/NS_PER_MS + " " +
        m_labelUnits;
    } // toString
  } // private class TicInc

  // --------------------------------------------------
  // Ruler
  // - constructor
  // --------------------------------------------------
  public Ruler() {
    // Labels show only the hour and minute of the start time.
    m_dateFormatter = new DateFormatter("HH:mm");
    // One Date is kept and reset on every draw.
    m_date = new Date();
  } // Ruler


  // --------------------------------------------------
  // setColors
  // --------------------------------------------------
  public void setColors(Color foreground, Color background) {
    m_foregroundColor = foreground;
    m_backgroundColor = background;
  } // setColors

  // --------------------------------------------------
  // setTimes
  // --------------------------------------------------
  public void setTimes(long start, long width) {
    // Both values are in nanoseconds; width picks the tic spacing from INCREMENTS.
    m_startTime = start;
    m_widthTime = width;
    m_nanoPerXPix = -99999;
  } // setTimes

  private int m_width;
  private int m_bottom;

  // --------------------------------------------------
  // setSizes
  // --------------------------------------------------
  public void setSizes(int width, int bottom) {
    // width is in pixels; bottom is the y coordinate of the ruler line.
    m_width = width;
    m_bottom = bottom;
    m_nanoPerXPix = -99999;
  } // setSizes

  // --------------------------------------------------
  // drawRuler
  // --------------------------------------------------
  public void drawRuler(Image image) {
    // The tics are drawn before the label box is filled, so the box covers any tics at the left
    // edge.
    image.setColor(m_foregroundColor);
    // Horizontal line along the bottom of the graph
    image.drawLine(0, m_bottom, m_width - 1, m_bottom);

    // Draw the tic marks
    TicInc increments = getTicInc(m_widthTime);
    drawTics(image, increments);
    // Label with the time of day of the start time
    m_date.setTime(m_startTime/NS_PER_MS);
    String label = m_dateFormatter.format(m_date);

    // Draw the label background
    Rectangle rectLabel = image.stringRect(label);
    image.setColor(m_backgroundColor);
    int labelWidthBorder = rectLabel.getWidth() + 2;
    // The box is the text size plus 2 pixels each way and sits at the left edge, its top at
    // m_bottom - textHeight - 1.
    Rectangle rect = new Rectangle(0,  // X
      m_bottom - rectLabel.getHeight() - 2 + 1,  // Y
      labelWidthBorder,  // Width
      rectLabel.getHeight() + 2); // Height
    image.fillRect(rect);

    // Draw a rectangle around the area
    image.setColor(m_foregroundColor);
    image.drawRect(rect);
    // Draw string in the middle of the bounds rectangle
    image.drawString(label, rect);
  } // drawRuler

  // --------------------------------------------------
  // getXPixel
  // --------------------------------------------------
  private int getXPixel(long time) {
    // Times outside [m_startTime, m_startTime + m_widthTime] map to -1; both ends are inside.
    int pixel = -1;

    if (time >= m_startTime &&
      time <= m_startTime + m_widthTime) {
      // Calculate nsPerXPix only once
      if (m_nanoPerXPix == -99999) {
        // When there are at least as many pixels as nanoseconds, each nanosecond gets one pixel.
        // Otherwise, e.g. 60 s (60000000000 ns) over 600 pixels gives 100000000 ns per pixel.
        if (m_width >= m_widthTime) {
          m_nanoPerXPix = 1;
        }
        else {
          m_nanoPerXPix = m_widthTime / m_width;
        }
        // A zero scale would divide by zero below, so always force it
        // to at least one.
        if (m_nanoPerXPix == 0) {
          m_nanoPerXPix = 1;
        }
      }

      // Integer division truncates, e.g. 250 ms after the start at 100 ms per pixel lands on pixel
      // 2.
      pixel = (int)((time - m_startTime) / m_nanoPerXPix);
    }
    return pixel;
  } // getXPixel

  // --------------------------------------------------
  // getTicInc
  // --------------------------------------------------
  /** Return the ticInc for this width if there is one, null returned
   ** otherwise.
   **/
  private TicInc getTicInc(long width) {
    // The first row whose range contains width wins. Each row's range ends where the next begins,
    // so at most one matches.
    TicInc rc = null;
    for (int i=0; i<INCREMENTS.length; i++) {
      if (INCREMENTS[i].m_scaleSpan.contains(width) == true) {
        rc = INCREMENTS[i];
        break;
      }
    }
    return rc;
  } // getTicInc

  // --------------------------------------------------
  // drawTics
  // --------------------------------------------------
  private void drawTics(Image image, TicInc tics) {
    // Draw
    //  - small lines at each multiple of m_incSmall
    //  - large, labelled lines at each multiple of m_incLarge
    // counting from the start of the 'whole' period containing m_startTime
    long firstTicTime = m_startTime;

    // Aligns the first tic down to a multiple of m_whole so labels count from the start of that
    // period. For example, a start of 125 s with a 60 s whole gives 120 s.
    long remainer = m_startTime % tics.m_whole;
    if (remainer != 0) {
      firstTicTime -= remainer;
    }

    // Fill in the small, large and labelled tics
    for (long t=firstTicTime + tics.m_incSmall;
      t<m_startTime + m_widthTime;
      t += tics.m_incSmall) {
      // If the X pixel is not available, then don't draw this mark.
      int x = getXPixel(t);
      // Tics before the start time get -1 and are skipped. Pixel 0 is skipped as well, so a tic
      // exactly at the start time is not drawn.
      if (x > 0) {
        // The test uses absolute time, e.g. with 15 s large tics, t = 75 s is labelled.
        if (t % tics.m_incLarge == 0) {
          // Draw a labelled tic mark
          image.drawLine(x, m_bottom - LARGE_TIC_SIZE,
            x, m_bottom);
          // Label is the offset within the whole period in label units. For example, with whole 60
          // s and divisor 1 s, t - first = 75 s gives 15 s, drawn as "15".
          long whole = (t - firstTicTime) % tics.m_whole;
          long divisor = whole / tics.m_labelDivisor;

          // Draw the actual number
          image.drawString("" + divisor, x + 1, m_bottom - 5);
        } // Draw a labelled ruler tic.
        else {
          // Draw a minor tic mark
          image.drawLine(x, m_bottom - SMALL_TIC_SIZE, x, m_bottom);
        }
      }
    } // for all tic marks
  } // drawTics

} // Ruler
