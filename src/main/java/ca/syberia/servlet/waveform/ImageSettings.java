/*
 * Holds the display settings for one whole waveform image, and the list of per-channel trace
 * settings drawn in it. It is filled either from fixed defaults or from the parameters of an HTTP
 * request. getQueryString writes these values back out as request parameters, followed by each
 * trace's own parameters. Adding a channel keeps the list sorted by channel name. Channels read
 * from a request keep the order in which the request numbers them.
 */
package ca.syberia.servlet.waveform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * ImageSettings collects multiple trace settings together to make it easy to
 * have settings that are for an entire image.
 */

public class ImageSettings 
{
	/**
	 * Parameter names shared by processRequest, which reads them, and getQueryString, which writes
	 * them, so both use the same keys.
	 */
	private static final String PARAM_TRACEHEIGHT = "height";
	private static final String PARAM_TRACEWIDTH = "width";
	private static final String PARAM_RULER_HEIGHT = "ruler";
	private static final String PARAM_UPDATE = "update";
	private static final String PARAM_COMPRESSION = "compression";
	private static final String PARAM_CLOSEABLE = "closeable";
	
	private int m_traceHeight;
	private int m_traceWidth;
	private int m_rulerHeight;
	private int m_compressionLevel;
	private boolean m_isCloseable;
	private int m_updateInterval;
	/**
	 * Holds TraceSettings entries; its order sets the index each trace gets in getQueryString and
	 * the order used by equals.
	 */
	private List m_traceSettings = new ArrayList();


	/**
	 * Creates the settings from the parameters of the specified request.
	 * 
	 * @param req request holding the image and trace parameters
	 */
	public ImageSettings(HttpServletRequest req) 
	{
		// No defaults are set first, so every field starts at zero on this path.
		processRequest(req);
	}
	
	
   /**
    * Constructor, creates default trace settings.
    */
   public ImageSettings() 
   {
	   m_traceHeight = 64;
	   m_traceWidth = 236;
	   m_rulerHeight = 8;
	   m_compressionLevel = 0;
	   m_isCloseable = false;
	   m_updateInterval = 5000;
   }

	/**
	 * True once at least one trace setting exists, whether it was added or read from the request.
	 */
	public boolean hasChannels() 
	{
		return m_traceSettings.size() > 0;
		
	}

	
	public int getNumChannels()
	{
		return m_traceSettings.size();
	}
	
	
	/**
	 * Orders the traces by channel name with String.compareTo, so "B1" comes before "a1" because
	 * uppercase letters compare lower.
	 */
	private void sort()
	{
		Collections.sort( m_traceSettings, 
			new Comparator() 
			{
				public int compare( Object fst, Object snd ) 
		        {
		            return ( (TraceSettings)fst ).getChannelName().compareTo( 
		            		( (TraceSettings)snd ).getChannelName() );                
		        }
			}
		);

	}
	
	public void addChannel( String channelName, int hScale, int vScale)
	{	
		m_traceSettings.add( new TraceSettings(channelName, hScale, vScale) );
		// Sorting after every add keeps the list ordered by name; traces loaded by processRequest
		// are not sorted.
		sort();
	}
	
	public void removeChannel( String channelName )
	{
		Iterator it = m_traceSettings.iterator();
		while( it.hasNext() )
		{
			TraceSettings traceSettings = (TraceSettings)it.next();
			// Only the first trace with a matching name is removed; any duplicates stay.
			if ( traceSettings.getChannelName().equals(channelName) )
			{
				it.remove();
				return;
			}
		}	
	}
	
	public void removeAllChannels()
	{
		m_traceSettings.clear();
	}

	
	
	public boolean isCloseable()
	{
		return m_isCloseable;
	}
	
	public void setCloseable( boolean close )
	{
		m_isCloseable = close;
	}

	public int getRulerHeight() 
	{
		return m_rulerHeight;
	}
		
	public void setRulerHeight( int rulerHeight ) 
	{
		m_rulerHeight = rulerHeight;
	}
	
	public int getTraceHeight() 
	{
		return m_traceHeight;
	}
	
	public void setTraceHeight( int traceHeight ) 
	{
		m_traceHeight = traceHeight;
	}
	
	public int getTraceWidth() 
	{
		return m_traceWidth;
	}
	
	public void setTraceWidth( int traceWidth )
	{
		m_traceWidth = traceWidth;
	}	
	
	public int getCompressionLevel()
	{
		return m_compressionLevel;
	}
	
	public void setCompressionLevel( int compressionLevel )
	{
		m_compressionLevel = compressionLevel;
	}
	
	public int getUpdateInterval() 
	{
		return m_updateInterval;
	}
	
	public void setUpdateInterval( int updateInterval )
	{
		m_updateInterval = updateInterval;
	}
	

	/**
	 * Gives every trace the same start time, so all channels in the image begin at one moment.
	 */
	public void setStartTime( long startTimeInMillis )
	{
		Iterator it = getTraceSettings().iterator();
		while ( it.hasNext() )
		{
			TraceSettings trace = (TraceSettings)it.next();
			trace.setStartTimeInMillis( startTimeInMillis );
		}
	}

	/**
	 * Return the query string suitable for rendering the list of trace images
	 * 
	 * @return query string
	 */
	public String getQueryString()
	{
		StringBuffer query = new StringBuffer();

		// With the defaults this builds
		// "height=64&width=236&compression=0&closeable=false&update=5000&ruler=8" before any trace
		// parameters.
		query.append(PARAM_TRACEHEIGHT);
		query.append("=");
		query.append( getTraceHeight() );
		query.append("&");
		query.append(PARAM_TRACEWIDTH);
		query.append("=");
		query.append( getTraceWidth() );
		query.append("&");
		query.append(PARAM_COMPRESSION);
		query.append("=");
		query.append( getCompressionLevel() );
		query.append("&");
		query.append(PARAM_CLOSEABLE);
		query.append("=");
		query.append( isCloseable() );
		query.append("&");
		query.append(PARAM_UPDATE);
		query.append("=");
		query.append( getUpdateInterval() );
		query.append("&");
		query.append(PARAM_RULER_HEIGHT);
		query.append("=");
		query.append( getRulerHeight() );

		
		// Each trace is numbered by its position in the list (0, 1, 2, ...), so its parameters can
		// be told apart from the other traces'.
		int index = 0;
		Iterator it = m_traceSettings.iterator();
		while ( it.hasNext() )
		{
			TraceSettings traceSettings = (TraceSettings)it.next();
			query.append("&");
			query.append( traceSettings.getQueryString(index++) );
		}
		return query.toString();
	}



	/**
    * Take the specified request and stuff it into the object
    */
	private void processRequest( HttpServletRequest request )
	{
		
		// first find image parameters 
		
		// trace height
		String value = request.getParameter(PARAM_TRACEHEIGHT);
		// Integer.valueOf throws NumberFormatException on non-numeric text. Because fields start
		// at zero on the request path, a missing height always falls back to 75.
		if (value != null)
			setTraceHeight( Integer.valueOf(value).intValue() );
		else if (getTraceHeight() == 0)
			setTraceHeight( 75 );
		
		// trace width
		value = request.getParameter(PARAM_TRACEWIDTH);
		if (value != null)
			setTraceWidth( Integer.valueOf(value).intValue() );
		else if (getTraceWidth() == 0)
			setTraceWidth( 240 );
		
		// ruler height
		value = request.getParameter(PARAM_RULER_HEIGHT);
		// Unlike height and width, a missing ruler height or compression level always resets to a
		// fixed value.
		if (value != null)
			setRulerHeight( Integer.valueOf(value).intValue() );
		else
			setRulerHeight( 12 );
		
		// compression
		value = request.getParameter(PARAM_COMPRESSION);
		if (value != null)
			setCompressionLevel( Integer.valueOf(value).intValue() );
		else
			setCompressionLevel( 0 );
		
		// update interval
		value = request.getParameter(PARAM_UPDATE);
		// A missing update parameter leaves the interval as it is, which is zero on the request
		// path.
		if (value != null)
			setUpdateInterval( Integer.valueOf(value).intValue() );
		
		// closeable
		value = request.getParameter(PARAM_CLOSEABLE);
		// A missing parameter makes the image closeable. Boolean.valueOf returns true only for
		// "true" in any case, so other text turns it off.
		setCloseable( value != null ? Boolean.valueOf(value).booleanValue() : true );
		
		TraceSettings traceSettings = null;
		
		// Asks for traces at index 0, 1, 2, ... in turn, using the current list size as the next
		// index. The loop stops at the first null.
		while ( (traceSettings = TraceSettings.processRequest(request, m_traceSettings.size())) != null )
			m_traceSettings.add( traceSettings );
	}





	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) 
	{
		if ( obj == null )
			return false;
		
		if ( !( obj instanceof ImageSettings ) )
			return false;
		
		ImageSettings that = (ImageSettings)obj;
		
		// The update interval takes no part in this comparison. The trace lists must hold equal
		// entries in the same order.
		return that.getTraceSettings().equals( this.getTraceSettings() )
			&& that.isCloseable() == isCloseable()
			&& that.getCompressionLevel() == getCompressionLevel()
			&& that.getRulerHeight() == getRulerHeight()
			&& that.getTraceHeight() == getTraceHeight()
			&& that.getTraceWidth() == getTraceWidth();
		
	}


	public List getTraceSettings() 
	{
		return m_traceSettings;
	}
	

	public int getImageHeight() 
	{
		// Stacks traces vertically. For example, a height of 64 with 3 traces gives 192, and with
		// no traces the image still has one trace's height, 64.
		return m_traceHeight * Math.max(1, m_traceSettings.size());
	}
	
	public int getImageWidth()
	{
		return m_traceWidth;
	}
}
