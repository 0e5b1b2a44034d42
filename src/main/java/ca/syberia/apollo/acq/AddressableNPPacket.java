/*
 * Pairs one NPPacket with an IP address string; both are set once in the constructor and are only
 * read afterwards, since no setters exist.
 */
package ca.syberia.apollo.acq;

import ca.syberia.np.NPPacket;

public class AddressableNPPacket extends Addressable  
{
    private NPPacket m_packet;
        
    public AddressableNPPacket(String ipAddress, NPPacket packet)
    {
       super(ipAddress);
       m_packet = packet;
    }
    
    public NPPacket getPacket()
    {
        return m_packet ;
    }
}
