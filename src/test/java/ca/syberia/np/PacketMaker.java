package ca.syberia.np;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.np.payload.SteimTimeSeriesPayload;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds NP packets for tests with the project's own writers, and writes and reads them as the
 * station does.
 */
public final class PacketMaker
{
    private PacketMaker()
    {
    }

    /**
     * A Steim1 time-series packet holding the samples at the given rate, starting at timeNanos.
     */
    public static NPPacket timeSeries(InstrumentId source, Token band, int seqNo, long timeNanos, int rate, int[] samples)
        throws IOException
    {
        EncodeSteim encoder = new EncodeSteim(samples, samples.length, 64 + 64 * (samples.length / 15 + 2));
        encoder.encodeFromInt();
        DataRecord record = encoder.getDataRecords().get(0);
        NPPacket packet = new NPPacket(seqNo, -1, timeNanos, new EarthLocation(), source, band);
        SteimTimeSeriesPayload payload = new SteimTimeSeriesPayload(packet.getHeader(), PredefinedTokens.PAYLOAD_TIME_SERIES);
        payload.setData(record.getCompressedSamples(), (short) rate);
        payload.setNumSamples(samples.length);
        payload.addExtHeader(new ExtensionHeader(packet.getHeader(), new NPTriple(PredefinedTokens.NP_SAMPLE_RATE, new Short((short) rate))));
        payload.addExtHeader(new ExtensionHeader(packet.getHeader(), new NPTriple(PredefinedTokens.NP_NUM_SAMPLES, new Short((short) samples.length))));
        packet.addPayload(payload);
        return packet;
    }

    /** The packets' bytes one after the other, as posted to the station or read from a file. */
    public static byte[] bytes(NPPacket... packets) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (NPPacket packet : packets)
        {
            packet.write(out);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** A packet parsed back from its bytes, as the station receives it. */
    public static NPPacket read(NPPacket packet) throws IOException
    {
        byte[] bytes = bytes(packet);
        return new NPPacket(bytes, 0, bytes.length);
    }
}
