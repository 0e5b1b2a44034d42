/*
 * Pairs a DataBuffer with an IP address; FileStorageOfPackets.getPackets returns each chunk it
 * reads in this form, tagged with the storage's address.
 */
package ca.syberia.apollo.acq;

import ca.syberia.util.DataBuffer;

public class AddressableDataBuffer extends Addressable {
    
    private DataBuffer m_buffer ;
    
    public AddressableDataBuffer(String ipAddress, DataBuffer buffer)
    {
       super(ipAddress);
       m_buffer = buffer;
    }
    
    public DataBuffer getDataBuffer()
    {
        return m_buffer ;
    }
}
