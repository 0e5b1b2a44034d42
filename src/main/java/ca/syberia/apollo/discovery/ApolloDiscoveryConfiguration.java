package ca.syberia.apollo.discovery;

/**
 * the necessary pieces for getting a running discovery transport.
 */
public interface ApolloDiscoveryConfiguration
{
    /**
     * The four octets of the default multicast group. The casts are needed because Java bytes are
     * signed.
     */
    public static final byte[] DEFAULT_MULTICAST_GROUP = new byte[] { (byte) 224, (byte) 199, (byte) 71, (byte) 138 };
    /**
     * port used for discovery and announcement. reply packets will be sent to 
     * port - 1
     */
    public static final int DEFAULT_PORT_NUMBER = 6776;

    // 224, 199, 71, 138
    /**
     * the multicast group as a byte array
     * 
     * @return byte[]
     */
    byte[] getIpAddress();

    /**
     * the port for listening for discovery and announcements
     * 
     * @return int
     */
    int getPortNumber();
    
    boolean isEnableDiscovery();
}
