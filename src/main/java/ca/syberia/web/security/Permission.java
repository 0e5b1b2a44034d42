package ca.syberia.web.security;

import java.util.Collection;
import java.util.HashMap;

/**
 * The Permission class is an enumeration of possible
 * permissions that can be granted to a user/principal.
 */
public class Permission
{
    /**  URI namespace extension for permissions */
    private static String URI_EXTENSION = "permission/";

    /** Permission to configure security settings */
    public static final Permission CONFIGURE_SECURITY =
        new Permission( "configureSecurity", "Configure the Security Settings" );

    /** Permission to configure other system settings */
    public static final Permission CONFIGURE_SYSTEM =
        new Permission( "configureSystem", "Configure the System" );

    /** Permission to send a command to the sensor */
    public static final Permission COMMAND_SENSOR =
        new Permission( "commandSensor", "Send Sensor Commands" );

    /** Permission to download log files */
    public static final Permission DOWNLOAD_LOGS =
        new Permission( "downloadLogs", "Download System Logs" );

    /** Permission to download seismic data */
    public static final Permission DOWNLOAD_SEISMIC =
        new Permission( "downloadSeismic", "Download Seismic Data" );

    /** Permission to download state of health data */
    public static final Permission DOWNLOAD_SOH =
        new Permission( "downloadSOH", "Download SOH Data" );

    /** Permission to restart the system */
    public static final Permission RESTART =
        new Permission( "restart", "Restart the System" );

    /** Permission to upgrade the system */
    public static final Permission UPGRADE =
        new Permission( "upgrade", "Install Upgrades" );

    /** Permission to add and remove user accounts */
    public static final Permission USER_MAINTENANCE =
        new Permission( "userMaintenance", "Maintain User Access" );

    /** Permission to upload configuration files */
    public static final Permission UPLOAD_CONFIG =
        new Permission( "uploadConfig", "Upload Configuration Data" );

    /** Permission to access hidden Syberia settings */
    public static final Permission CONFIGURE_NMX_SETTINGS =
        new Permission( "configureNmxSettings", "Configure Syberia Settings" );

    /** Hash map of hidden instances keyed by URI */
    private static HashMap HIDDEN_INSTANCES = new HashMap();

    /** Hash map of instances keyed by URI */
    private static HashMap INSTANCES = new HashMap();

    /** Permission label */
    private String m_label;

    /** Permission URI */
    private String m_uri;

    // prime the hash maps with the instances
    static
    {
        INSTANCES.put( CONFIGURE_SECURITY.getUri(), CONFIGURE_SECURITY );
        INSTANCES.put( CONFIGURE_SYSTEM.getUri(), CONFIGURE_SYSTEM );
        INSTANCES.put( COMMAND_SENSOR.getUri(), COMMAND_SENSOR );
        INSTANCES.put( DOWNLOAD_LOGS.getUri(), DOWNLOAD_LOGS );
        INSTANCES.put( DOWNLOAD_SEISMIC.getUri(), DOWNLOAD_SEISMIC );
        INSTANCES.put( DOWNLOAD_SOH.getUri(), DOWNLOAD_SOH );
        INSTANCES.put( RESTART.getUri(), RESTART );
        INSTANCES.put( UPGRADE.getUri(), UPGRADE );
        INSTANCES.put( USER_MAINTENANCE.getUri(), USER_MAINTENANCE );
        INSTANCES.put( UPLOAD_CONFIG.getUri(), UPLOAD_CONFIG );
        HIDDEN_INSTANCES.put( CONFIGURE_NMX_SETTINGS.getUri(), CONFIGURE_NMX_SETTINGS );
    }

    /**
     * Retrieve all possible Permission instances
     *
     * @return A Collection of each of the possible Permission instances.
     */
    public static Collection getAllInstances()
    {
        return INSTANCES.values();
    }

    /**
     * Retrieve all possible Permission instances that should
     * remain hidden.
     *
     * @return A Collection of each of the possible hidden Permission instances.
     */
    public static Collection getHiddenInstances()
    {
        return HIDDEN_INSTANCES.values();
    }

    /**
     * Retrieve a Permission instance based on the URI.
     *
     * @param uri  URI of the desired Permission.
     *
     * @return Permission instance matching the URI.
     */
    public static Permission getInstance( final String uri )
    {
        Permission permission = (Permission)INSTANCES.get( uri );
        if (permission != null)
        {
            return permission;
        }

        return (Permission)HIDDEN_INSTANCES.get( uri );
    }

    /**
     * Private constructor
     *
     * @param uriSuffix
     * @param label
     */
    private Permission( final String uriSuffix, final String label )
    {
        m_uri = new StringBuffer()
            .append( "http://nmx.ca/05/" )
            .append( URI_EXTENSION )
            .append( uriSuffix )
            .toString();

        m_label = label;
    }

    /** Permission label
     *
     * @return label
     */
    public String getLabel()
    {
        return m_label;
    }

    /**
     * Retrieve the Permission URI.
     *
     * @return URI
     */
    public String getUri()
    {
        return m_uri;
    }

    /**
     * Retrieve a String representation of this instance
     */
    public String toString()
    {
        return new StringBuffer()
            .append( "Permission:[URI='" )
            .append( getUri() )
            .append( "', label='" )
            .append( getLabel() )
            .append( "']" )
            .toString();
    }
}
