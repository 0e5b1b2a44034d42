package ca.syberia.servlet.waveform;

import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.graphics.Color;
import ca.syberia.graphics.Font;
import ca.syberia.graphics.Image;
import ca.syberia.graphics.Rectangle;
import ca.syberia.graphics.Ruler;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.payload.TimeSeriesPayload;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.Token;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;

/**
 * Base class for a waveform trace that keeps a buffer of samples and plots
 * them, with border, middle line, scale labels, ruler and name, into an image.
 */
abstract class Trace {
	/**
	 * All times in this class are nanoseconds.
	 */
	protected static final long NS_PER_S = 1000000000;
		
	private static final String FONT_NAME = "Helvetica";
	private static final int FONT_SIZE_RULER = 10;
	private static final int FONT_SIZE_CHANNEL_NAME = 18;
	
	public static final Color MAIN_COLOR = Color.BLACK;
	public static final Color BG_COLOR = Color.WHITE;
	public static final Color AUX_COLOR = Color.BLUE;
	public static final Color RULER_COLOR = Color.BLUE;
	
	private static final int SMALL_TRACE_HEIGHT = 60;
	
	/** maximum number of pixels per vertical sample*/
	private static final int MAX_PIXEL_PER_COUNT = 2;
	/** Size (in pixels) of the red X box that closes trace */
	private static final int CLOSEABLE_BOX_SIZE = 14;
	/** Number of seconds to monitor for statistics */
	private static final int STATS_TIME_WINDOW = 60;
	
	private int[] m_samples = null;
  private TraceSettings m_traceSettings;		
    

  private Ruler m_ruler;

	/**The current max value for the vertical scale */
	private int m_maxScaleValue;
	/** The current min value for the vertical scale */
	private int m_minScaleValue;

  /** max sample value currently in the buffer */
	private int m_maxDataValue;
	/** min sample value currently in the buffer */
	private int m_minDataValue;

  private TimeRange m_traceTime;
  private TimeRange m_dataRange;
	
	private int m_sampleRate;
	private boolean m_resetImage;

	private int m_lastLabelWidth = 0;
	private int m_lastWidthMaxLabel = 0;
	private int m_lastWidthMinLabel = 0;
	
	/** ruler font */
	private Font m_rulerFont;
	/** font used for trace name */
	private Font m_nameFont;

	public Trace(TraceSettings traceSettings) {
		m_traceSettings = traceSettings;

		resetMinMaxScaleValue();
		resetMinMaxDataValue();

		m_ruler = new Ruler();
		m_ruler.setColors(RULER_COLOR, BG_COLOR);
		
		m_rulerFont = Font.getFont(FONT_NAME, 600, FONT_SIZE_RULER,
															 false);
		m_nameFont = Font.getFont(FONT_NAME, 800, FONT_SIZE_CHANNEL_NAME,
															false);
	}

	public abstract boolean update(long lastRequestTime);
	protected abstract String getTraceName();
	public abstract long getMostRecentTime();
	protected String getTraceInfo(DataStatisticsResults dataStats) {
		return "";
	}
	/**
	 * This hook is called right after the plot area is cleared because the scale grew.
	 */
	protected void imageRescaled(Image splot, Rectangle rPlot) {
		// do nothing unless we're plotting something that needs a redrawing of
		// base elements when rescaled
	}

	public TraceSettings getTraceSettings() {
		return m_traceSettings;
	}

	/** Buffer for incoming values
	 *  methods that use m_samples should check its length
	 *  as processing a payload may result in a new buffer.
	 */
	protected int[] getSamples() {
		return m_samples;
	}

	protected void setSamples(int[] samples) {
		m_samples = samples;
	}

	protected int getSampleRate() {
		return m_sampleRate;
	}
	
	protected void setSampleRate(int rate) {
		m_sampleRate = rate;
	}
	
	protected TimeRange getDataRange() {
		return m_dataRange;
	}

	protected void setDataRange(TimeRange dataRange) {
		m_dataRange = dataRange;
	}

	protected TimeRange getTraceTime() {
		return m_traceTime;
	}

	protected void setTraceTime(TimeRange traceTime) {
		m_traceTime = traceTime;
	}

	protected void resetImage(boolean reset) {
		m_resetImage = reset;
	}
	
	protected void clearImage(Image splot, Rectangle rPlot) {
		splot.setColor(BG_COLOR);
		splot.fillRect(rPlot.getLeft(), rPlot.getTop(), rPlot.getWidth(),
									 rPlot.getHeight());
	}
	
  /** This is the main plot method for this Graphical Elements Trace object.
    *@param splot Abstract plotter for plotting - or sending graphical instructions to the
    * screen.
    *@param rPlot Containing box inside the layout for plotting.
    *@param rulerHeight Number of pixels reserved for the ruler.
    *@param isCloseable flag indicating whether trace is closeable (requires a bit of room)
  */
	public void plot(Image splot, Rectangle rPlot, int rulerHeight,
		boolean isCloseable) {
		// On a reset, a scale that is still tall enough (more than twice the height in counts) but
		// wider than the data seen so far is snapped back to the data range. The label widths are
		// then forgotten so the next labels erase only their own area.
		if (m_resetImage) {
			clearImage(splot, rPlot);
			int previousScale = getMaxScaleValue() - getMinScaleValue();

			//check if data is within previous scale edges, and if not recalc scale
			if ((previousScale * 2 > rPlot.getHeight())
					&& (getMinDataValue() > getMinScaleValue() 
							|| getMaxDataValue() < getMaxScaleValue())) {
					m_minScaleValue = m_minDataValue;
					m_maxScaleValue = m_maxDataValue;
				}
			m_lastLabelWidth = 0;
			m_lastWidthMinLabel = 0;
			m_lastWidthMaxLabel = 0;
			resetMinMaxDataValue();

			/* Adjust plotting scale */
			calculateScaleValues(rPlot.getHeight());
		} else if (calculateScaleValues(rPlot.getHeight())) {
			clearImage(splot, rPlot);
			imageRescaled(splot, rPlot);
		}

    // Draw main data
		plotData(splot, rPlot, getDataRange(), getSamples());
		
    drawBorder(splot, rPlot);
    drawMiddleLine(splot, rPlot);
    // Small traces skip the scale labels to leave room for the data.
    if (rPlot.getHeight() > SMALL_TRACE_HEIGHT) { 
      drawVerticalScale(splot, rPlot);
    }

		// The ruler draws with the current font, so this must precede drawRuler.
		splot.setFont(m_rulerFont);
    drawRuler(splot, rPlot);

  	if (isCloseable) {
  	  drawCloseBox(splot, rPlot);
  	} // Draw 'X' only if trace is Closeable

		drawTraceName(splot, rPlot, rulerHeight, isCloseable);
  }
	
	protected void plotData(Image splot, Rectangle rPlot, TimeRange dataTime,
		int[] samples) {
		// The time offset is converted to a pixel, rounded to nearest. Example: 30 s into a 60 s
		// trace that is 600 wide gives x 300.
		int traceX = (int)(((dataTime.getStart() - getTraceTime().getStart()) 
				* rPlot.getWidth() + getTraceTime().getSpan() / 2) 
				/ getTraceTime().getSpan());
		int traceEndX = (int)(((dataTime.getEnd() - getTraceTime().getStart()) 
				* rPlot.getWidth() + getTraceTime().getSpan() / 2) 
				/ getTraceTime().getSpan());
		
		int width = traceEndX - traceX;
		// Data that would start before the trace start is not drawn at all.
		if (width > 0 && traceX >= 0) {
			Rectangle rData = new Rectangle(traceX, rPlot.getY(), width, 
				rPlot.getHeight());
			splot.setColor(MAIN_COLOR);

			// Fewer samples than pixels are joined by lines. Otherwise each pixel column shows its
			// window's min/max.
			if (samples.length <= rData.getWidth()) {
				expandedPlot(splot, rData, samples);
			}
			else {
				compressedPlot(splot, rData, samples);
			}
		}
	}
	
	private void expandedPlot(Image splot, Rectangle rData, int[] samples) {
		Scaler scaler = getScaler(rData);
		// The leftover pixels are spread Bresenham style. Example: a width of 10 with 4 samples
		// gives steps of 2, 3, 2, 3, so the line never ends short of the right side by more than
		// one step.
		int pixPerSample = rData.getWidth() / samples.length;
		int leftover = rData.getWidth() % samples.length;
		int xLast = rData.getX(); //initial value irrelevant as i=0 case unused
		int x = rData.getX();
		int error = leftover;
		for (int i = 0; i < samples.length; ++i) {
			if (i > 0) {
				splot.drawLine(xLast, scaler.scale(samples[i - 1]), x,
											 scaler.scale(samples[i]));
			}
			xLast = x;
			if (error >= samples.length) {
				x += pixPerSample + 1;
				error -= samples.length;
			}
			else {
				x += pixPerSample;
			}
			error += leftover;
		}
	}
	
	
	/** Plot peak values in cases where there is more than one data point mapping
	 *  to a single screen pixel.
	 */
	private void compressedPlot(Image splot, Rectangle rData, int[] samples) {
		int numSamples = samples.length;
		int samplesPerPix = numSamples / rData.getWidth();
		int leftover = numSamples % rData.getWidth();

		Scaler scaler = getScaler(rData);

		int windowStart = 0;
		int xStart = rData.getX();
		int error = leftover;
		// for first trace value, set previous vals to zero as don't care initial
		int yMinPrev = 0;
		int yMaxPrev = 0;
		// Each column covers samplesPerPix or samplesPerPix + 1 samples. Example: 25 samples over
		// a width of 10 gives spp 2 and leftover 5, so windows alternate 2 and 3 and consume all
		// 25.
		for (int x=xStart; x<=rData.getRight(); ++x) {
			int windowLength = samplesPerPix;
			if (error >= rData.getWidth()) {
				windowLength = samplesPerPix + 1;
				error -= rData.getWidth();
			}
			else {
				windowLength = samplesPerPix;
			}
			int maxValue = samples[windowStart];
			int minValue = samples[windowStart];
			for (int w=windowStart; w<windowStart + windowLength; ++w) {
				if (samples[w] > maxValue) {
					maxValue = samples[w];
				}
				if (samples[w] < minValue) {
					minValue = samples[w];
				}
			}
			int yMin = scaler.scale(minValue);
			int yMax = scaler.scale(maxValue);

			//draw into memory
			splot.drawLine(x, yMin, x, yMax);
			// When neighbouring columns do not overlap vertically, a joining segment keeps steep
			// slopes continuous. Screen y grows downward.
			if (x != xStart) {
		/*  test for gradients and render gradient after max - there is min of 1
		 * pixel from prev trace (minus the very first pixel)*/
				if (yMinPrev > yMax) {
					splot.drawLine(x - 1, yMinPrev, x, yMax);
				}
				else if (yMaxPrev < yMin) { 
					splot.drawLine(x - 1, yMaxPrev, x, yMin);
				}
			}
			error += leftover;
			windowStart += windowLength;
			//Set previous screen x values to current
			yMinPrev = yMin;
			yMaxPrev = yMax;
		}
	}

  
	/**
	 * Copies the samples of the packet that fall into the data range into the sample buffer.
	 * A change of sample rate requests a full reset of the image.
	 */
	protected void processTimeSeriesPayload(TimeSeriesPayload packet) {
		// The first packet sets the rate. A later change restarts the image and the scale because
		// the buffer length depends on the rate.
		if (getSampleRate() == 0) {
			setSampleRate(packet.getSampleRate());
		} else if (getSampleRate() != packet.getSampleRate()) {
			resetImage(true);
			setSampleRate(packet.getSampleRate());
			//start max/min from beginning when sample rate changes
			resetMinMaxScaleValue();
			if (Log.isVerbose()) {
				Log.verbose(
						this,
						0,
						"Sample rate changed for " + getTraceSettings().getChannelName()
								+ " to: " + getSampleRate());
			}
		}
			
		// The sample count is rounded to the nearest sample in long arithmetic. Example: 100 Hz
		// over a span of 1e10 ns gives 1000.
		int numSamples = (int)((getSampleRate() * getDataRange().getSpan() + NS_PER_S/2) / NS_PER_S);

		// A new buffer is allocated whenever the length differs, which drops any earlier samples.
		if (getSamples() == null || getSamples().length != numSamples) {
			setSamples(new int[numSamples]);
		}
		
		int[] newSamples = packet.getSamples();
		
		// Statistics receive every packet, including ones outside the data range.
		DataStatisticsManager.instance().get(getTraceSettings().getChannelName(),
																	STATS_TIME_WINDOW).add(packet.getEndTime(), packet.getSampleRate(),
																												 newSamples);
		// only take into account samples that will go into samples buffer
		if (packet.getEndTime() >= getDataRange().getStart()
				&& packet.getStartTime() <= getDataRange().getEnd()) {

			int newSamplesLength = newSamples.length;
			int newSourceStart = 0;
			int newDestStart = 0;
			//check if part of new samples lie before data range
			if (packet.getStartTime() < getDataRange().getStart()) {
				newSourceStart = (int)((
						(getDataRange().getStart() - packet.getStartTime())
								* getSampleRate() + NS_PER_S/2) / NS_PER_S);
				newSamplesLength -= newSourceStart;
			} else {
				newDestStart = (int)((
						(packet.getStartTime() - getDataRange().getStart())
								* getSampleRate() + NS_PER_S/2) / NS_PER_S);				
			}
			
			//check if part of new samples lie after data range
			if (packet.getEndTime() > m_dataRange.getEnd()) {
				long overshootTime = packet.getEndTime() - getDataRange().getEnd();
				int overshootSamples = (int)((overshootTime * getSampleRate() + NS_PER_S/2) / NS_PER_S);
				newSamplesLength -= overshootSamples;
			}

			//keep the copied section within both the packet's and the trace's samples
			int[] samples = getSamples();
			// Rounding can disagree by a sample, so the length is bounded by both arrays before
			// the copy.
			newSamplesLength = Math.min(newSamplesLength, newSamples.length - newSourceStart);
			newSamplesLength = Math.min(newSamplesLength, samples.length - newDestStart);

			//copy relevant section of packet's samples into trace samples
			if (newSourceStart >= 0 && newDestStart >= 0 && newSamplesLength > 0) {
				System.arraycopy(newSamples, newSourceStart, samples, 
						newDestStart, newSamplesLength);
			}
		} else {
			if (Log.isWarning()) {
				Log.warning(
						this,
						0,
						"Packet does not fit in sample buffer, pkt:"
								+ DateFormats.getISO8601NoZone().format(packet.getStartTime())
								+ " buffer:" + getDataRange().toString()); 
 			}
		}
	}
	
	/**
	 * 
	 * @param sampleIndex
	 * @param dataPacket
	 * @param subject
	 * @param predicate
	 * 
	 * @return true if data was present for the sample
	 */
	protected boolean setSampleFromBinaryRDFPayload(int sampleIndex,
			BinaryRDFPayload dataPacket, Token subject, Token predicate) {
		int sample = getSampleFromBinaryRDF(dataPacket, subject, predicate);
		// Integer.MIN_VALUE means no value was found, so a sample of exactly that value is never
		// stored.
		if (sample > Integer.MIN_VALUE) {
			getSamples()[sampleIndex] = sample;
			return true;
		}
		return false;
	}

	protected int getSampleFromBinaryRDF(BinaryRDFPayload dataPacket, Token subject,
			Token predicate) {
		int sample = Integer.MIN_VALUE;
		// At least one of subject or predicate is required. A null one matches any triple.
		if (dataPacket != null && (subject != null || predicate != null)) {
			//Find first object that matches 
			//object of binary RDF is a Number so we won't use getObject but getRdfObject
			Collection triples = dataPacket.getTriples();
			Iterator tripleIt = triples.iterator();
			while (tripleIt.hasNext()){
				NPTriple triple = (NPTriple)tripleIt.next();
				//if a subject is given, compare to subject of current triple
				if ((subject == null || subject.equals(triple.getNPSubject())) 
						&& 
						//if a predicate is given, compare to predicate of current triple
						(predicate == null || predicate.equals(triple.getNPPredicate()))) {
					
					// Objects that are not Numbers fall back to parsing the string form. If
					// parsing fails, the sentinel is kept.
					try {
						sample = ((Number)triple.getRdfObject()).intValue();
					} catch (ClassCastException cce) {
						try {
							sample = Integer.parseInt(triple.getObject());
						} catch (NumberFormatException nfe) {
							Log.warning(this, 80, "Could not parse value in " 
									+ getTraceSettings().getChannelName() + ": "
									+ String.valueOf(predicate) + "= " + triple.getObject());
						}
					}
					//stop after first match
					break;
				}
			}
		}
		return sample;
	}

	/**
  *  Resets the vertical scale limits so that the next data sets them again.
  */
	protected void resetMinMaxScaleValue() {
		// The bounds start at the opposite extremes, so the first data replaces both.
		m_maxScaleValue = Integer.MIN_VALUE;
		m_minScaleValue = Integer.MAX_VALUE;
	}
  
  protected int getMaxScaleValue() {
  	return m_maxScaleValue;
  }
  
  protected int getMinScaleValue() {
  	return m_minScaleValue;
  }

  protected int getScaleMiddle() {
  	return (getMinScaleValue()+getMaxScaleValue())/2;
  }

  protected int getMaxDataValue() {
  	return m_maxDataValue;
  }
  
  protected int getMinDataValue() {
  	return m_minDataValue;
  }

  private int getDataMiddle() {
  	return (m_minDataValue+m_maxDataValue)/2;
  }
              
  protected void resetMinMaxDataValue() {
  	m_maxDataValue = Integer.MIN_VALUE;
  	m_minDataValue = Integer.MAX_VALUE;
	}

	private boolean calculateScaleValues(int plotHeight) {
		// update trace data (max,min) information
    int max = m_samples[0];
    int min = m_samples[0];

    for (int i=1; i<m_samples.length; ++i) {
      // get largest and smallest values in data array
      if (m_samples[i] > max) {
        max = m_samples[i];
      }
      if (m_samples[i] < min) {
        min = m_samples[i];
      }
    }

		boolean scaledUp = false;
		
    // save the max, min values for vertical plotting scale for max variability
    // mode next we check the ranges

    if (max > m_maxScaleValue) {
			m_maxScaleValue = max;
			scaledUp = true;
		}
    if (max > m_maxDataValue) {
			m_maxDataValue = max;
		}
    if (min < m_minScaleValue) {
      m_minScaleValue = min;
			scaledUp = true;
		}
    if (min < m_minDataValue) {
			m_minDataValue = min;
    }
		
		int scaleRange = m_maxScaleValue - m_minScaleValue;

		// A newly grown range smaller than half the plot height is widened to plotHeight/2 around
		// its middle, which keeps at most MAX_PIXEL_PER_COUNT pixels per count. Example: a height
		// of 200 gives middle +/- 50.
		if (scaledUp && (scaleRange * 2 < plotHeight)) {
			//scaled up to fit screen but need to reset range to mid point
			int newRange = plotHeight / 2 / 2;
			int middle = getScaleMiddle();
			m_maxScaleValue = middle + newRange;
			m_minScaleValue = middle - newRange;
		}

		return scaledUp;
	}

	private void drawRuler(Image splot, Rectangle rPlot) {
    m_ruler.setTimes(getTraceTime().getStart(), getTraceTime().getSpan());
    m_ruler.setSizes(rPlot.getWidth(), rPlot.getBottom());
    m_ruler.drawRuler(splot);
	}

  private void drawMiddleLine(Image splot, Rectangle rPlot) {
    // draw the middle dividing line;
  	int median = getTraceSettings().isAutoVScale() ? getScaleMiddle() : getDataMiddle();
    Scaler scaler = getScaler(rPlot);

    int midpy = scaler.scale(median);
    splot.setColor(AUX_COLOR);
    // last argument is the line style
    splot.drawLine(rPlot.getLeft(), midpy, rPlot.getRight(), midpy,
                     131076);
	}



  private void drawBorder(Image splot, Rectangle rPlot) {
    // draw borders
    splot.setColor(MAIN_COLOR);
    splot.drawLine(rPlot.getLeft(), rPlot.getTop(), rPlot.getRight(), rPlot.getTop());
    splot.drawLine(rPlot.getLeft(), rPlot.getTop(), rPlot.getLeft(), rPlot.getBottom());
    splot.drawLine(rPlot.getRight(), rPlot.getTop(), rPlot.getRight(), rPlot.getBottom());
	}

	/** This method is used to draw labels for max/min and scales that always have the same right edge
	 *  such that different labels are never on top of each other. This method erases the area before
	 *  writing the new label.
	 */
	private int drawLabel(Image splot, int xPos, int yPos, String label, int lastWidthLabel) {
		// The erased area is as wide as the wider of this label and the previous one, so a shorter
		// label does not leave traces of the old one. The caller must keep the returned width per
		// label position.
		Rectangle rectLabel = splot.stringRect(label);
		int widthLabel = rectLabel.getWidth();
		int heightLabel = rectLabel.getHeight();

		splot.setColor(BG_COLOR);

		if (widthLabel > lastWidthLabel) {
			lastWidthLabel = widthLabel;
		}
		//fill a rectangle the width of the last widest label
		splot.fillRect(xPos - lastWidthLabel, yPos + 1, lastWidthLabel, heightLabel);

		splot.setColor(AUX_COLOR);
		splot.drawString(label, xPos - widthLabel, yPos + heightLabel);
	
		return widthLabel;
	}
	
	private void drawTraceName(Image splot, Rectangle rPlot, int rulerHeight,
		boolean isCloseable) {
		if (rPlot.getHeight() > SMALL_TRACE_HEIGHT) {
			splot.setFont(m_nameFont);
		}
		String name = getTraceName();
		
		//Room for trace name but not for ruler...
		int labelBoxHeight = rPlot.getHeight() - rulerHeight - 1;
		
		Rectangle rectText = splot.stringRect(name);
		labelBoxHeight = Math.min(labelBoxHeight, rectText.getHeight() + 2);
		Rectangle rectLabel = new Rectangle(rPlot.getLeft(), rPlot.getTop(), 
				rectText.getWidth() + 2, labelBoxHeight);

		if (isCloseable) {
			// adjust the label box to leave room for the 'X' close box
			rectLabel.offset(0, -16);
			rectLabel.inflate(0, -16);
		}
		
		splot.setColor(Color.GREEN);
		splot.fillRect(rectLabel);
		splot.setColor(MAIN_COLOR);
		splot.drawRect(rectLabel);
		
		splot.setColor(AUX_COLOR);
		splot.drawString(name, rectLabel);
	}
    
  private void drawCloseBox(Image splot, Rectangle rPlot) {
    Rectangle rectX = new Rectangle(rPlot.getLeft() + 1, rPlot.getTop() + 1, 
																		Trace.CLOSEABLE_BOX_SIZE, Trace.CLOSEABLE_BOX_SIZE);
    
    splot.setColor(BG_COLOR);
		splot.fillRect(rectX.getLeft(), rectX.getTop(), rectX.getWidth(),
                     rectX.getHeight());
		
    splot.setColor(Color.RED);
    splot.drawRect(rectX.getLeft(), rectX.getTop(), rectX.getWidth(),
																		 rectX.getHeight());
		splot.drawLine(rectX.getLeft(), rectX.getTop(), rectX.getRight(), 
									 rectX.getBottom());
		splot.drawLine(rectX.getRight(), rectX.getTop(), rectX.getLeft(), 
									 rectX.getBottom());
	}

	private void drawVerticalScale(Image splot, Rectangle rPlot) {
		//Label in upper right corner
		splot.setFont(m_rulerFont);
		int lineHeight = m_rulerFont.getAscent();
		int stringXPos = rPlot.getRight() - 1;

		//Calculate and display data scale label
		DataStatisticsResults dataStats = null;
		//only display statistics if they have been initialized
		DataStatistics stats = DataStatisticsManager.instance().get(
				getTraceSettings().getChannelName(), STATS_TIME_WINDOW);
		// Until statistics are ready dataStats stays null, so getTraceInfo overrides and
		// drawMinMaxLabels must accept null.
		if (stats != null && stats.isReady()) {
			dataStats = stats.getResults();
		}

		StringBuffer label = new StringBuffer(getTraceInfo(dataStats));
		if (getTraceSettings().isAutoVScale()) {
			label.append("S: ");
			label.append(DisplayFormatter.formatAsEngineeringNotation(getMaxScaleValue() -
					getScaleMiddle(), 1));
		} else {
			label.append("S: ").append(getTraceSettings().getVScale());
		}
		m_lastLabelWidth = drawLabel(splot, stringXPos, rPlot.getTop() + 1, label.toString(), 
				m_lastLabelWidth);
				
		// Max and min labels appear only when the plot is taller than ten text lines.
		if (showMinMaxLabels(rPlot, lineHeight)) {
			drawMinMaxLabels(splot, rPlot, lineHeight, stringXPos, dataStats);
		}
	}
	
	private boolean showMinMaxLabels(Rectangle rPlot, int lineHeight) {
		return rPlot.getHeight() > lineHeight * 10;
	}

	private void drawMinMaxLabels(Image splot, Rectangle rPlot, int lineHeight, int stringXPos, 
			DataStatisticsResults dataStats) {
		//Max and min label in upper right corner
		if (dataStats != null) {
			String max = new StringBuffer("Max: ").append(
					DisplayFormatter.formatAsEngineeringNotation(dataStats.getMax(), 1)).toString();
			m_lastWidthMaxLabel = drawLabel(splot, stringXPos, rPlot.getTop() + 1 + lineHeight, max, 
				m_lastWidthMaxLabel);

			String min = new StringBuffer("Min: ").append(
					DisplayFormatter.formatAsEngineeringNotation(dataStats.getMin(), 1)).toString();
			m_lastWidthMinLabel = drawLabel(splot, stringXPos, rPlot.getTop() + 1 + 2 * lineHeight, 
				min, m_lastWidthMinLabel);
		}
	}

	Scaler getScaler(Rectangle rData) {
		return getTraceSettings().isAutoVScale() ? new Scaler(getMaxScaleValue(),
													getMinScaleValue(), rData)
			: new Scaler(getTraceSettings().getVScale(), rData, getDataMiddle());
	}
  
  class Scaler {
  	int m_multiplier;
  	int m_divisor;
  	int m_subtracter;
  	int m_adder;
  
  	// bounds to which scaled values are clamped
  	int m_minimum;
  	int m_maximum;
  	
  	private void common(Rectangle rData) {
  		this.m_adder = 0;
  		this.m_subtracter = 0;
  		this.m_divisor = 1;
  		this.m_multiplier = 1;
			// Scaled values are clamped to these bounds so lines never leave the rectangle.
			m_minimum = rData.getTop();
			m_maximum = rData.getBottom();
  	}
    
    private int calculateOffset(Rectangle rData) {
			// This is half of a tenth of the height, rounded up. For a height of 100 it gives 5
			// pixels of margin at the top and at the bottom.
			return (rData.getHeight() / 10 + 1) / 2;
    }
  
		private int calculateMaxY(Rectangle rData, int halfOffset) {
			return rData.getHeight() - halfOffset * 2;
		}
		
  	public Scaler(int maxScaleValue, int minScaleValue, 
			Rectangle rData) {
  		common(rData);
  		int halfOffset = calculateOffset(rData);
			int maxY = calculateMaxY(rData, halfOffset);
			int scaleRange = maxScaleValue - minScaleValue;
			// A flat scale keeps the divisor at 1, so every sample lands on the same line at
			// m_adder.
			if (scaleRange == 0) {
				m_multiplier = 0;
			} else if (scaleRange > 1000 * maxY) {
				// divide by large value, then multiply to give whole pixels
  			m_multiplier = 1;
  			m_divisor = (scaleRange)/ maxY;
  		} else {
  			// multiply to get whole pixel range before dividing to avoid getting all zeroes
  			m_multiplier = maxY;
  			m_divisor = scaleRange;
  		}
  		//y axis starts at top of screen instead of bottom
  		m_multiplier *= -1;
  		// The minimum scale value maps to the bottom of the margin-reduced area, and larger values
  		// move up.
  		m_adder = rData.getY() + halfOffset + maxY;
  		m_subtracter = minScaleValue;
		}
  	
  	public Scaler(int vScale, Rectangle rect, int dataMiddle) {
  		common(rect);
  		int halfOffset = calculateOffset(rect);
			int maxY = calculateMaxY(rect, halfOffset);
    
			// The divisor is 2 * vScale, so dataMiddle plus or minus vScale spans maxY. The
			// m_adder below places dataMiddle at the vertical centre.
			if (vScale > 1000 * maxY) {
				m_divisor = 2 * vScale / maxY;
				m_multiplier = 1;
			} else {
				m_divisor = 2 * vScale;
				m_multiplier = maxY;
			}
  		m_multiplier *= -1;
  		m_adder = rect.getY() + halfOffset + maxY - maxY/2;
  		m_subtracter = dataMiddle;
  	}
  
  	public int scale(int sample) {
  		// Integer arithmetic multiplies before it divides, so small ranges keep their resolution,
  		// and the result is clamped to the rectangle. Example: height 100 at y 0 with scale 0..900
  		// gives halfOffset 5 and maxY 90, so 900 maps to 95 - 90 = 5 and 0 maps to 95.
  		int y = m_adder +  m_multiplier * (sample - m_subtracter) / m_divisor;
  		y = Math.max(y, m_minimum);
  		y = Math.min(y, m_maximum);
			return y;
  	}
  }
}
