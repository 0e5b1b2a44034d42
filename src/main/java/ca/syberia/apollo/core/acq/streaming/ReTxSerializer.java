package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.util.ByteArray;

import java.io.IOException;

/**
 * Serializes retransmission requests into packet bytes.
 * 
 */
public interface ReTxSerializer {
   
    /**
     * 
     * @param request the request to serialize
     * @return byte array to pass to a packet
     */
    public ByteArray getRequestPacketBytes(DataRequest request, String clientBuildVersion, int timeOut) throws IOException;
    /**
     * Version of the serialized request format, alongside the client build version passed with
     * each request.
     */
    public String getVersion();
   
}
