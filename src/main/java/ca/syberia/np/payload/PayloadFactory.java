package ca.syberia.np.payload;

import ca.syberia.np.NPHeader;
import ca.syberia.np.NPPacket;
import ca.syberia.np.exception.TypeAlreadyRegisteredException;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/** Singleton Factory for creating Payloads from Types.
 * Payloads do not need to know about other Payload's.
 * Using Singleton because only want 1 mapping for each Payload type.
 */
public class PayloadFactory {
    /** factory is a singleton **/
    private static PayloadFactory m_instance = null;      // Singleton

    /** maps Token types to PayloadLoaders */
    private HashMap m_typeLoaderMap;

    // Here is where core type Payloads get registered.
    // Other types must be regsistered manually.
    public PayloadFactory() {

        m_typeLoaderMap = new HashMap();

        try {
            registerLoader( new PayloadLoader() {
                public Payload load( final NPHeader header, final DataInput stream )
                        throws UnknownObjectTypeException, IOException {

                    return new NmxpTimeSeriesPayload( header, stream );
                }

                public Payload load( final NPHeader header, final byte[] buffer )
                        throws UnknownObjectTypeException, IOException {

                    return new NmxpTimeSeriesPayload( header, buffer );
                }

                public Payload load( final NPHeader header, final ByteArray buffer, final int offsetToPayload ) {

                    return new NmxpTimeSeriesPayload( header, buffer, offsetToPayload );
                }
            },
                    NmxpTimeSeriesPayload.TYPE_STRING );
        } catch ( final TypeAlreadyRegisteredException e ) {
            // Can't happen
        }
        try {
            registerLoader( new PayloadLoader() {
                public Payload load( final NPHeader header, final DataInput stream )
                        throws UnknownObjectTypeException, IOException {

                    return new SteimTimeSeriesPayload( header, stream );
                }

                public Payload load( final NPHeader header, final byte[] buffer )
                        throws UnknownObjectTypeException, IOException {

                    return new SteimTimeSeriesPayload( header, buffer );
                }

                public Payload load( final NPHeader header, final ByteArray buffer, final int offsetToPayload ) {

                    return new SteimTimeSeriesPayload( header, buffer, offsetToPayload );
                }
            },
                    SteimTimeSeriesPayload.TYPE_STRING );
        } catch ( final TypeAlreadyRegisteredException e ) {
            // Can't happen
        }

        try {
            registerLoader( new PayloadLoader() {
                public Payload load( final NPHeader header, final DataInput stream )
                        throws UnknownObjectTypeException, IOException {

                    return new ca.syberia.np.payload.BinaryRDFPayload( header, stream );
                }

                public Payload load( final NPHeader header, final byte[] buffer )
                        throws UnknownObjectTypeException, IOException {

                    return new ca.syberia.np.payload.BinaryRDFPayload( header, buffer );
                }

                public Payload load( final NPHeader header, final ByteArray buffer, final int offsetToPayload )
                        throws UnknownObjectTypeException {

                    return new ca.syberia.np.payload.BinaryRDFPayload( header, buffer, offsetToPayload );
                }
            },
                    ca.syberia.np.payload.BinaryRDFPayload.TYPE_STRING );
        } catch ( final TypeAlreadyRegisteredException e ) {
            // Can't happen
        }
        try {
            registerLoader( new PayloadLoader() {
                public Payload load( final NPHeader header, final DataInput stream )
                        throws IOException {

                    return new ca.syberia.np.payload.TokenDictionaryPayload( header, stream );
                }

                public Payload load( final NPHeader header, final byte[] buffer )
                        throws IOException {

                    return new ca.syberia.np.payload.TokenDictionaryPayload( header, buffer );
                }

                public Payload load( final NPHeader header, final ByteArray buffer, final int offsetToPayload ) {

                    return new ca.syberia.np.payload.TokenDictionaryPayload( header, buffer, offsetToPayload );
                }
            },
                    ca.syberia.np.payload.TokenDictionaryPayload.TYPE_STRING );
        } catch ( final TypeAlreadyRegisteredException e ) {
            // Can't happen
        }

        try {
            registerLoader( new PayloadLoader() {
                public Payload load( final NPHeader header, final DataInput stream )
                        throws UnknownObjectTypeException, IOException {

                    return new ca.syberia.np.payload.TurtlePayload( header, stream );
                }

                public Payload load( final NPHeader header, final byte[] buffer )
                        throws UnknownObjectTypeException, IOException {

                    return new ca.syberia.np.payload.TurtlePayload( header, buffer );
                }

                public Payload load( final NPHeader header, final ByteArray buffer, final int offsetToPayload ) {

                    return new ca.syberia.np.payload.TurtlePayload( header, buffer, offsetToPayload );
                }
            },
                    ca.syberia.np.payload.TurtlePayload.TYPE_STRING );
        } catch ( final TypeAlreadyRegisteredException e ) {
            // Can't happen
        }
    }

    /** Singleton pattern, only one PayloadFactory should be created.
     * @return Single PayloadFactory instance.
     */
    public static PayloadFactory instance() {

        if ( m_instance == null ) {
            m_instance = new PayloadFactory();
        }
        return m_instance;
    }

    /** Registers a PayloadLoader for the given Type. When a Payload is read with this Type
     * it will be handed off to the PayloadLoader.
     * @param loader PayloadLoader for the Type
     * @param type Type of payload the PayloadLoader will load
     * @throws TypeAlreadyRegisteredException If Type is already registered.
     */
    public void registerLoader( final PayloadLoader loader, final Token type )
            throws TypeAlreadyRegisteredException {

        if ( m_typeLoaderMap.containsKey( type ) ) {
            throw new TypeAlreadyRegisteredException( type.getString() );
        }
        m_typeLoaderMap.put( type, loader );
    }

    /** Returns whether given Type already has a PayloadLoader registered.
     *
     * @param type Type to test
     * @return True if type is already registered, false otherwise
     */
    public boolean isRegistered( final String type ) {

        return findToken( type ) != null;
    }

    /** finds the registered Token whose string matches type, null if none. */
    private Token findToken( final String type ) {

        final Iterator it = m_typeLoaderMap.keySet().iterator();
        while ( it.hasNext() ) {
            final Token token = (Token) it.next();
            if ( token.getString().equals( type ) ) {
                return token;
            }
        }
        return null;
    }

    /** gets loader for type, null if no loader is registered for type. */
    public PayloadLoader getLoader( final Token type ) {

        return (PayloadLoader) m_typeLoaderMap.get( type );
    }

    /** Removes loader for the given Type.
     * @param type Type
     */
    public void removeLoader( final String type ) {
        final Token token = findToken( type );
        if ( token != null ) {
            m_typeLoaderMap.remove( token );
        }
    }


    /** Creates a Payload of the correct implementation using the Type.
     * Passes parent NPPacket's NPHeader on to PayloadLoader.
     * @param parent that Payload belongs to
     * @param stream The DataInputStream to read the Payload from
     * @param size Size of Payload contents to read
     * @return Payload object
     * @throws IOException On IO error
     * @throws UnknownObjectTypeException When object can not be loaded
      */
    public Payload load( final NPPacket parent, final DataInput stream, final int size )
            throws IOException, UnknownObjectTypeException {

        return load( parent.getHeader(), stream, size );
    }

    /** Creates a Payload of the correct implementation using the Type.
     * @param header NPHeader of parant NPPacket
     * @param stream The DataInputStream to read the Payload from
     * @param size Size of Payload contents to read
     * @return Payload object
     * @throws IOException On IO error
     * @throws UnknownObjectTypeException When object can not be loaded
     */
    public Payload load( final NPHeader header, final DataInput stream, final int size )
            throws IOException, UnknownObjectTypeException {

        // Put all the Payload bytes in a common byte array
        final byte[] buffer = new byte[size];
        try {
            stream.readFully( buffer );
        } catch ( final EOFException e ) {
            Log.report( this, 4, 1, "Payload size " + size + " was not available for reading." );
            throw new IOException( "Payload size " + size + " was not available for reading:" );
        }

        // Read off type of Payload
        final Token type = Payload.getType( buffer, 0 );

        // Find loaded for Type and use it or create a GenericPayload is no loader exists
        final PayloadLoader loader = getLoader( type );

        if ( loader == null ) {

            // Payload with type that has no PayloadLoader.
            // Create a GenericPayload to represent to this Payload
            final GenericPayload payload = new GenericPayload( header, buffer );
            payload.setType( type );
            return payload;
        } else {
            // Payload with a Loader, so use it to construct and Payload subclass.
            return loader.load( header, buffer );
        }
    }

    /** Creates a Payload of the correct implementation using the Type.
     * Given ByteArray guts contains the entire NPPacket.
     * @param header NPHeader of parent NPPacket
     * @param guts ByteArray containing NPPacket's bytes
     * @param offsetToPayload offset to Payload's 1st byte
     * @return Payload object
     * @throws IOException On IO error
     */
    public Payload load( final NPHeader header, final ByteArray guts, final int offsetToPayload )
            throws IOException {

        // Read off type of Payload
        final Token type = Payload.getType( guts, offsetToPayload );

        // Find loaded for Type and use it or create a GenericPayload is no loader exists
        final PayloadLoader loader = getLoader( type );

        if ( loader == null ) {

            // Payload with type that has no PayloadLoader.
            // Create a GenericPayload to represent to this Payload
            final GenericPayload payload = new GenericPayload( header, guts, offsetToPayload );
            payload.setType( type );
            return payload;
        } else {
            // Payload with a Loader, so use it to construct and Payload subclass.
            return loader.load( header, guts, offsetToPayload );
        }
    }
}
