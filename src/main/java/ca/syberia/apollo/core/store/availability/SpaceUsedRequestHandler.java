/*
 * Supplies the store figure and the tokens for a space-used request. Its overrides give the root
 * and asked-number resource and type tokens and declare single-store handling. getAskedNumber
 * reads the space used from the handler's store, either for one band or for the whole store, and
 * wraps it as an NmxNumber.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * request handler to report the space used of stores
 *
 */
public class SpaceUsedRequestHandler extends AbstractRequestHandlerTriples {

    //---------- fields ----------

	private long m_spaceUsed;
    
    //---------- constructors ----------
    
    public SpaceUsedRequestHandler(HttpServletRequest request, 
    							   HttpServletResponse response) {
    	super(request, response);
    	
        // Starts the held figure at zero until a caller sets a real value.
        setSpaceUsed(0);
    }

    
    
    //---------- Public methods ----------
    
    public float getSpaceUsed() {
        return m_spaceUsed;
    }

    public void setSpaceUsed(long spaceUsed) {
        m_spaceUsed = spaceUsed;
    }

    
    
    //---------- Protected methods ----------
    
    @Override
	public NmxField getRootType() {
    	return PredefinedTokens.NMX_TYPE_SPACE_USED;
	}

	@Override
	public NmxField getRootResource() {
		return PredefinedTokens.RESOURCE_CONTROLLER_STORE_SPACE_USED;
	}
    
    @Override
	protected NmxField getAskedNumberResource() {
		return PredefinedTokens.RESOURCE_STORE_SPACE_USED;
	}

	@Override
	protected NmxField getAskedNumberType() {
		return PredefinedTokens.NMX_TYPE_STORE_SPACE_USED;
	}
    
    /**
     * Answers false to the base class, marking this handler as one that works with a single store.
     */
    @Override
	protected boolean canHandleMultipleStores() {
		return false;
	}
    
    @Override
	protected NmxNumber getAskedNumber(BandId bandId) {
    	
    	NmxNumber askedNumber;
    	// A null band means no band was asked for, so the total for the whole store is reported
    	// instead of one band's share.
    	if (bandId != null) {
			askedNumber = NmxNumber.get(getStore().getSpaceUsed(bandId));
		}
		else {
			askedNumber = NmxNumber.get(getStore().getSpaceUsed());
		}
    	
    	return askedNumber;
	}
}
