/*
 * Keeps one user's channel selection for a waveform image and passes display settings to a single
 * ImageSettings, which holds the per-channel TraceSettings. The available channels are the names
 * of NPStore band ids that are time series from the MissionControl data source, optionally
 * narrowed by a lowercase substring filter. The selected-channel names are a cache rebuilt from
 * the ImageSettings trace list. Subscribing adds channels with the default scales. autoSubscribe
 * tops the selection up to a target count from the sorted unselected channels, and nextChannel
 * uses it to move the selection past the current channel.
 */
package ca.syberia.servlet.waveform;

import ca.syberia.apollo.MissionControl;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.Token;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WaveformBean {

	private List m_availableChannels = new ArrayList();
	private List m_selectedChannels;
	private List m_unselectedAvailableChannels = new ArrayList();
    private ImageSettings m_imageSettings = new ImageSettings();
	private	String m_currentChannel = null;
	/**
	 * Scales given to channels added later; setHorizontalScale and setVerticalScale also change
	 * them, while the Default setters change only these values.
	 */
	private	int m_defaultHScale = TraceSettings.HSCALE_DEFAULT;
	private	int m_defaultVScale = TraceSettings.VSCALE_DEFAULT;
	private String m_channelNameFilter;
	private int m_numAutoSubscribe;
	private String m_startTime;
	private long m_startTimeInMillis;
	
	public ImageSettings getImageSettings() {
	    return m_imageSettings;
	}
	
    public List getAvailableChannels() {
       	updateAvailableChannels();
        return m_availableChannels;
    }

    public void setAvailableChannels(List channels) {
		m_availableChannels = channels;
    }
    
    /**
     * Only appends names that are not already in the list; it never removes any. A name added
     * before a filter was set stays in the list. A StoreException ends the scan and keeps whatever
     * was added before it.
     */
    private void updateAvailableChannels() {
    	try {
			Iterator	bands = NPStore.instance().getBandIds().iterator();
			Token		dataSource = MissionControl.instance().getDataSource();
			while (bands.hasNext()) {
				BandId	bandId = (BandId) bands.next();
				if (bandId.isTimeSeries() &&
						bandId.getDataSource().equals(dataSource) &&
						!m_availableChannels.contains(bandId.toString())) {
					// The name is lowercased and setChannelNameFilter lowercases the filter, so
					// the match ignores case; for example, filter "Temp" matches a band named
					// "xTEMPy".
					if (m_channelNameFilter == null ||
						bandId.toString().toLowerCase().indexOf(m_channelNameFilter) != -1) {
						m_availableChannels.add(bandId.toString());
					}
				}
			}
    	} catch (StoreException e) {

    	}
    }

    public List getSelectedChannels() {
		// The cache is rebuilt only when it is missing or its size differs from the number of
		// channels in the image settings.
		if(m_selectedChannels == null 
            || m_selectedChannels.size() != m_imageSettings.getNumChannels()) {
			if(m_selectedChannels == null) {
				m_selectedChannels = new ArrayList();
			} else {
				m_selectedChannels.clear();
			}
			Iterator i = m_imageSettings.getTraceSettings().iterator();
			while(i.hasNext()) {
				TraceSettings waveformSettings = (TraceSettings)i.next();
				m_selectedChannels.add(waveformSettings.getChannelName());
			}
		}
		return m_selectedChannels;
    }

    public void removeSelectedChannel(String channelName) {
		m_imageSettings.removeChannel(channelName);
    }
    
    public int getNumAvailableChannels() {
    	return getAvailableChannels().size();
    }
    
    public int getNumSelectedChannels() {
    	return getSelectedChannels().size();
    }
    
    /**
     * Refills the same list object on each call. Because of this, an iterator obtained from an
     * earlier call sees its contents replaced.
     */
    public Collection getUnselectedAvailableChannels() {
    	updateAvailableChannels();
    	m_unselectedAvailableChannels.clear();
		List	selected = getSelectedChannels();
		Iterator i = m_availableChannels.iterator();
		while(i.hasNext()) {
			String name = (String) i.next();
			if(selected == null || !selected.contains(name)) {
				m_unselectedAvailableChannels.add(name);
			}
		}
		// Sorted in natural String order, which fixes the order autoSubscribe walks and wraps
		// around.
		Collections.sort(m_unselectedAvailableChannels, new Comparator() {
			public int compare(Object a, Object b) {
				return ((String) a).compareTo((String) b);
			}
		});
    	return m_unselectedAvailableChannels;
    }
	
	public String getCurrentChannel() {
		return m_currentChannel;
	}

	public void setCurrentChannel(String currentChannel) {
		m_currentChannel = currentChannel;
	}

	/**
	 * Does nothing when the current channel is null or empty.
	 */
	public void subscribe() {
		if(getCurrentChannel() != null 
            && getCurrentChannel().length() > 0) {
			m_imageSettings.addChannel(
					getCurrentChannel(), m_defaultHScale, m_defaultVScale);
		}
	}

	public void subscribeAll() {
		Iterator i = getAvailableChannels().iterator();
		while(i.hasNext()) {
			String channelName = (String)i.next();
			m_imageSettings.addChannel(
					channelName, m_defaultHScale, m_defaultVScale);
		}
	}

	public String unsubscribe() {
		m_imageSettings.removeChannel(getCurrentChannel());
		return null;
	}

	public String unsubscribeAll() {
		m_imageSettings.removeAllChannels();
		return null;
	}

    /**
     * Reads only the first trace. setTripleSubject writes every trace, so all traces agree unless
     * one is changed on its own.
     */
    public String getTripleSubject() {
        List traceSettings = m_imageSettings.getTraceSettings();
        if(traceSettings != null && traceSettings.size() >= 1) {
            return ((TraceSettings)traceSettings.get(0)).getTripleSubject();
        } else {
            return null;
        }
    }

    public void setTripleSubject(String subject) {
        Iterator i = m_imageSettings.getTraceSettings().iterator();
        while(i.hasNext()) {
            ((TraceSettings)i.next()).setTripleSubject(subject);
        }
    }

    public String getTriplePredicate() {
        List traceSettings = m_imageSettings.getTraceSettings();
        if(traceSettings != null && traceSettings.size() >= 1) {
            return ((TraceSettings)traceSettings.get(0)).getTriplePredicate();
        } else {
            return null;
        }
    }

    public void setTriplePredicate(String predicate) {
        Iterator i = m_imageSettings.getTraceSettings().iterator();
        while(i.hasNext()) {
            ((TraceSettings)i.next()).setTriplePredicate(predicate);
        }
    }

	public int getHorizontalScale() {
        return m_defaultHScale;
	}

	/**
	 * Applies to every existing trace and also becomes the default for channels added later.
	 * getHorizontalScale returns that default, not a per-trace value.
	 */
	public void setHorizontalScale(int scale) {
        Iterator i = m_imageSettings.getTraceSettings().iterator();
        while(i.hasNext()) {
            ((TraceSettings)i.next()).setHScale(scale);
        }
        m_defaultHScale = scale;
	}

    public int getVerticalScale() {
        return m_defaultVScale;
    }

    /**
     * A scale of zero makes every trace use the automatic vertical scale.
     */
    public void setVerticalScale(int scale) {
        Iterator i = m_imageSettings.getTraceSettings().iterator();
        while(i.hasNext()) {
            ((TraceSettings)i.next()).setVScale(scale);
        }
        m_defaultVScale = scale;
	}

    public void setCloseable(boolean close) {
        m_imageSettings.setCloseable(close);
    }

    public void setRulerHeight(int rulerHeight) {
		m_imageSettings.setRulerHeight(rulerHeight);        
    }
    
    public void setTraceHeight(int traceHeight) {
		m_imageSettings.setTraceHeight(traceHeight);        
    }
    
    public int getTraceHeight() {
		return(m_imageSettings.getTraceHeight());
    }
    
    public void setTraceWidth(int traceWidth) {
		m_imageSettings.setTraceWidth(traceWidth);        
    }
    
    public int getTraceWidth() {
    	return(m_imageSettings.getTraceWidth());
    }

    public String getStartTime() {
        return m_startTime;
    }

    public void setStartTime(String startTime) throws ParseException {
        // The string is parsed before any field is assigned, so a ParseException leaves the
        // previous start time unchanged.
        m_startTimeInMillis =
            DateFormats.getISO8601NoZone().parseToMillis(startTime);
        m_startTime = startTime;
        m_imageSettings.setStartTime(m_startTimeInMillis);
    }

    public long getStartTimeInMillis() {
        return m_startTimeInMillis;
    }

    public String getInitialDate() {
        if(getStartTime() == null) {
            // When no start time is set, the format pattern itself is returned for display.
            return DateFormats.getISO8601NoZone().getPattern();
        } else {
            return getStartTime();
        }
    }

    public void setCompressionLevel(int compressionLevel) {
        m_imageSettings.setCompressionLevel(compressionLevel);
    }

    public int getUpdateInterval() {
        return m_imageSettings.getUpdateInterval();
    }

    public void setUpdateInterval(int updateInterval) {
        m_imageSettings.setUpdateInterval(updateInterval);
    }

    public int getDefaultHScale() {
        return m_defaultHScale;
    }

    public void setDefaultHScale(int defaultHScale) {
        m_defaultHScale = defaultHScale;
    }

    public int getDefaultVScale() {
        return m_defaultVScale;
    }

    public void setDefaultVScale(int defaultVScale) {
        m_defaultVScale = defaultVScale;
    }

	public String getChannelNameFilter() {
		return m_channelNameFilter;
	}

	public void setChannelNameFilter(String channelNameFilter) {
		m_channelNameFilter = channelNameFilter.toLowerCase();
	}
	
    public int getNumAutoSubscribe() {
		return m_numAutoSubscribe;
	}

	public void setNumAutoSubscribe(int autoSubscribe) {
		m_numAutoSubscribe = autoSubscribe;
		// Setting the target re-runs autoSubscribe with no starting channel, so filling begins at
		// the first unselected name.
		autoSubscribe(null);
	}

	public void autoSubscribe(String channelBefore) {
		try {
			// If more channels are selected than the target, all are dropped and the selection is
			// filled again from scratch.
			if(getNumSelectedChannels() > getNumAutoSubscribe()) {
				unsubscribeAll();
			}

			if(getNumSelectedChannels() < getNumAutoSubscribe()) {
				Iterator iter = getUnselectedAvailableChannels().iterator();
				// Names are skipped until channelBefore is reached, and subscribing starts with
				// the next name. If channelBefore is not in the list, nothing is subscribed. For
				// example, with target 2, list [a, b, c] and channelBefore b, only c is added,
				// because the list runs out.
				boolean foundBefore = channelBefore == null;
				while(iter.hasNext()
						&& getNumSelectedChannels() < getNumAutoSubscribe()) {
					String channel = (String) iter.next();
					if(!foundBefore && channel.equals(channelBefore)) {
						foundBefore = true;
						// When channelBefore is the last name, walking restarts on a fresh list.
						// For example, with target 1, list [a, b, c] and channelBefore c, the walk
						// wraps and subscribes a.
						if(!iter.hasNext()) {
							// continue at start of list
							iter = getUnselectedAvailableChannels().iterator();
						}
					} else if(foundBefore) {
						setCurrentChannel(channel);
						subscribe();
					}
				}
			}
		} catch (StoreException e) {
			// Any channels subscribed before the store error stay selected.
			Log.warning(this, 1,
					"Store error, not auto-subscribing: ",e);
		}
	}

    public void nextChannel() {
        // Clearing the selection first puts the current channel back among the unselected names,
        // so autoSubscribe can find it. With target 1 and channels [a, b, c], current a becomes b,
        // and current c wraps to a.
        unsubscribeAll();
        autoSubscribe(getCurrentChannel());
    }

    public boolean isReady() {
        // The bean is ready once at least one channel is selected.
        return getNumSelectedChannels() > 0;
    }
}
