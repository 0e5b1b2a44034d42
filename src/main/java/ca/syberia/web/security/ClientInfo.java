package ca.syberia.web.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Contains Client information.
 * <br />Intended to be the repository for use in the display.
 */
public class ClientInfo {
    
	protected static final ThreadLocal m_currentUser = new ThreadLocal();
	
	public static final String CLIENT_SESSION_KEY = "client"; // String in important.
    /**
     * Returns the credentials of the client made available to the current thread.
     * 
     * @return credentials of the client, or null if the client is not authenticated.
     * @throws IllegalThreadStateException if no client was made available to this thread.
     */
	public static LocalCredentials getAuthenticatedClient() {
		LocalCredentials credentials = (LocalCredentials)m_currentUser.get();
		if (credentials == null) {
			throw new IllegalThreadStateException("getCurrentUserCredentials can not be accessed from thread " + Thread.currentThread() + ".  It must be called on a direct servlet thread only.");
		}
		else if (credentials == Credentials.nonAuthenticated) {
			credentials = null;
		}
		return credentials;
	}
	
	/** Overload taking the request.
	 * */
	public static Credentials getAuthenticatedClient(HttpServletRequest request) {
		final HttpSession session = request.getSession();
		return ClientInfo.getAuthenticatedClient(session);
	}
	    
    /**
     * Remove the ClientInfo from the session and invalidate the session, thus logging them out.
     * @param session 
     */
    public static void logOff(HttpSession session) {
        session.removeAttribute(CLIENT_SESSION_KEY);
		session.invalidate();
    }

	public static LocalCredentials getAuthenticatedClient(HttpSession session) {
		return (LocalCredentials)session.getAttribute(CLIENT_SESSION_KEY);
	}

    /**
     * Set the client info in the session passed in.  
     * @param client whose info is to be saved in session.  Must not be null.
     * @param session 
     */
	protected static void setClient(LocalCredentials client, HttpSession session) {
		session.setAttribute(CLIENT_SESSION_KEY, client);
    }
    
    /**
     * Adds the authenticated client to this thread.  Either the one in the sesssion or the static 
     * Credentials.nonAuthenticated .  
     * @param session whose client info ( possibly static ) is to be added to this thread.
     */
    protected static void makeNonSessionClientAvailable(HttpSession session) {
        Credentials client = getAuthenticatedClient(session);
        if (client == null) {
        	m_currentUser.set(ca.syberia.web.security.Credentials.nonAuthenticated);
        }
        else {
        	m_currentUser.set(client);
        }
    }
}
