/*
 * Turns raw NMXP bytes into packet objects and converts those into NP packets. loadNmxPacket picks
 * the packet class by the type read from the bytes. nmxp2Np then builds a band id from the
 * instrument and channel and, for data packets only, attaches a time-series payload.
 */
package ca.syberia.apollo.acq;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.NmxpTimeSeriesPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.packet.DataPacket;
import ca.syberia.packet.Instrument;
import ca.syberia.packet.LogPacket;
import ca.syberia.packet.NmxPacket;
import ca.syberia.packet.SerialPacket;
import ca.syberia.packet.SohPacket;
import ca.syberia.packet.TimeSyncPacket;
import ca.syberia.util.Log;

import java.io.IOException;

public class NmxPacketHandler {


    public static NmxPacket loadNmxPacket(byte[] fullBuffer, int start, int size) throws IOException {
        int type = 0;   // 0 = unknown
        byte[] buffer = new byte[size];
        // The slice from start to start+size is copied, so the packet keeps its own buffer; a
        // slice past the end of fullBuffer throws IndexOutOfBoundsException.
        System.arraycopy(fullBuffer, start, buffer, 0, size);

        try {
            type = NmxPacket.getNmxpType(buffer);
        }
        catch (Exception e) {
            Log.report("NMXPDataReceiver", 5, 4, "Could not read packet type from NmxPacket: " + e);
        }
        NmxPacket packet;
        // The type stays 0 when reading it fails. A type of 0, or any type not listed, gives null,
        // which callers must handle.
        switch (type) {
            case 1:
                packet = new DataPacket(buffer, -1);
                break;
            case 2:
                packet = new SohPacket(buffer, -1);
                break;
            case 4:
                packet = new TimeSyncPacket(buffer, -1);
                break;
            case 5:
                packet = new LogPacket(buffer, -1);
                break;
            case 6:
                packet = new SerialPacket(buffer, -1);
                break;
            default:
                packet = null;
                break;
        }
        return packet;
    }

    public static NPPacket nmxp2Np(NmxPacket pkt, int metaSeqNo, EarthLocation location) {
        // Start time in nanoseconds: 2 seconds with a fraction of 5 gives 2,000,000,000 + 500,000
        // = 2,000,500,000.
        long startTime = pkt.getLongSeconds() * 1000000000L + pkt.getTimeFraction() * 100000;
        int id = pkt.getInstrumentID();
        InstrumentId instrumentId = new InstrumentId(Instrument.getModelOf(id), Instrument.getUnitOf(id));
        if (pkt instanceof DataPacket) {
            // Channel 3 gives the band "ts3/"; other packet types below use "unk3/" and carry no
            // payload.
            BandId bandId = new BandId(instrumentId, "ts" + pkt.getChannel() + "/");
            NPPacket np = new NPPacket(pkt.getSequenceNumber(), metaSeqNo, startTime, location, bandId);
            NmxpTimeSeriesPayload pay = new NmxpTimeSeriesPayload(np.getHeader(), "");
            DataPacket dataPacket = (DataPacket) pkt;
            // The sample rate is narrowed to short for the payload.
            pay.setData(dataPacket.getDataAsObject(), (short) dataPacket.getSampleRate());
            np.addPayload(pay);
            np.setTime(startTime);
            return np;
        }
        else {
            BandId bandId = new BandId(instrumentId, "unk" + pkt.getChannel() + "/");
            return new NPPacket(pkt.getSequenceNumber(), metaSeqNo, startTime, location, bandId);
        }


    }


}
