/*
 * Serializes a data request as a binary retransmission command packet built from the request's
 * band id, sequence range and time.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.IOException;

/**
 * Convert a DataRequest to a packet using NcCommands (NpTwoReTxSerializer).
 */
public class NpTwoReTxSerializer implements ReTxSerializer {

    public ByteArray getRequestPacketBytes(DataRequest request, String ip, int port) throws IOException {
        // The IP and port do not go into the packet; they appear only in the debug log.
        ReTxNCPacket requestPacket = ReTxNCPacket.createReTxNCCommand(
                request.getBandId(), request.getSequenceRange(), request.getTime());
        if (Log.isDebug()) Log.debug(this,777, "Requesting packets from " + ip + ':'+port+ " for <" + request + '>');
        // Returns the bytes of a copy of the packet.
        return new ByteArray(requestPacket.getCopyOfPacketAsBytes());
    }

    /**
     * @return NpTwo
     */
    public String getVersion() {
        return "NpTwo";
    }
}
