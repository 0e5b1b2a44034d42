/*
 * Maps payload type fields to loaders that build the matching payload-two classes, and turns raw
 * payload bytes into payload objects. The constructor registers five built-in types, and each
 * loader offers three entry points: a DataInput, a byte array, or a ByteArray with an offset. Both
 * load methods read the type from the payload bytes with PayloadTwoHeader.readType and look up a
 * loader by that field. When no loader is registered, they fall back to a GenericPayloadTwo tagged
 * with the type that was read. Registration rejects a type already present. Lookups by string scan
 * the keys, while getLoader relies on the map's equality for NmxField.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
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
import java.util.HashMap;
import java.util.Iterator;

public class PayloadTwoFactory extends AbstractPayloadFactory
{
    /**
     * The shared factory, created lazily by instance().
     */
    private static PayloadTwoFactory m_instance = null;

    /**
     * Raw map from an NmxField type to its PayloadLoader. getLoader matches keys by NmxField
     * equality, while findType matches them by getString().
     */
    private final HashMap m_typeLoaderMap;

    public PayloadTwoFactory()
    {
        m_typeLoaderMap = new HashMap();

        // register standard payloads
        try
        {
            // The two time-series loaders cast the header to NpHeader, so loading them with any
            // other NmxHeader kind throws ClassCastException.
            PayloadLoader loader = new PayloadLoader()
            {
                public Payload load(NmxHeader header, DataInput stream)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new NmxpTimeSeriesPayloadTwo((NpHeader) header,
                            stream);
                }

                public Payload load(NmxHeader header, byte[] buffer)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new NmxpTimeSeriesPayloadTwo((NpHeader) header,
                            buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer,
                        int offsetToPayload)
                {
                    return new NmxpTimeSeriesPayloadTwo((NpHeader) header,
                            buffer, offsetToPayload);
                }
            };
            // The map is new, so this exception can arise only if two of the built-in type
            // constants are equal. The empty catch then drops the later loader and construction
            // goes on.
            registerLoader(loader, AbstractNmxpTimeSeriesPayload.TYPE);
        }
        catch (TypeAlreadyRegisteredException e)
        {
        }
        try
        {
            PayloadLoader loader = new PayloadLoader()
            {
                public Payload load(NmxHeader header, DataInput stream)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new SteimTimeSeriesPayloadTwo((NpHeader) header,
                            stream);
                }

                public Payload load(NmxHeader header, byte[] buffer)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new SteimTimeSeriesPayloadTwo((NpHeader) header,
                            buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer,
                        int offsetToPayload)
                {
                    return new SteimTimeSeriesPayloadTwo((NpHeader) header,
                            buffer, offsetToPayload);
                }
            };
            registerLoader(loader, AbstractSteimTimeSeriesPayload.TYPE_STRING);
        }
        catch (TypeAlreadyRegisteredException e)
        {
        }
        try
        {
            // The binary RDF, token dictionary and Turtle loaders pass the header through uncast,
            // so they accept any NmxHeader.
            PayloadLoader loader = new PayloadLoader()
            {
                public Payload load(NmxHeader header, DataInput stream)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new BinaryRdfPayloadTwo(header, stream);
                }

                public Payload load(NmxHeader header, byte[] buffer)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new BinaryRdfPayloadTwo(header, buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer,
                        int offsetToPayload) throws UnknownPayloadTypeException
                {
                    return new BinaryRdfPayloadTwo(header, buffer,
                            offsetToPayload);
                }
            };
            registerLoader(loader, AbstractBinaryRdfPayload.TYPE);
        }
        catch (TypeAlreadyRegisteredException e)
        {
        }
        try
        {
            PayloadLoader loader = new PayloadLoader()
            {
                public Payload load(NmxHeader header, DataInput stream)
                        throws IOException
                {
                    return new TokenDictionaryPayloadTwo(header, stream);
                }

                public Payload load(NmxHeader header, byte[] buffer)
                        throws IOException
                {
                    return new TokenDictionaryPayloadTwo(header, buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer,
                        int offsetToPayload)
                {
                    return new TokenDictionaryPayloadTwo(header, buffer,
                            offsetToPayload);
                }
            };
            registerLoader(loader, AbstractTokenDictionaryPayload.TYPE);
        }
        catch (TypeAlreadyRegisteredException e)
        {
        }
        try
        {
            PayloadLoader loader = new PayloadLoader()
            {
                public Payload load(NmxHeader header, DataInput stream)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new TurtlePayloadTwo(header, stream);
                }

                public Payload load(NmxHeader header, byte[] buffer)
                        throws UnknownPayloadTypeException, IOException
                {
                    return new TurtlePayloadTwo(header, buffer);
                }

                public Payload load(NmxHeader header, ByteArray buffer,
                        int offsetToPayload)
                {
                    return new TurtlePayloadTwo(header, buffer, offsetToPayload);
                }
            };
            registerLoader(loader, AbstractTurtlePayload.TYPE);
        }
        catch (TypeAlreadyRegisteredException e)
        {
        }

    }

    /**
     * The factory is created on the first call and returned on every later call. The public
     * constructor still lets callers build separate factories with their own registrations, which
     * this shared one does not see.
     */
    public static PayloadTwoFactory instance()
    {
        if (m_instance == null)
        {
            m_instance = new PayloadTwoFactory();
        }

        return m_instance;

    }

    /**
     * A duplicate is refused by key equality, and the existing loader is never overwritten, so
     * replacing a type needs removeLoader first.
     */
    public void registerLoader(PayloadLoader loader, NmxField type)
            throws TypeAlreadyRegisteredException
    {
        if (m_typeLoaderMap.containsKey(type))
            throw new TypeAlreadyRegisteredException(type.getString());

        m_typeLoaderMap.put(type, loader);

    }

    /**
     * Checks by type string, unlike getLoader, which needs an equal NmxField.
     */
    public boolean isRegistered(String type)
    {
        return findType(type) != null;
    }

    /**
     * The registered type whose string is the given one, or null.
     */
    private NmxField findType(String type)
    {
        // Linear scan over every key. If several keys share a string, which one is returned
        // follows HashMap iteration order.
        Iterator it = m_typeLoaderMap.keySet().iterator();
        while (it.hasNext())
        {
            NmxField key = (NmxField) it.next();
            if (key.getString().equals(type))
                return key;
        }
        return null;
    }

    /**
     * Returns null when no loader is registered; both load methods turn that case into a generic
     * payload.
     */
    public PayloadLoader getLoader(NmxField type)
    {
        return (PayloadLoader) m_typeLoaderMap.get(type);
    }

    /**
     * Does nothing when no registered type has this string.
     */
    public void removeLoader(String type)
    {
        NmxField key = findType(type);
        if (key != null)
            m_typeLoaderMap.remove(key);
    }

    /**
     * Copies exactly size bytes off the stream first, so the type is parsed from the copy at
     * offset 0. The loader's byte-array form is then used, because the stream has already moved
     * past the payload. A negative size throws NegativeArraySizeException.
     */
    public Payload load(NmxHeader header, DataInput stream, int size)
            throws IOException, UnknownPayloadTypeException
    {

        // read data for payload into buffer
        byte[] buffer = new byte[size];
        try
        {
            stream.readFully(buffer);
        }
        catch (EOFException e)
        {
            // Only a short stream is caught here; it is logged and rethrown as a plain
            // IOException. Other IOExceptions from readFully pass straight up.
            Log.report(this, 4, 1, "Payload size " + size
                    + " was not available for reading.");
            throw new IOException("Payload size " + size
                    + " was not available for reading:");
        }

        NmxField type = PayloadTwoHeader.readType(buffer, 0);

        PayloadLoader loader = getLoader(type);
        // Unknown types still load: a GenericPayloadTwo is built over the bytes, and the type read
        // from them is set on it explicitly.
        if (loader == null)
        {
            AbstractGenericPayload payload = new GenericPayloadTwo(header,
                    buffer);
            payload.setType(type);
            return payload;
        }
        else
            return loader.load(header, buffer);

    }

    /**
     * No bytes are copied here. The type is read at offsetToPayload, and the loader's ByteArray
     * form, or the generic payload, gets the same guts and offset.
     */
    public Payload load(NmxHeader header, ByteArray guts, int offsetToPayload)
            throws IOException
    {
        NmxField type = PayloadTwoHeader.readType(guts, offsetToPayload);
        PayloadLoader loader = getLoader(type);
        if (loader == null)
        {
            AbstractGenericPayload payload = new GenericPayloadTwo(header,
                    guts, offsetToPayload);
            payload.setType(type);
            return payload;
        }
        else
            return loader.load(header, guts, offsetToPayload);

    }

    /**
     * These build payloads directly rather than through the map, so removing or replacing a
     * registered loader does not change what they return.
     */
    public AbstractBinaryRdfPayload createBinaryRdf(NmxHeader header,
            NmxField name)
    {
        return new BinaryRdfPayloadTwo(header, name);
    }

    public AbstractSteimTimeSeriesPayload createSteim(NmxHeader header,
            ByteArray steimData, short sampleRate, int numSamples)
    {
        return new SteimTimeSeriesPayloadTwo(header, steimData, sampleRate,
                numSamples);
    }

}
