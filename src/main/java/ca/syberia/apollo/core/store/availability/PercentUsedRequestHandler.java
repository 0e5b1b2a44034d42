/*
 * Answers percent-used requests for a store: it gives the base triples handler the root and
 * asked-number tokens, and computes the value from the store's percentUsed, either for one band or
 * for the whole store.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PercentUsedRequestHandler extends
		AbstractRequestHandlerTriples{
	
	private float m_percentUsed; 
	
	public PercentUsedRequestHandler(
			HttpServletRequest request,
			HttpServletResponse response) {
		super(request,response);
		
		setPercentUsed(0.0f);		
	}
	
	public NmxField getRootType() {
		return PredefinedTokens.NMX_TYPE_PERCENTAGE;
	}
	public NmxField getRootResource() {
		return PredefinedTokens.RESOURCE_CONTROLLER_STORE_PERCENTAGE_USED;
	}	

	/**
	 * A null bandId asks for the whole store's usage; any other band reports only that band's
	 * share. getStore() is dereferenced, so a store must be set first.
	 */
	protected NmxNumber getAskedNumber(BandId bandId) {
		NmxNumber askedNumber;
		if(bandId != null)
			askedNumber = new NmxNumber(getStore().percentUsed(bandId));
		else
			askedNumber = new NmxNumber(getStore().percentUsed());
		
		return askedNumber;
	}

	protected NmxField getAskedNumberResource() {
		return PredefinedTokens.RESOURCE_STORE_PERCENT_USED;
	}

	protected NmxField getAskedNumberType() {
		return PredefinedTokens.NMX_TYPE_STORE_PERCENT_USED;
	}

	public float getPercentUsed() {
		return m_percentUsed;
	}
	public void setPercentUsed(float percentUsed) {
		m_percentUsed = percentUsed;
	}
	
	/**
	 * Returns false to report that this handler does not handle several stores at once.
	 */
	protected boolean canHandleMultipleStores() {
		return false;
	}

}
