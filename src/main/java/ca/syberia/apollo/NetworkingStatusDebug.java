/*
 * Replaces the singleton with one that always reports an established link and reads no file.
 */
package ca.syberia.apollo;

public class NetworkingStatusDebug extends NetworkingStatus {

    public static void createInstance()
    {
    	m_instance = new NetworkingStatusDebug();
    }  
    
    public NetworkStatus getNetworkingStatus () {
    	return LINK_ESTABLISHED;
    }
}
