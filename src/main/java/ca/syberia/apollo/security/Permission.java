/*
 * Defines a closed set of permissions, each with a URI and a display label, all created once when
 * the class loads. The static block puts ten of them in a public map and one in a hidden map, both
 * keyed by URI. getInstance searches the public map first and then the hidden one. Equality is by
 * reference, which holds because lookups return these same objects.
 */
package ca.syberia.apollo.security;

import java.util.Collection;
import java.util.HashMap;

public class Permission {
	
	/**
	 * This must stay declared above the constants. Static fields initialise in textual order and
	 * the constructor reads this one, so moving it below would put "null" into every URI.
	 */
	private static String URI_EXTENSION                    = "permission/";
    
    public static final Permission CONFIGURE_SECURITY      = new Permission("configureSecurity", 
                                                                            "Configure the Security Settings");
    public static final Permission CONFIGURE_SYSTEM        = new Permission("configureSystem",
                                                                            "Configure the System");
    public static final Permission COMMAND_SENSOR          = new Permission("commandSensor",
                                                                            "Send Sensor Commands");
    public static final Permission DOWNLOAD_LOGS           = new Permission("downloadLogs",
                                                                            "Download System Logs");
    public static final Permission DOWNLOAD_SEISMIC        = new Permission("downloadSeismic",
                                                                            "Download Seismic Data");
    public static final Permission DOWNLOAD_SOH            = new Permission("downloadSOH",
                                                                            "Download SOH Data");
    public static final Permission RESTART                 = new Permission("restart",
                                                                            "Restart the System");
    public static final Permission UPGRADE                 = new Permission("upgrade",
                                                                            "Install Upgrades");
    public static final Permission USER_MAINTENANCE        = new Permission("userMaintenance",
                                                                            "Maintain User Access");
    
    /**
     * The static block also adds this constant to INSTANCES. Any new constant needs its own put
     * there, or getInstance will not find it.
     */
    public static final Permission UPLOAD_CONFIG           = new Permission("uploadConfig",
                                                                            "Upload Configuration Data");
    
    //manufacturer permission
    
    public static final Permission CONFIGURE_NMX_SETTINGS  = new Permission("configureNmxSettings",
                                                                            "Configure Manufacturer Settings");
 


    
    /**
     * Both maps must exist before the static block below fills them, and their position here
     * ensures that. Keys are full URIs, so a duplicate key would replace the earlier entry.
     */
    private static HashMap HIDDEN_INSTANCES = new HashMap();
    private static HashMap INSTANCES = new HashMap();
    
      
    
    /**
     * Returns the public map's values, in HashMap order, without the hidden permission.
     */
    public static Collection getAllInstances() {
        return INSTANCES.values();
    }
    
    protected static Collection getHiddenInstances() {
        return HIDDEN_INSTANCES.values();
    }
    
    
    /**
     * Returns null when neither map holds the URI. If a URI were in both maps, the public entry
     * would win.
     */
    public static Permission getInstance(String uri) {
        Permission permission = (Permission) INSTANCES.get(uri);
        
        if (permission != null) {
            return permission;
        }
        
        return (Permission) HIDDEN_INSTANCES.get(uri);
    }
    
    static {
        INSTANCES.put(CONFIGURE_SECURITY.getUri(),CONFIGURE_SECURITY);
        INSTANCES.put(CONFIGURE_SYSTEM.getUri(),CONFIGURE_SYSTEM);
        INSTANCES.put(COMMAND_SENSOR.getUri(), COMMAND_SENSOR);
        INSTANCES.put(DOWNLOAD_LOGS.getUri(), DOWNLOAD_LOGS);
        INSTANCES.put(DOWNLOAD_SEISMIC.getUri(), DOWNLOAD_SEISMIC);
        INSTANCES.put(DOWNLOAD_SOH.getUri(), DOWNLOAD_SOH);
        INSTANCES.put(RESTART.getUri(), RESTART);
        INSTANCES.put(UPGRADE.getUri(), UPGRADE);
        INSTANCES.put(USER_MAINTENANCE.getUri(), USER_MAINTENANCE);
        INSTANCES.put(UPLOAD_CONFIG.getUri(), UPLOAD_CONFIG);
        
        // Registered only in the hidden map, so getInstance finds it but getAllInstances leaves it
        // out.
        HIDDEN_INSTANCES.put(CONFIGURE_NMX_SETTINGS.getUri(), CONFIGURE_NMX_SETTINGS);

              
    }
    
    
    
    
    private String m_label;
    private String m_uri;
    
    
    /**
     * Private, so the constants above are the only instances. The URI is the fixed prefix, then
     * URI_EXTENSION, then the suffix, so "restart" yields a URI ending in "/permission/restart".
     */
    private Permission(String uriSuffix, String label) {
    	m_uri =  new StringBuffer().append("http://nmx.ca/05/")
    	                           .append(URI_EXTENSION).append(uriSuffix).toString();
    	m_label = label;
    }
    
    
    
    public String getLabel() {
    	return m_label;
    }
    
    public String getUri() {
        return m_uri;
    }
    
    /**
     * For RESTART this gives "Permission:[URI='…/permission/restart', label='Restart the
     * System']".
     */
    public String toString() {
        return new StringBuffer()
        	.append("Permission:[URI='")
        	.append(getUri())
        	.append("', label='")
        	.append(getLabel())
        	.append("']")
        	.toString();
    }


}// end of Permission
