package ca.syberia.npToNmxp;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the naqs port, the np port and the multicast addresses for one connection.
 */
public class ConnectionConfig
{
    int m_naqsPort;
    int m_npPort;
    List<String> m_multicastAddrList = new ArrayList<String>();
    
    /**
     * Constructor.
     * 
     * @param naqsPortNumber    port number for naqs connection
     * @param npPortNumber      port number for np packets
     * @param multicastAddrList list of multicast addresses to use
     */
    public ConnectionConfig(int naqsPortNumber,
                            int npPortNumber,
                            List<String> multicastAddrList)
    {
        super();
        setNaqsPort(naqsPortNumber);
        setNpPort(npPortNumber);
        setMulticastAddressList(multicastAddrList);
    }

    /**
     * @return port number for naqs connection
     */
    public int getNaqsPort()
    {
        return m_naqsPort;
    }

    /**
     * @param port  value for naqs connection
     */
    public void setNaqsPort(int port)
    {
        m_naqsPort = port;
    }

    /**
     * @return port number for np packets
     */
    public int getNpPort()
    {
        return m_npPort;
    }

    /**
     * @param port  value for the np connection
     */
    public void setNpPort(int port)
    {
        m_npPort = port;
    }

    /**
     * @param list  list of multicast addresses
     */
    public void setMulticastAddressList(List<String> list)
    {
        // Keeps the caller's list itself, so later changes to that list show up here and in
        // equals.
        m_multicastAddrList = list;
    }

    /**
     * @return list of multicast addresses to which to connect
     */
    public List<String> getMulticastAddressList()
    {
        return m_multicastAddrList;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ConnectionConfig)) return false;
        
        ConnectionConfig cfg = (ConnectionConfig)obj;
        
        // Two configs are equal when both ports match and both lists hold the same addresses in
        // the same order.
        return (getMulticastAddressList().equals(cfg.getMulticastAddressList()) &&
                getNaqsPort() ==  cfg.getNaqsPort() &&
                getNpPort() ==  cfg.getNpPort());
    }

    @Override
    public int hashCode()
    {
        List<String> list = getMulticastAddressList();
        int result = (list == null) ? 0 : list.hashCode();
        result = 31 * result + getNaqsPort();
        result = 31 * result + getNpPort();
        return result;
    }

    @Override
    public String toString()
    {
        String addrList = "";
        List<String> list = getMulticastAddressList();
        for (String address: list)
        {
            addrList += address +'\n';
        }
        // Only the naqs port and the addresses are printed, each address followed by a newline.
        // For example, naqs port 4000 with list [a, b] gives "NaqsPort: 4000\nNaqsAddresses:
        // a\nb\n".
        return "NaqsPort: " + getNaqsPort() + '\n' +
               "NaqsAddresses: " + addrList;
    }
    
    
}
