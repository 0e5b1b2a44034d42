package ca.syberia.web.security;

import ca.syberia.field.NmxField;

/**
 * Stub security service that claims that security is
 * not currently available.
 */
public class OffSecurityService implements SecurityService
{
    /**
     * Determine whether security is currently in effect.
     *
     * @return Always false.
     */
    public boolean isSecurityInEffect(){
        return false;
    }

    /**
     * Retrieve the current local authentication mode.
     *
     * @return The current local authentication mode.
     */
    public NmxField getLocalAuthenticationMode(){
        return SecurityService.LOCAL_AUTH_MODE_STANDARD;
    }

    /**
     * Retrieve the login account id if enabled.
     *
     * @return  The login id to use for automatic and quick login.
     */
    public String getLoginAccount(){
        return null;
    }

    /**
     * Retrieve a list of file names for each page/file that may be secured.
     * The file names are fully qualified (in a servlet context) file names
     * starting with a file separator character (either / or \ as appropriate).
     *
     * @return  A array of file names.
     */
    public String[] getSecuredPages(){
        return null;
    }

    /**
     * Retrieve a list of mapped names for each servlet that may be secured.
     * The mapped names are fully qualified (in a servlet context) mapped name
     * starting with a mapped name separator character (/).
     *
     * @return  An array of servlet mapped names.
     */
    public String[] getSecuredServlets(){
        return null;
    }

    /**
     * Retrieve the login resource for security settings.
     *
     * @return  The URI of the login resource
     *          Should provide a form with  "userid " and a "password" in order to log on.
     */
    public String getLoginResource(){
        return null;
    }
}
