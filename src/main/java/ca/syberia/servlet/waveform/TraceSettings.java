package ca.syberia.servlet.waveform;

import ca.syberia.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Display settings for one trace. They travel between pages as query parameters whose names end in
 * the trace's index, e.g. "ch0" and "hscale0". getQueryString writes them and processRequest reads
 * them back.
 */
public class TraceSettings {

    private static final String PARAM_CHANNEL = "ch";
    private static final String PARAM_HSCALE = "hscale";
    private static final String PARAM_VSCALE = "vscale";
    private static final String PARAM_VSCALE_AUTO = "auto";
    private static final String PARAM_SUBJECT = "subject";
    private static final String PARAM_PREDICATE = "predicate";
    private static final String PARAM_START_TIME = "startTime";
    private static final int VSCALE_AUTO = 0;
    /**
     * setAutoVScale(false) stores this value, so a trace taken off auto keeps it until setVScale
     * gives a real scale.
     */
    private static final int VSCALE_NON_AUTO = 1000000;

    public static final int HSCALE_DEFAULT = 30;
    public static final int VSCALE_DEFAULT = VSCALE_AUTO;

	// the channel name
	private String m_channelName;
	
	// the triple subject
	private String m_tripleSubject;
	
	// the triple predicate
	private String m_triplePredicate;
	
    // start time
    private long m_startTime = Long.MIN_VALUE;

	// the horizontal scale
	private int m_hScale;
	
	// the vertical scale (zero means auto)
	private int m_vScale;
	
	public TraceSettings() {
        m_channelName = null;
        m_hScale = HSCALE_DEFAULT;
        m_vScale = VSCALE_DEFAULT;
    }
	
	public TraceSettings(String channelName) {
        m_channelName = channelName;
        m_hScale = HSCALE_DEFAULT;
        m_vScale = VSCALE_DEFAULT;
    }
	
	public TraceSettings(String channelName, int hScale, int vScale) {
        m_channelName = channelName;
		m_hScale = hScale;
		m_vScale = vScale;
	}
	
	/**
	 * @return Returns the channelName.
	 */
	public String getChannelName() {
		return m_channelName;
	}
	/**
	 * @param channelName The channelName to set.
	 */
	public void setChannelName(String channelName) {
		m_channelName = channelName;
	}

    /**
     * Long.MIN_VALUE marks "no start time". Setting the start time back to Long.MIN_VALUE makes
     * the trace live again.
     */
    public boolean isHistoric() {
        return m_startTime > Long.MIN_VALUE;
    }

    /**
     * @return Returns the start time, in milliseconds.
     */
    public long getStartTimeInMillis() {
        return m_startTime;
    }
    
    /** 
     * Start time, in milliseconds.
     * @param startTimeInMillis
     */
    public void setStartTimeInMillis(long startTimeInMillis) {
        m_startTime = startTimeInMillis;
    }

    /**
     * @return Returns the triple predicate.
     */
    public String getTriplePredicate() {
        return m_triplePredicate;
    }
    /** 
     * Triple predicate
     * @param triplePredicate
     */
    public void setTriplePredicate(String triplePredicate) {
        m_triplePredicate = triplePredicate;
    }
    /**
     * @return Returns the triple subject.
     */
    public String getTripleSubject() {
        return m_tripleSubject;
    }
    /** 
     * Triple subject
     * @param tripleSubject
     */
    public void setTripleSubject(String tripleSubject) {
        m_tripleSubject = tripleSubject;
    }
    /**
     * @return Returns the horizontal scale.
     */
    public int getHScale() {
        return m_hScale;
    }
    /** 
     * Horizontal scale
     * @param scale
     */
    public void setHScale(int scale) {
        m_hScale = scale;
    }
    /** 
     * Vertical scale
     * @return Returns true if using auto vertical scale.
     */
    public boolean isAutoVScale() {
        return m_vScale == VSCALE_AUTO;
    }

    /**
     * Sets the vertical scale to auto, or to a fixed non-auto value.
     * 
     * @param isAutoVScale true if using auto vscale.
     */
    public void setAutoVScale(boolean isAutoVScale) {
        if(isAutoVScale) {
            m_vScale = VSCALE_AUTO;
        } else {
            m_vScale = VSCALE_NON_AUTO;
        }
    }

    /** 
     * Vertical scale.
     * @return Returns the vertical scale.
     */
    public int getVScale() {
        return m_vScale;
    }
    /**
     * Sets the vertical scale.
     * 
     * @param scale If scale is zero, this sets auto vertical scale.
     */
    public void setVScale(int scale) {
        // The last assignment decides the stored value. Passing zero is how auto is selected.
        if(scale == VSCALE_AUTO) {
            setAutoVScale(true);
        } else {
            setAutoVScale(false);
        }
        m_vScale = scale;
    }

    /** 
     * Creates query string parameters to initialize a new servlet.
     * @param index The index of the channel in its image.
     * @return Query string.
     */
    public String getQueryString(int index) {
        // Example: index 2, channel "A B", hscale 30, auto vscale gives
        // "ch2=A+B&hscale2=30&vscale2=auto". The channel name must be set before calling.
        StringBuffer query = new StringBuffer();
        query.append(PARAM_CHANNEL);
        query.append(index);
        query.append("=");
        // Every JVM must support UTF-8, so this catch is not expected to run. If it did, the
        // parameter would be written with an empty value.
        try {
            query.append(URLEncoder.encode(getChannelName(), "UTF-8"));
        } catch (UnsupportedEncodingException exception) {
            // should never happen
            Log.error(this, 0, exception.toString());
        }
        query.append("&");
        query.append(PARAM_HSCALE);
        query.append(index);
        query.append("=");
        query.append(getHScale());
        query.append("&");
        query.append(PARAM_VSCALE);
        query.append(index);
        query.append("=");
        // Auto is written as the word "auto", not 0, to match the check in processRequest.
        if(isAutoVScale()) {
            query.append(PARAM_VSCALE_AUTO);
        } else {
            query.append(getVScale());
        }
        // Subject, predicate and start time are written only when set. When read back, a missing
        // parameter leaves the default in place.
        if(getTripleSubject() != null) {
            query.append("&");
            query.append(PARAM_SUBJECT);
            query.append(index);
            query.append("=");
            try {
                query.append(URLEncoder.encode(getTripleSubject(), "UTF-8"));
            } catch (UnsupportedEncodingException exception) {
                Log.error(this, 0, exception.toString());
            }
        }
        if(getTriplePredicate() != null) {
            query.append("&");
            query.append(PARAM_PREDICATE);
            query.append(index);
            query.append("=");
            try {
                query.append(URLEncoder.encode(getTriplePredicate(), "UTF-8"));
            } catch (UnsupportedEncodingException exception) {
                Log.error(this, 0, exception.toString());
            }
        }
        if(getStartTimeInMillis() > Long.MIN_VALUE) {
            query.append("&");
            query.append(PARAM_START_TIME);
            query.append(index);
            query.append("=");
            query.append(getStartTimeInMillis());
        }
        return query.toString();
    }

    /**
     * Creates <code>TraceSettings</code> out of <code>HttpServletRequest</code>.
     * @param request A servlet request.
     * @param index Index of the channel in the image.
     * @return A <code>TraceSettings</code> or null if channel name is not set.
     */
    public static TraceSettings processRequest(
        HttpServletRequest request, int index) {
        // Returns null when there is no "ch<index>" parameter. A numeric parameter that does not
        // parse throws NumberFormatException to the caller.
        TraceSettings traceSettings = null;
        String channelName 
            = request.getParameter(PARAM_CHANNEL + index);
        if(channelName != null) {
            traceSettings = new TraceSettings(channelName);
            
            String value = request.getParameter(PARAM_HSCALE + index);
            if(value != null) {
                traceSettings.setHScale(
                    Integer.parseInt(value));
                // make zero default (they mean default not zero for hscale)
                if(traceSettings.getHScale() == 0) {
                    traceSettings.setHScale(HSCALE_DEFAULT);
                } 
            }
            
            value = request.getParameter(PARAM_VSCALE + index);
            if(value != null) {
                if(value.equals(PARAM_VSCALE_AUTO)) {
                    traceSettings.setAutoVScale(true);
                } else {
                    // A numeric "0" also selects auto, through setVScale.
                    traceSettings.setVScale(Integer.parseInt(value));
                }
            }

            value = request.getParameter(PARAM_SUBJECT + index);
            if(value != null) {
                traceSettings.setTripleSubject(value);
            }

            value = request.getParameter(PARAM_PREDICATE + index);
            if(value != null) {
                traceSettings.setTriplePredicate(value);
            }

            value = request.getParameter(PARAM_START_TIME + index);
            if(value != null) {
                traceSettings.setStartTimeInMillis(
                    Long.parseLong(value));
            }
        } 
        return traceSettings;
    }

    /**
     * The start times themselves are not compared, only whether both or neither trace is historic.
     * The other object's channel name must not be null.
     */
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        } else if(!(obj instanceof TraceSettings)) {
            return false;
        } else {
            TraceSettings that = (TraceSettings)obj;
            return that.getHScale() == getHScale()
                    && that.getVScale() == getVScale()
                    && that.getChannelName().equals(getChannelName())
                    // check if both are null, or both set and equal
                    && ((getTripleSubject() == null && that.getTripleSubject() == null)
                        || (getTripleSubject() != null 
                            && getTripleSubject().equals(that.getTripleSubject())))
                    && ((getTriplePredicate() == null && that.getTriplePredicate() == null)
                        || (getTriplePredicate() != null
                            && getTriplePredicate().equals(that.getTriplePredicate())))
                    && (isHistoric() ? that.isHistoric() : !that.isHistoric());
        }
    }
}
