package ca.syberia.servlet.waveform;

import ca.syberia.graphics.Color;
import ca.syberia.graphics.Font;
import ca.syberia.graphics.Image;
import ca.syberia.graphics.PngImage;
import ca.syberia.graphics.Rectangle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Produces one PNG per distinct ImageSettings, keeping the image between calls and redrawing
 * traces only when newer data exists. Instances are shared through a static cache.
 */
public class ImageProducer
{
	private static final String NO_DATA_AVAILABLE = "No Data Available";

	/**
	 * Returns the <code>ImageProducer</code> that builds the given <code>ImageSettings</code>.
	 * If there is no appropriate object in the cache, creates one to return.
	 */
	public static synchronized  ImageProducer get(ImageSettings imageSettings) {
		ImageProducer producer = null;
		Iterator it = m_producerCache.iterator();
		while (it.hasNext()) {
			producer = (ImageProducer)it.next();
			// A cached producer is reused only if both the settings and the channel count match.
			if (producer.getImageSettings().equals(imageSettings) &&
			    producer.getImageSettings().getNumChannels() == imageSettings.getNumChannels()) {
				return producer;
			}
		}
		// Eviction happens only when more than 2 are held, so up to 3 producers stay cached.
		if (m_producerCache.size() > MAX_CACHE_SIZE) {
			m_producerCache.remove(0);
		}
		producer = new ImageProducer(imageSettings);
		m_producerCache.add(producer);
		return producer;
	}

	/**
	 * Returns the <code>ImageSettings</code> used to construct the producer.
	 */
	public ImageSettings getImageSettings() {
		return m_imageSettings;
	}

	/**
	 * ImageProducer handles creation of images for Traces based
	 * on the settings in imageSettings.
	 * <br>
	 * Initially draws a NO_DATA_AVAILABLE box for each channel in imageSettings,
	 * or a single one if there are no channels.
	 */
	public ImageProducer(ImageSettings imageSettings)	{
		m_imageSettings = imageSettings;
		m_image = new PngImage(m_imageSettings.getImageWidth(), m_imageSettings.getImageHeight());
		m_image.setColor(Color.WHITE);
		m_image.fillRect(0, 0, m_imageSettings.getImageWidth(), m_imageSettings.getImageHeight());
		m_image.setColor(Color.BLACK);
		m_image.setFont(Font.getFont("Helvetica", 600, 12, false));
		if (m_imageSettings.getNumChannels() == 0) {
			Rectangle rect = new Rectangle(0, 0, m_imageSettings.getImageWidth(), m_imageSettings.getImageHeight());
			m_image.drawRect(rect);
			m_image.drawString(NO_DATA_AVAILABLE, rect);
		} else {
			// Each channel gets a placeholder row of getTraceHeight() pixels until a trace is
			// drawn over it.
			for (int i = 0; i < m_imageSettings.getNumChannels(); i++) {
				Rectangle rect = new Rectangle(0, i * m_imageSettings.getTraceHeight(), m_imageSettings.getImageWidth(), m_imageSettings.getTraceHeight());
				m_image.drawRect(rect);
				m_image.drawString(NO_DATA_AVAILABLE, rect);
			}
		}
	}

	/**
	 * Returns the image as a PNG stream, redrawing the traces first if newer data is available.
	 */
	public synchronized ByteArrayOutputStream getImage() {
		// The first pass only finds the newest time across traces. Loading a new HistoricTrace
		// already fetches its data in the constructor.
		long mostRecentTime = -1;
		Iterator it = m_imageSettings.getTraceSettings().iterator();
		while (it.hasNext()) {
			TraceSettings traceSettings = (TraceSettings)it.next();
			Trace trace = loadTrace(traceSettings);
			mostRecentTime = Math.max(trace.getMostRecentTime(), mostRecentTime);
		}

		// m_mostRecentTime starts at -1, so the first call draws once any trace reports a time of
		// 0 or later. With no traces nothing is ever drawn, and the placeholder image is returned.
		if (mostRecentTime > m_mostRecentTime) {
			m_mostRecentTime = mostRecentTime;
			int index = 0;
			Iterator drawIt = m_imageSettings.getTraceSettings().iterator();
			while (drawIt.hasNext()) {
				TraceSettings traceSettings = (TraceSettings)drawIt.next();
				Trace trace = loadTrace(traceSettings);
				if (trace.update(m_mostRecentTime)) {
					drawTrace(m_image, trace, index);
				}
			    // The index advances even when a trace is not drawn, so every trace keeps its own
			    // row.
			    index++;
			}
		}
		return m_image.getAsStream();
	}

	/**
	 * Loads a Trace from the cache.  A new Trace is loaded and added the m_traceCache if a suitable
	 * Trace does not exist in the cache.
	 */
	private Trace loadTrace(TraceSettings traceSettings)
	{
		Trace trace = null;
		Iterator it = m_traceCache.iterator();
		while (it.hasNext()) {
			trace = (Trace) it.next();
			if (trace.getTraceSettings().equals(traceSettings)) {
				return trace;
			}
		}
		// Same rule as the producer cache: up to 3 traces stay cached per producer.
		if (m_traceCache.size() > MAX_TRACE_CACHE_SIZE) {
			m_traceCache.remove(0);
		}
		if (traceSettings.isHistoric()) {
			trace = new HistoricTrace(traceSettings);
		} else {
			trace = new RealtimeDataTrace(traceSettings);
		}
		m_traceCache.add(trace);
		return trace;
	}

	private void drawTrace(Image graphics, Trace trace, int index) {
		// Row i starts at y = i * traceHeight and spans traceWidth, not the full image width used
		// for the placeholders.
		Rectangle rect = new Rectangle(0, index * m_imageSettings.getTraceHeight(), m_imageSettings.getTraceWidth(), m_imageSettings.getTraceHeight());
		trace.plot(graphics, rect, m_imageSettings.getRulerHeight(), m_imageSettings.isCloseable());
	}


	private ArrayList m_traceCache = new ArrayList();
	private ImageSettings m_imageSettings;
	private Image m_image;
	private long m_mostRecentTime = -1;
	private static ArrayList m_producerCache = new ArrayList();

	private static final int MAX_CACHE_SIZE = 2;		// number of ImageProducers to cache, based on ImageSettings
	private static final int MAX_TRACE_CACHE_SIZE = 2;	// number of trace objects to cache, per ImageProducer
}
