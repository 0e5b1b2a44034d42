package ca.syberia.web.security;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

/**
 * This interface is defined to provide the on/off mechanism
 * for security functionality.
 *
 */
public interface SecurityService {


    /** Automatic local authentication mode */
    public static final NmxField LOCAL_AUTH_MODE_AUTOMATIC =
        PredefinedTokens.NMX_LOCALAUTHENTICATIONMODE_AUTOMATIC;

    /** Security quick login mode */
    public static final NmxField LOCAL_AUTH_MODE_QUICK =
        PredefinedTokens.NMX_LOCALAUTHENTICATIONMODE_QUICKLOGIN;

    /** Security standard (on) mode */
    public static final NmxField LOCAL_AUTH_MODE_STANDARD =
        PredefinedTokens.NMX_LOCALAUTHENTICATIONMODE_STANDARD;


    /**
     * Determine whether security is currently in effect.
     *
     * @return True if security is in effect.
     *         False if security is currently not in effect.
     */
    public boolean isSecurityInEffect();

     /**
     * Retrieve the current local authentication mode.
     *
     * @return The current local authentication mode.
     */
    public NmxField getLocalAuthenticationMode();

    /**
     * Retrieve the login account id if enabled.
     *
     * @return  The login id to use for automatic and quick login.
     */
    public String getLoginAccount();

    /**
     * Retrieve a list of file names for each page/file that may be secured.
     * The file names are fully qualified (in a servlet context) file names
     * starting with a file separator character (either / or \ as appropriate).
     *
     * @return  A array of file names.
     */
    public String[] getSecuredPages();

    /**
     * Retrieve a list of mapped names for each servlet that may be secured.
     * The mapped names are fully qualified (in a servlet context) mapped name
     * starting with a mapped name separator character (/).
     *
     * @return  An array of servlet mapped names.
     */
    public String[] getSecuredServlets();

    /**
     * Retrieve the login resource for security settings.
     *
     * @return  The URI of the login resource
     *          Should provide a form with  "userid " and a "password" in order to log on.
     */
    public String getLoginResource ();
}
