package ca.syberia.web.security;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.http.UserRealm;

/**
 * Additions on top of Jetty UserRealm class.
 */
public interface NmxUserRealm extends UserRealm, WebUserRealm
{
    /**
     * For single key authentication scheme.
     */
    Principal singleKeyAuthenticate(
        String username,
        Object password,
        HttpServletRequest servletRequest
    );

    /**
     * For single key authentication scheme.
     */
    Principal singleKeyAuthenticate( HttpServletRequest servletRequest);
}
