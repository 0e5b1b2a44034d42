package ca.syberia.apollo.ui.util;

import ca.syberia.apollo.configuration.GeneralResourceOwner;

public class DataRefreshBean {
	
	private static final int	DEFAULT_REFRESH = 5000;	// refresh rate in milliseconds for data refresh in Taurus (when not manual)

	private boolean m_isTaurusBrowser = false;
	private boolean m_refreshEnabled;
	
	public DataRefreshBean() {
		super();
			
		// The starting value comes from the general configuration when the bean is built.
		// setRefreshEnabled later changes only this bean.
		m_refreshEnabled = GeneralResourceOwner.instance().isAutoRefreshUi();
	}

	
	/**
	 * A Taurus browser always gets the 5000 ms interval, whatever the auto refresh setting. Any
	 * other browser gets it only while refresh is enabled, and 0 otherwise.
	 */
	public int getRefreshInterval() {
		if (this.isTaurusBrowser() || this.isRefreshEnabled()) {
			return DataRefreshBean.DEFAULT_REFRESH;
		} else {
			return 0;
		}
	}


	/** isRefreshEnabled
	 * 
	 * @return Returns the refreshEnabled.
	 */
	public boolean isRefreshEnabled() {
		return m_refreshEnabled;
	}
	
	/** setRefreshEnabled
	 * 
	 * @param enable The refreshEnabled to set.
	 */
	public void setRefreshEnabled(boolean enable) {
		m_refreshEnabled = enable;
	}
	
	/** setTaurusBrowser
	 * Indicate that the associated page is being viewed by a Taurus browser
	 * @param isTaurusBrowser true if the associated page is being view with a Taurus browser, false otherwise
	 */
	public void setTaurusBrowser(boolean isTaurusBrowser) {
		this.m_isTaurusBrowser = isTaurusBrowser;
	}

	
	public boolean isTaurusBrowser() {
		return m_isTaurusBrowser;
	}
}
