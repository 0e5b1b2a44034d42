package ca.syberia.apollo.acq;

/**
 * Abstract base for objects tagged with an IP address.
 *
 */
public  abstract class Addressable 
{
    private String m_ipAddress ;
    
    public String getIpAddress() {
        return m_ipAddress;
    }
       
    /**
     * The address is stored exactly as given; null is not rejected here.
     */
    public Addressable(String ipAddress) 
    {
       m_ipAddress = ipAddress;
    }
}
