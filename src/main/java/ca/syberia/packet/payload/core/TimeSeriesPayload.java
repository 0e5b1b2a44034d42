package ca.syberia.packet.payload.core;

/**
 * A payload of integer samples taken at one sample rate.
 */
public interface TimeSeriesPayload extends Payload
{
   public long getSampleLength();

   public int[] getSamples();

   public SampleRate getSampleRate();

   public int getNumSamples();

   /**
    * The byte size of the encoded samples.
    */
   public int getDataSize();
}
