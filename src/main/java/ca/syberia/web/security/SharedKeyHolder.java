/*
 * Contract for obtaining the MasterKeyHolder.SharedKey that belongs to an HTTP session.
 */
package ca.syberia.web.security;

import javax.servlet.http.HttpSession;

public interface SharedKeyHolder {

    public MasterKeyHolder.SharedKey getSharedKey( HttpSession session ) throws SecurityException;
    
}
