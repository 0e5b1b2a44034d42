/*
 * Builds payloads that have a version one header, choosing the concrete class from the type field
 * read out of the payload bytes. The constructor registers one PayloadLoader for each of five
 * types: NMXP time series, Steim time series, binary RDF, token dictionary and Turtle. Both load
 * methods look the type up through getLoader; when nothing is registered for it, they fall back to
 * a GenericPayloadOne tagged with that type. Positions inside the payload come from static helpers
 * on PayloadOneHeader.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.TypeAlreadyRegisteredException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractGenericPayload;
import ca.syberia.packet.payload.core.AbstractNmxpTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.packet.payload.core.AbstractTurtlePayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadLoader;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * A factory implementation for payloads with a version one payload header.
 */
public class PayloadOneFactory extends AbstractPayloadFactory
{

    /**
     * Created lazily by instance(); stays null until the first call.
     */
    private static PayloadOneFactory m_instance = null;

    /**
     * Builds the payload from a name alone, with no bytes to parse.
     */
    public AbstractBinaryRdfPayload createBinaryRdf(NmxHeader header, NmxField name)
    {
        return new BinaryRdfPayloadOne(header, name);
    }

   /**
    * Wraps Steim data that is already encoded; the sample rate, a short, and the sample count are
    * handed unchanged to SteimTimeSeriesPayloadOne.
    */
   public AbstractSteimTimeSeriesPayload createSteim(NmxHeader header, ByteArray steimData, short sampleRate, int numSamples)
   {
      return new SteimTimeSeriesPayloadOne(header, steimData, sampleRate, numSamples);
   }

   /**
    * A new Steim payload with a version one header.
    */
   public AbstractSteimTimeSeriesPayload createSteimOne(NmxHeader header, ByteArray steimData, short sampleRate, int numSamples)
   {
      // This only forwards to createSteim, so a subclass that overrides createSteim changes both
      // methods.
      return createSteim(header, steimData, sampleRate, numSamples);
   }

    public PayloadOneFactory()
    {
        // Each registration sits in its own try block, so a TypeAlreadyRegisteredException for one
        // type is ignored and the remaining loaders are still registered.
        try
        {
            // Each loader offers the same three entry points: a DataInput, a byte array holding
            // only the payload, or a ByteArray plus the payload's start offset.
            registerLoader(new PayloadLoader() {

                public Payload load(NmxHeader header, DataInput stream)
                        throws UnknownPayloadTypeException, IOException
                {
                    // The NMXP constructors need an NpHeader, so this cast throws
                    // ClassCastException when the packet header is some other NmxHeader.
                    return new NmxpTimeSeriesPayloadOne((NpHeader)header, stream);
                }

                public Payload load(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException
                {
                    return new NmxpTimeSeriesPayloadOne((NpHeader)header, buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload)
                {
                    return new NmxpTimeSeriesPayloadOne((NpHeader)header, buffer, offsetToPayload);
                }
            }, AbstractNmxpTimeSeriesPayload.TYPE);
        }
        catch (TypeAlreadyRegisteredException ignored)
        {
        }

        try
        {
            registerLoader(new PayloadLoader() {

                public Payload load(NmxHeader header, DataInput stream)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new SteimTimeSeriesPayloadOne(header, stream);
                }

                public Payload load(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException
                {
                    return new SteimTimeSeriesPayloadOne(header, buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload)
                {
                    return new SteimTimeSeriesPayloadOne(header, buffer, offsetToPayload);
                }
            }, AbstractSteimTimeSeriesPayload.TYPE_STRING);
        }
        catch (TypeAlreadyRegisteredException ignored)
        {
        }

        try
        {
            registerLoader(new PayloadLoader() {

                public Payload load(NmxHeader header, DataInput stream)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new BinaryRdfPayloadOne(header, stream);
                }

                public Payload load(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException
                {
                    return new BinaryRdfPayloadOne(header, buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload) throws UnknownPayloadTypeException
                {
                    return new BinaryRdfPayloadOne(header, buffer, offsetToPayload);
                }
            }, AbstractBinaryRdfPayload.TYPE);
        }
        catch (TypeAlreadyRegisteredException ignored)
        {
        }

        try
        {
            // The token dictionary constructors declare no UnknownPayloadTypeException, so these
            // methods omit it.
            registerLoader(new PayloadLoader() {

                public Payload load(NmxHeader header, DataInput stream)
                        throws IOException
                {
                    return new TokenDictionaryPayloadOne(header, stream);
                }

                public Payload load(NmxHeader header, byte[] buffer) throws IOException
                {
                    return new TokenDictionaryPayloadOne(header, buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload)
                {
                    return new TokenDictionaryPayloadOne(header, buffer, offsetToPayload);
                }
            }, AbstractTokenDictionaryPayload.TYPE);
        }
        catch (TypeAlreadyRegisteredException ignored)
        {
        }

        try
        {
            registerLoader(new PayloadLoader() {

                public Payload load(NmxHeader header, DataInput stream)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new TurtlePayloadOne(header, stream);
                }

                public Payload load(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException
                {
                    return new TurtlePayloadOne(header, buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload)
                {
                    return new TurtlePayloadOne(header, buffer, offsetToPayload);
                }
            }, AbstractTurtlePayload.TYPE);
        }
        catch (TypeAlreadyRegisteredException ignored)
        {
        }
    }

    /**
     * The first call creates the factory, which also runs the loader registrations in the
     * constructor; later calls return that same object.
     */
    public static PayloadOneFactory instance() {
        if (m_instance == null)
            m_instance = new PayloadOneFactory();

        return m_instance;
    }

   public Payload load(NmxHeader header, DataInput stream, int size) throws IOException, UnknownPayloadTypeException
   {
      // Reads exactly size bytes, so the payload never sees the rest of the stream; a negative
      // size throws NegativeArraySizeException before any read.
      byte[] buffer = new byte[size];
      try
      {
         stream.readFully(buffer);
      }
      catch (EOFException e)
      {
         // A short stream is logged and then surfaces as a plain IOException; the EOFException is
         // not attached as its cause.
         Log.report(this, 4, 1, "Payload size " + size + " was not available for reading.");
         throw new IOException("Payload size " + size + " was not available for reading:");
      }

      // The buffer begins at the payload itself, hence offset 0.
      NmxField type = PayloadOneHeader.getType(buffer, 0);
      PayloadLoader loader = getLoader(type);
      // An unknown type is not treated as an error: the bytes become a GenericPayloadOne, and
      // setType keeps the type that was read so it can still be inspected.
      if (loader == null)
      {
         AbstractGenericPayload payload = new GenericPayloadOne(header, buffer);
         payload.setType(type);

         return payload;
      }

      return loader.load(header, buffer);
   }

   public Payload load(NmxHeader header, ByteArray guts, int offsetToPayload) throws IOException
   {
      // Same dispatch as the stream form, except that guts and the offset are passed along as they
      // are, without reading a separate buffer.
      NmxField type = getType(guts, offsetToPayload);
      PayloadLoader loader = getLoader(type);
      if (loader == null)
      {
         AbstractGenericPayload payload = new GenericPayloadOne(header, guts, offsetToPayload);
         payload.setType(type);

         return payload;
      }

      return loader.load(header, guts, offsetToPayload);
   }

    /**
     * Loads the name field at index 2 of guts, whatever the payload offset. If that field is
     * tokenized, not yet string ready and token ready, its tokens are first cleared. If it is
     * still not string ready, the header's tokens are applied; this step is skipped for a null
     * header. A null field is returned as is.
     */
    NmxField getName(ByteArray guts, NmxHeader header) {
        NmxField name = NmxFieldFactory.load(guts, 2);
        if ((name != null) && (NmxField.isTokenized(guts, 2)))
        {
            if ((!name.isStringReady()) && (name.isTokenReady()))
            {
                name.setTokens(null);

                if ((!name.isStringReady()) && (header != null)) {
                    name.setTokens(header.getTokens());
                }
            }
        }

        return name;
    }

   public NmxField readType(ByteArray guts, int offset)
   {
      // Adds offset to the value from PayloadOneHeader.getOffsetToType: with offset 10 and a
      // returned 4, the field is loaded from index 14.
      int offsetToType = offset + getOffsetToType(guts, offset);
      return NmxFieldFactory.load(guts, offsetToType);
   }

   private int getOffsetToType(ByteArray guts, int payldIndex)
   {
      return PayloadOneHeader.getOffsetToType(guts, payldIndex);
   }

   /**
    * Loads at the value getOffsetToType returns, without adding offset as readType does;
    * load(NmxHeader, ByteArray, int) dispatches on this result.
    */
   public NmxField getType(ByteArray guts, int offset)
   {
      return NmxFieldFactory.load(guts, getOffsetToType(guts, offset));
   }

   public int getPayloadHeaderSize(ByteArray guts, int offset)
   {
      // Sums the offset of the extension header block, two more bytes, and the block's own size: a
      // block at 20 holding 6 bytes gives 20 + 2 + 6 = 28.
      return PayloadOneHeader.getOffsetToExtHdrBlk(guts, offset) + 2 + PayloadOneHeader.getExtHdrBlkSize(guts, offset);
   }
}
