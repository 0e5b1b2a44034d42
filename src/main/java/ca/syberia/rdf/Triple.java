/*
 * Holds one RDF-style statement (a subject, a predicate and a typed object) and converts it to and
 * from a compact binary form. The first byte packs the object type code into its low four bits.
 * Bit 0x80 marks a present subject and bit 0x40 marks an rdf:value predicate. The subject follows
 * only if present, then the predicate unless it is rdf:value, then the object encoded by its type.
 * Instance methods cache each part's byte size and the hash code, and clear them whenever a part
 * changes. Static methods read sizes, offsets, subject and predicate straight from a serialized
 * buffer at an address, using the same layout as write and read.
 */
package ca.syberia.rdf;

import ca.syberia.field.FieldException;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.LocationField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.field.TokenDictionary;
import ca.syberia.field.TokenUnavailableException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Triple
{
    /**
     * An object string that starts with either prefix is treated as a URI reference rather than a
     * literal by isLiteral(NmxField). The match is a case-sensitive startsWith.
     */
    private static final String[] KNOWN_URIREF_PREFIXES = { "http://", "file://" };

    
    /**
     * Object Type masks for first byte.
     * First nibble is equal to Object Type.
     */
    private static final byte OBJECT_TYPE_MASK = (byte) 0x0f;

    /**
     * Present Subject check mask for first byte.
     * Bit 8 is set if a Subject is present ie. !null.
     */
    private static final byte IS_SUBJECT_PRESENT_MASK = (byte) 0x80;

    /**
     * The predicate is tested for rdfValue is the following bit is set in the first byte.
     * Bit 7 is set if the Predicate is rdfValue.
     */
    private static final byte IS_RDF_VALUE_PREDICATE_MASK = (byte) 0x40;


    /**
     * objectXXX values to make the code a little more readable...
     */
    public static final byte OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE  = 0x00;
    public static final byte OBJECT_STRING          = 0x01;
    public static final byte OBJECT_FLOAT           = 0x02;
    public static final byte OBJECT_DOUBLE          = 0x03;
    public static final byte OBJECT_BYTE            = 0x04;
    public static final byte OBJECT_SHORT           = 0x05;
    public static final byte OBJECT_INTEGER         = 0x06;
    public static final byte OBJECT_LONG            = 0x07;
    public static final byte OBJECT_BOOLEAN         = 0x08;
    public static final byte OBJECT_LOCATION        = 0x09;
    public static final byte OBJECT_IPADDRESS       = 0x0A;
    public static final byte OBJECT_NANOSECONDS     = 0x0B;
    public static final byte OBJECT_URI_REFERENCE_DOMAIN_RELATIVE   = 0x0C;

    /**
     * The object type codes as an enumeration, in code order. Each constant holds the code that
     * goes in the low nibble of the first byte.
     */
    public enum ObjectType
    {
        /**
         * The constants are declared in code order, so each ordinal equals its code, from 0 to 12.
         */
        URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE( OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE ),
        STRING( OBJECT_STRING ),
        FLOAT( OBJECT_FLOAT ),
        DOUBLE( OBJECT_DOUBLE ),
        BYTE( OBJECT_BYTE ),
        SHORT( OBJECT_SHORT ),
        INTEGER( OBJECT_INTEGER ),
        LONG( OBJECT_LONG ),
        BOOLEAN( OBJECT_BOOLEAN ),
        LOCATION( OBJECT_LOCATION ),
        IPADDRESS( OBJECT_IPADDRESS ),
        NANOSECONDS( OBJECT_NANOSECONDS ),
        URI_REFERENCE_DOMAIN_RELATIVE( OBJECT_URI_REFERENCE_DOMAIN_RELATIVE );

        private final byte m_code;

        private ObjectType( byte code )
        {
            m_code = code;
        }

        /**
         * @return the code of this type as written in the first byte of a triple.
         */
        public byte getCode()
        {
            return m_code;
        }
    }

  /**
    * The string labels for object types which can be used to debug and test readibility.
    */
    protected static final String[] OBJECT_TYPE_LABELS =
    {
              "URI Reference",
              "String Literal",
              "IEEE Float (4-byte)",
              "IEEE Float (8-byte)",
              "Signed Byte",
              "Signed Short",
              "Signed Integer",
              "Signed Long",
              "Boolean",
              "Location",
              "IP Address",
              "Nanoseconds",
              "URI Reference(domain)"
    };


    /**
     * Every type setter overwrites this flag. After any setter runs, it is false for the two
     * URI-reference codes and true for every other type.
     */
    private boolean m_literal = false;

    private NmxField          m_subject;
                              /**
                               * Caches the presence test, which is false for the blank token. read
                               * overwrites it from the flag bit in the first byte.
                               */
                              private boolean m_subjectPresent;
                              /**
                               * The size fields hold -1 until computed. Each setter of the
                               * matching part, and setTokens, resets them to -1 so the next size()
                               * call recomputes.
                               */
                              private int m_subjectSize = -1; //cached value
    private NmxField          m_predicate;
                              private int m_predicateSize = -1; //cached value
    private NmxField          m_object;
                              private int m_objectSize = -1; //cached value
    /**
     * Holds a type code from 0x00 to 0x0C, written to the low nibble of the first byte. It decides
     * how the object is sized, written and read.
     */
    private byte              m_objectType;
    private TokenDictionary   m_tokens;
    /**
     * Takes part in equals but not in hashCode. write and read do not carry it, so a triple built
     * from a stream starts with it false.
     */
    boolean                   m_mandatory;
    /**
     * Holds the cached hash, where 0 means not yet computed. Every setter of a part resets it to
     * 0.
     */
    private int               m_hash = 0;

    /**
     * For subclasses that keep the parts in their own form and set the fields themselves.
     */
    protected Triple()
    {
    }

    /**
     * Copies every field, including the cached sizes and hash. The parts are assigned by
     * reference, so the copy and the source share the same subject, predicate and object
     * instances.
     */
    public Triple( Triple triple )
    {
        m_literal           = triple.m_literal;
        m_subject           = triple.m_subject;
        m_subjectPresent    = triple.isSubjectPresent();
        m_subjectSize       = triple.m_subjectSize;
        m_predicate         = triple.m_predicate;
        m_predicateSize     = triple.m_predicateSize;
        m_object            = triple.m_object;
        m_objectSize        = triple.m_objectSize;
        m_objectType        = triple.m_objectType;
        m_tokens            = triple.m_tokens;
        m_mandatory         = triple.m_mandatory;
        m_hash              = triple.m_hash;
    }

    /**
     * Uses the blank token as subject, which counts as absent, so no subject bytes are written.
     */
    public Triple( NmxField aPredicate, NmxField anObject, boolean isLiteral )
    {
        this( Token.BLANK_TOKEN, aPredicate, anObject, isLiteral );
    }

    public Triple( NmxField aPredicate, String anObject, boolean isLiteral )
    {
        this( aPredicate, NmxFieldFactory.load(anObject), isLiteral );
    }

    public Triple( String aSubject, String aPredicate, String anObject, boolean isLiteral )
    {
        this( NmxFieldFactory.load(aSubject), NmxFieldFactory.load(aPredicate), NmxFieldFactory.load(anObject), isLiteral );
    }

    /**
     * Defaults isLiteral to true. An object starting with a known prefix still becomes a URI
     * reference.
     */
    public Triple( String aSubject, String aPredicate, String anObject )
    {
        this( NmxFieldFactory.load(aSubject), NmxFieldFactory.load(aPredicate), NmxFieldFactory.load(anObject), true );
    }

    public Triple( String aSubject, String aPredicate, NmxField anObject )
    {
        this( NmxFieldFactory.load(aSubject), NmxFieldFactory.load(aPredicate), anObject, true );
    }

    public Triple( String aSubject, String aPredicate, NmxField anObject, boolean isLiteral )
    {
        this( NmxFieldFactory.load(aSubject), NmxFieldFactory.load(aPredicate), anObject, isLiteral );
    }

    public Triple( NmxField aSubject, NmxField aPredicate, String anObject )
    {
        this( aSubject, aPredicate, NmxFieldFactory.load(anObject), true );
    }

    public Triple( NmxField aSubject, NmxField aPredicate, NmxField anObject )
    {
        this( aSubject, aPredicate, anObject, true );
    }

    public Triple( NmxField aSubject, NmxField aPredicate, NmxField anObject, boolean isLiteral )
    {
        setLiteral( isLiteral );       
        setObjectType( anObject );
        setSubject( aSubject );
        setPredicate( aPredicate );
        setObject( anObject );
    }

    /**
     * Takes the type code as given and derives the literal flag from it. writeObject casts and
     * encodes by this code, so the object must match it, for example an NmxNumber for
     * OBJECT_INTEGER.
     */
    public Triple( NmxField aSubject, NmxField aPredicate, NmxField anObject, byte objectType )
    {
        setObjectType( objectType );
        setSubject( aSubject );
        setPredicate( aPredicate );
        setObject( anObject );
    }

    /**
     * The same as the byte form, with the type given by its enumeration constant.
     */
    public Triple( NmxField aSubject, NmxField aPredicate, NmxField anObject, ObjectType objectType )
    {
        this( aSubject, aPredicate, anObject, objectType.getCode() );
    }

    public Triple( DataInput stream )  throws IOException
    {
        this( stream, null );
    }

    /**
     * Stores the dictionary before the stream is parsed. read does not consult it, so token
     * objects are resolved only later, through getObjectField or setTokens.
     */
    protected Triple( DataInput stream, TokenDictionary tokens )  throws IOException
    {
        m_tokens = tokens;
        read( stream );
    }

    public boolean isMandatory()
    {
        return m_mandatory;
    }

    public void setMandatory( boolean isMandatory )
    {
        m_mandatory = isMandatory;
    }

    /**
     * Passes the dictionary to each part that is ready in exactly one of its two forms. A null
     * dictionary is ignored and the current one kept. The predicate must already be set, since it
     * is dereferenced without a null check.
     */
    public void setTokens( TokenDictionary tokens )
    {
        if ( tokens == null )
        {
            return;
        }
        m_tokens = tokens;
        // The && terms bind before ||, so this reads as: the subject is not null and is ready in
        // exactly one of its token or string forms. A field ready in both forms, or in neither, is
        // left as it is.
        if ( getSubjectField() != null &&
             !getSubjectField().isStringReady() &&
             getSubjectField().isTokenReady() ||
             getSubjectField() != null &&
             !getSubjectField().isTokenReady() &&
             getSubjectField().isStringReady() )
        {
            m_subjectSize = -1;
            getSubjectField().setTokens( m_tokens );
        }

        if ( !getPredicateField().isStringReady() &&
             getPredicateField().isTokenReady() ||
             !getPredicateField().isTokenReady() &&
             getPredicateField().isStringReady() )
        {
            m_predicateSize = -1;
            getPredicateField().setTokens( m_tokens );
        }

        // Only string-like object types hold token-capable fields. Numbers, booleans, locations,
        // addresses and times never receive the dictionary.
        if ( getObjectType() == OBJECT_STRING ||
             getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE  ||
             getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_RELATIVE  )
        {
            NmxField object = getObjectField();
            if ( !object.isStringReady() &&
                 object.isTokenReady() ||
                 !object.isTokenReady() &&
                 object.isStringReady() )
            {
                m_objectSize = -1;
                object.setTokens( m_tokens );
            }
        }
    }

    public TokenDictionary getTokens()
    {
        return m_tokens;
    }

    public NmxField getSubjectField()
    {
        return m_subject;
    }

    public String getSubject()
    {
        return getSubjectField().getString();
    }

    public boolean isLiteral()
    {
        return m_literal;
    }

    protected void setLiteral( boolean b )
    {
        m_literal = b;
    }

    protected static boolean isLiteral( NmxField field )
    {
        String string = field.getString();
        for ( int i = 0; i < KNOWN_URIREF_PREFIXES.length; i++ )
        {
            if ( string.startsWith( KNOWN_URIREF_PREFIXES[i] ) )
            {
                return false;
            }
        }
        return true;
    }

    public void setSubject( String aSubject )
    {
        setSubject( NmxFieldFactory.load(aSubject) );
    }

    /**
     * Rejects null, clears the cached subject size and hash, and recomputes presence. Passing the
     * blank token makes the subject absent.
     */
    public void setSubject( NmxField aSubject )
    {
        if ( aSubject == null )
        {
            throw new IllegalArgumentException("Subject cannot be null");
        }
        m_subjectSize = -1;
        m_hash = 0;
        m_subject = aSubject;
        m_subjectPresent = isSubjectPresent( m_subject );
    }

    public NmxField getPredicateField()
    {
        return m_predicate;
    }

    public String getPredicate()
    {
        return getPredicateField().getString();
    }

    public void setPredicate( String aPredicate )
    {
        setPredicate( NmxFieldFactory.load(aPredicate) );
    }

    /**
     * Accepts any value, including null, and clears the cached predicate size and hash.
     */
    public void setPredicate( NmxField aPredicate )
    {
        m_predicateSize = -1;
        m_hash = 0;
        m_predicate = aPredicate;
    }

    /**
     * For string-like types, a Token that is token-ready but not string-ready gets the stored
     * dictionary attached before it is returned. Callers such as equals, getObject, isReady and
     * write therefore can change the token's state through this getter.
     */
    public NmxField getObjectField()
    {
        if ( m_object == null )
        {
            return null;
        }

        if (    getObjectType() == OBJECT_STRING ||
                getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE  ||
                getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_RELATIVE  )
        {
            if ( m_object instanceof Token )
            {
                Token objString = (Token) m_object;
                if ( m_tokens != null &&
                    objString.isTokenReady() &&
                    !objString.isStringReady() )
                {
                    objString.setTokens( m_tokens );
                }
                return objString;
            }
       }

        return m_object;
    }

    public String getObject()
    {
        return getObjectField().getString();
    }

    public void setObject( NmxField obj )
    {
        m_objectSize = -1;
        m_hash = 0;
        m_object = obj;
    }

    public byte getObjectType()
    {
        return m_objectType;
    }

    /**
     * Maps the object's class to a type code. A string or token becomes OBJECT_STRING only when
     * both the current flag and the prefix test say literal; otherwise it becomes a URI reference.
     * Any unmatched class falls back to OBJECT_STRING.
     */
    private void setObjectType( NmxField obj )
    {
        if ( obj instanceof NmxString ||
             obj instanceof Token )
        {
            if ( isLiteral() && isLiteral( obj ) )
            {
                setLiteral( true );
                setObjectType( OBJECT_STRING );
            }
            else
            {
                setLiteral( false );
                setObjectType( OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE  );
            }
        }
        else if ( obj instanceof NmxNumber )
        {
            setObjectType( getObjectTypeForNumber( (NmxNumber) obj ) );
        }
        else if ( obj instanceof NmxBoolean )
        {
            setObjectType( OBJECT_BOOLEAN );
        }
        else if ( obj instanceof LocationField )
        {
            setObjectType( OBJECT_LOCATION );
        }
        else if ( obj instanceof IpAddressField )
        {
            setObjectType( OBJECT_IPADDRESS );
        }
        else if ( obj instanceof NmxTime )
        {
            setObjectType( OBJECT_NANOSECONDS );
        }
        else
        {
            setObjectType( OBJECT_STRING );
        }
    }

    /**
     * Tests byte, short, int, long and float in that order and takes the first match. A number
     * matching none of them is coded as OBJECT_DOUBLE, which is 8 bytes on the wire.
     */
    private byte getObjectTypeForNumber( NmxNumber number )
    {
        if ( number.isNumberByte() )
        {
            return OBJECT_BYTE;
        }
        else if ( number.isNumberShort() )
        {
            return OBJECT_SHORT;
        }
        else if ( number.isNumberInteger() )
        {
            return OBJECT_INTEGER;
        }
        else if ( number.isNumberLong() )
        {
            return OBJECT_LONG;
        }
        else if ( number.isNumberFloat() )
        {
            return OBJECT_FLOAT;
        }
        return OBJECT_DOUBLE;
    }

    /**
     * Resets the literal flag on every type change: false for codes 0x00 and 0x0C, true for all
     * others. The flag therefore follows the last type set.
     */
    private void setObjectType( byte type )
    {
        if ( type == OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE  ||
             type == OBJECT_URI_REFERENCE_DOMAIN_RELATIVE  )
        {
            setLiteral( false );
        }
        else
        {
            setLiteral( true );
        }

        m_objectType = type;
    }

    /**
     * Returns false when the subject or predicate exists but lacks its string form, when the
     * object is null, or when a string-like object lacks its string form. Non-string objects
     * always count as ready.
     */
    public boolean isReady()
    {
        if ( ( getSubjectField() != null &&
               !getSubjectField().isStringReady() ) ||
             ( getPredicateField() != null &&
               !getPredicateField().isStringReady() ) ||
               getObjectField() == null )
        {
            return false;
        }
        if ( ( getObjectType() == OBJECT_STRING ||
               getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE  ||
               getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_RELATIVE  ) &&
             !getObjectField().isStringReady() )
        {
            return false;
         }
        return true;
    }

    /**
     * Returns true as soon as the subject or predicate is token-ready. Otherwise only string-like
     * objects are checked, and any other type gives false.
     */
    public boolean isTokenized()
    {
        if ( isSubjectTokenized() ||
             isPredicateTokenized() )
        {
            return true;
        }
        else if ( getObjectType() == OBJECT_STRING ||
                  getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE  ||
                  getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_RELATIVE  )
        {
            return getObjectField().isTokenReady();
        }
        return false;
    }

    public boolean isSubjectTokenized()
    {
        return getSubjectField().isTokenReady();
    }

    public boolean isPredicateTokenized()
    {
        return getPredicateField().isTokenReady();
    }

    /**
     * Goes through getObjectField, so asking can attach the dictionary to a token object.
     */
    public boolean isObjectTokenized()
    {
        if ( getObjectType() == OBJECT_STRING ||
             getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE  ||
             getObjectType() == OBJECT_URI_REFERENCE_DOMAIN_RELATIVE  )
        {
            return getObjectField().isTokenReady();
        }
        return false;
    }

    /**
     * Compares the literal flag, the subject, predicate and object fields
     * and the mandatory flag.
     */
    public boolean equals( Object obj )
    {
        if ( !( obj instanceof Triple ) )
        {
            return false;
        }
        Triple that = (Triple) obj;
        // The object comparison also goes through getObjectField and may attach this triple's
        // dictionary. The type code is not compared directly, only the literal flag and the
        // fields.
        return isLiteral() == that.isLiteral() &&
               EqualsHelper.equalsCheckingNull( that.getSubjectField(), getSubjectField() ) &&
               EqualsHelper.equalsCheckingNull( that.getPredicateField(), getPredicateField() ) &&
               EqualsHelper.equalsCheckingNull( that.getObjectField(), getObjectField() ) &&
               that.isMandatory() == isMandatory();
    }

    /**
     * Gives the byte count that write produces. For example, a 5-byte subject, an rdf:value
     * predicate (0 bytes) and an OBJECT_INTEGER object (4 bytes) give 1 + 5 + 0 + 4 = 10.
     */
    public int size()
    {
        return 1 + /* first byte */
               getSubjectSize() +
               getPredicateSize() +
               getObjectSize();
    }

    /**
     * Only a negative value means unset, so a computed size of 0 stays cached.
     */
    protected int getSubjectSize()
    {
        if ( m_subjectSize < 0 )
        {
            m_subjectSize = calculateSubjectSize();
        }
        return m_subjectSize;
    }

    protected int calculateSubjectSize()
    {
        if ( !isSubjectPresent() )
        {
            return 0;
        }
        return getSubjectField().getByteSize();
    }

    protected int getPredicateSize()
    {
        if ( m_predicateSize < 0 )
        {
            m_predicateSize = calculatePredicateSize();
        }
        return m_predicateSize;
    }

    /**
     * Returns zero when no predicate is set, or when it is rdf:value, because then only the 0x40
     * bit marks it.
     */
    protected int calculatePredicateSize()
    {
        if ( getPredicateField() != null && !isRdfValuePredicate() )
        {
            return getPredicateField().getByteSize();
        }
        return 0;
    }
    protected int getObjectSize()
    {
        if ( m_objectSize < 0 )
        {
            m_objectSize = calculateObjectSize();
        }
        return m_objectSize;
    }

    /**
     * String-like objects ask the field for its encoded size. Every other type has a fixed width
     * from getObjectSize(int), which throws FieldException for an unknown code.
     */
    protected int calculateObjectSize()
    {
        if ( getObjectField() == null )
        {
            return 0;
        }
        byte objectType = getObjectType();
        switch ( objectType )
        {
            case OBJECT_STRING:
            case OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE:
            case OBJECT_URI_REFERENCE_DOMAIN_RELATIVE:
                return getObjectField().getByteSize();
        }
        return getObjectSize( objectType );
    }

    public boolean isSubjectPresent()
    {
        return m_subjectPresent;
    }

    /**
     * The blank-token test uses equals, so any field equal to Token.BLANK_TOKEN counts as absent.
     */
    private boolean isSubjectPresent( NmxField field )
    {
        return field != null &&
               !field.equals( Token.BLANK_TOKEN );
    }

    /**
     * A match lets write skip the predicate bytes and set bit 0x40 instead.
     */
    protected boolean isRdfValuePredicate()
    {
        return PredefinedTokens.RDF_VALUE.equals( getPredicateField() );
    }

    /**
     * This order must match read and the static offset helpers: first byte, subject only when
     * present, predicate only when not rdf:value, then the object in its type's encoding.
     */
    public void write( DataOutput stream ) throws IOException
    {
        writeFirstByte( stream );
        if ( isSubjectPresent() )
        {
            getSubjectField().write( stream );
        }

        if ( !isRdfValuePredicate() )
        {
            getPredicateField().write( stream );
        }
        writeObject( getObjectField(), stream );
    }

    protected void writeFirstByte( DataOutput stream ) throws IOException
    {
        byte firstByte = getObjectType();

        if ( isSubjectPresent() )
        {
            // For example, a present subject, an rdf:value predicate and OBJECT_INTEGER (0x06)
            // give 0x06 | 0x80 | 0x40 = 0xC6. The flags never overlap the type, since codes stay
            // within 0x0F.
            firstByte |= IS_SUBJECT_PRESENT_MASK;
        }

        if ( isRdfValuePredicate() )
        {
            firstByte |= IS_RDF_VALUE_PREDICATE_MASK;
        }
        stream.writeByte( firstByte );
    }

    /**
     * Fixed types are written with the DataOutput primitive for their type, matching
     * getObjectSize(int): float 4, double 8, byte 1, short 2, int 4, long 8, boolean 1 and
     * nanoseconds 8 bytes. String-like, location and address objects write themselves. The cast
     * follows the code, so a mismatched object raises ClassCastException.
     */
    protected void writeObject( NmxField object, DataOutput stream ) throws IOException
    {
        switch ( getObjectType() )
        {
            case OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE:
            case OBJECT_STRING:
            case OBJECT_URI_REFERENCE_DOMAIN_RELATIVE:
            case OBJECT_LOCATION:
            case OBJECT_IPADDRESS:
                object.write( stream );
                break;
            case OBJECT_FLOAT:
                stream.writeFloat( ( (NmxNumber) object ).floatValue() );
                break;
            case OBJECT_DOUBLE:
                stream.writeDouble( ( (NmxNumber) object ).doubleValue() );
                break;
            case OBJECT_BYTE:
                stream.writeByte( ( (NmxNumber) object ).byteValue() );
                break;
            case OBJECT_SHORT:
                stream.writeShort( ( (NmxNumber) object ).shortValue() );
                break;
            case OBJECT_INTEGER:
                stream.writeInt( ( (NmxNumber) object ).intValue() );
                break;
            case OBJECT_LONG:
                stream.writeLong( ( (NmxNumber) object ).longValue() );
                break;
            case OBJECT_BOOLEAN:
                stream.writeBoolean( ( (NmxBoolean) object ).booleanValue() );
                break;
            case OBJECT_NANOSECONDS:
                stream.writeLong( ( (NmxTime) object ).getNanoseconds() );
                break;
            // Type codes 0x0D to 0x0F fit the nibble but have no encoding, so they are rejected.
            default:
                throw new FieldException( "Unknown RDF Object type: " + getObjectType() );
        }
    }

    /**
     * Reads in the order write produces. The presence, rdf:value and type bits all come from the
     * first byte, so the stream must be positioned at the start of a triple.
     */
    public void read( DataInput stream ) throws IOException
    {
        byte firstByte = stream.readByte();

        boolean subjectPresent = isSubjectPresent( firstByte );
        if ( subjectPresent )
        {
            setSubject( NmxFieldFactory.load( stream ) );
            // Set after setSubject so that presence follows the flag bit, even if the loaded field
            // equals the blank token.
            m_subjectPresent = true;
        }
        else
        {
            setSubject( Token.BLANK_TOKEN );
            m_subjectPresent = false;
        }

        if ( isRdfValuePredicate( firstByte ) )
        {
            setPredicate( PredefinedTokens.RDF_VALUE );
        }
        else
        {
            setPredicate( NmxFieldFactory.load( stream ) );
        }

        // The type is set before the object so the literal flag is derived first. For example,
        // first byte 0xC6 (-58 as a signed byte) masks to 0x06, OBJECT_INTEGER, so four bytes are
        // then read as an int.
        byte objectType = readObjectType( firstByte );
        setObjectType( objectType );
        setObject( readObject( stream, objectType ) );
    }

    /**
     * Mirrors writeObject. Fixed-width types read their primitive and wrap it, location and
     * address fields parse themselves, and string-like objects load through NmxFieldFactory. An
     * unknown code throws FieldException before any object byte is read.
     */
    private NmxField readObject( DataInput stream, byte objectType )
                                                                        throws IOException
    {
        NmxField obj;
        switch ( objectType )
        {
            case OBJECT_LOCATION:
                obj = new LocationField( stream );
                break;
            case OBJECT_IPADDRESS:
                obj = new IpAddressField( stream );
                break;
            case OBJECT_NANOSECONDS:
                obj = new NmxTime( stream.readLong() );
                break;
            case OBJECT_FLOAT:
                obj = new NmxNumber( new Float( stream.readFloat() ) );
                break;
            case OBJECT_DOUBLE:
                obj = new NmxNumber( new Double( stream.readDouble() ) );
                break;
            case OBJECT_BYTE:
                obj = new NmxNumber( new Byte( stream.readByte() ) );
                break;
            case OBJECT_SHORT:
                obj = new NmxNumber( new Short( stream.readShort() ) );
                break;
            case OBJECT_INTEGER:
                obj = new NmxNumber( new Integer( stream.readInt() ) );
                break;
            case OBJECT_LONG:
                obj = new NmxNumber( new Long( stream.readLong() ) );
                break;
            case OBJECT_BOOLEAN:
                obj = new NmxBoolean( Boolean.valueOf( stream.readBoolean() ) );
                break;
            case OBJECT_STRING:
            case OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE:
            case OBJECT_URI_REFERENCE_DOMAIN_RELATIVE:
                obj = NmxFieldFactory.load( stream );
                break;
            default:
                throw new FieldException( "Unknown Object type: " + objectType );
        }

        return obj;
    }

    /**
     * Keeps only the low four bits, so the flag bits cannot change the type. Sign extension of a
     * byte such as 0xC6 is masked away as well, leaving 6.
     */
    private static byte readObjectType( byte b )
    {
        return (byte) ( b & OBJECT_TYPE_MASK );
    }

    private static boolean isSubjectPresent( byte b )
    {
        return ( b & IS_SUBJECT_PRESENT_MASK ) == IS_SUBJECT_PRESENT_MASK;
    }

    private static boolean isRdfValuePredicate( byte b )
    {
        return ( b & IS_RDF_VALUE_PREDICATE_MASK ) == IS_RDF_VALUE_PREDICATE_MASK;
    }

    /**
     * Passes a null dictionary to the three-argument form.
     */
    public static String getPredicate( byte[] guts, int address )
            throws TokenUnavailableException
    {
        return getPredicate( guts, address, null );
    }

    /**
     * Gets the predicate field as stored, without resolving tokens.
     */
    public static NmxField getNPPredicate( byte[] guts, int address )
            throws TokenUnavailableException
    {   
        // When the rdf:value bit is set, no predicate bytes are stored, so the predefined token is
        // returned without reading further.
        if ( isRdfValuePredicate( guts[address] ) )
        {
            return PredefinedTokens.RDF_VALUE;
        }
        return NmxFieldFactory.load( guts, getOffsetToPredicate( guts, address) );        
    }

    /**
     * Gets the predicate field as stored, without resolving tokens.
     */
    public static NmxField getNPPredicate( ByteArray guts, int address )
            throws TokenUnavailableException
    {   
        if ( isRdfValuePredicate( guts.get(address) ) )
        {
            return PredefinedTokens.RDF_VALUE;
        }
        return NmxFieldFactory.load( guts, getOffsetToPredicate( guts, address) );        
    }

    /**
     * Loads the predicate at its computed offset, applies the given dictionary (which may be null)
     * and returns its string. An rdf:value predicate is answered from the flag bit alone.
     */
    public static String getPredicate( byte[] guts, int address, TokenDictionary tokens )
            throws TokenUnavailableException
    {
        if ( isRdfValuePredicate( guts[address] ) )
        {
            return PredefinedTokens.RDF_VALUE.getString();
        }
        NmxField predicate = NmxFieldFactory.load( guts, getOffsetToPredicate( guts, address) );
        predicate.setTokens( tokens );
        return predicate.getString();
    }

    /**
     * Returns an empty string when the subject flag is clear, since no subject bytes exist.
     */
    public static String getSubject( byte[] guts, int address )
            throws TokenUnavailableException
    {
        if ( isSubjectPresent( guts[address] ) )
        {
            return getSubject( guts, address, null );
        }
        else
        {
            return "";
        }
    }

    public static String getSubject( byte[] guts, int address, TokenDictionary tokens )
            throws TokenUnavailableException
    {
        if ( isSubjectPresent( guts[address] ) )
        {
            // The offset here is always address + 1, because the absent case has already returned.
            NmxField subject = NmxFieldFactory.load( guts, getOffsetToSubject( guts, address ) );
            subject.setTokens( tokens );
            return subject.getString();
        }
        else
        {
            return "";
        }
    }

    /**
     * @return the total of the byte size of the first byte, Subject, Predicate and Object.
     */
    public static int getSize( byte[] guts, int address )
    {
        // Static counterpart of size() that reads everything from the header at guts[address].
        // address plus this size is the first byte after the triple.
        return 1 + getSubjectSize( guts, address ) +
               getPredicateSize( guts, address ) +
               getObjectSize( guts, address );
    }

    public static int getSize( ByteArray guts, int address )
    {
        return 1 + getSubjectSize( guts, address ) +
               getPredicateSize( guts, address ) +
               getObjectSize( guts, address );
    }

    /**
     * A present subject starts right after the first byte, so its size is read at address + 1.
     */
    private static int getSubjectSize( byte[] guts, int address )
    {
        if ( isSubjectPresent( guts[address] ) )
        {
            return NmxField.getByteSize( guts, address + 1 );
        }
        else
        {
            return 0;
        }
    }

    private static int getSubjectSize( ByteArray guts, int address )
    {
        if ( isSubjectPresent( guts.get(address) ) )
        {
            return NmxField.getByteSize( guts, address + 1 );
        }
        else
        {
            return 0;
        }
    }

    /**
     * Returns zero for rdf:value, since nothing is stored; otherwise reads the size at the offset
     * just past the subject.
     */
    private static int getPredicateSize( byte[] guts, int address )
    {
        if ( isRdfValuePredicate( guts[address] ) )
        {
            return 0;
        }
        return NmxField.getByteSize( guts, getOffsetToPredicate( guts, address) );
    }

    private static int getPredicateSize( ByteArray guts, int address )
    {
        if ( isRdfValuePredicate( guts.get(address) ) )
        {
            return 0;
        }
        return NmxField.getByteSize( guts, getOffsetToPredicate( guts, address) );
    }

    /**
     * String-like objects are sized from their encoding at the object offset; every other type
     * uses its fixed width.
     */
    private static int getObjectSize( byte[] guts, int address )
    {
        byte objectType = readObjectType( guts[address] );
        switch ( objectType )
        {
            case OBJECT_STRING:
            case OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE:
            case OBJECT_URI_REFERENCE_DOMAIN_RELATIVE:
                return NmxField.getByteSize( guts, getOffsetToObject( guts, address ) );
            default:
                return getObjectSize( objectType );
        }
    }

    private static int getObjectSize( ByteArray guts, int address )
    {
        byte objectType = readObjectType( guts.get(address) );
        switch ( objectType )
        {
            case OBJECT_STRING:
            case OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE:
            case OBJECT_URI_REFERENCE_DOMAIN_RELATIVE:
                return NmxField.getByteSize( guts, getOffsetToObject( guts, address ) );
            default:
                return getObjectSize( objectType );
        }
    }

    /**
     * The -1 for string-like codes means there is no fixed width. Both callers in this class
     * handle those codes before reaching here. Location takes 10 bytes and IP address takes 4.
     */
    private static int getObjectSize( int objectType ) throws FieldException
    {
        switch ( objectType )
        {
            case OBJECT_STRING:
            case OBJECT_URI_REFERENCE_DOMAIN_AND_SOURCE_RELATIVE:
            case OBJECT_URI_REFERENCE_DOMAIN_RELATIVE:
                return -1;
            case OBJECT_FLOAT:
                return 4;
            case OBJECT_DOUBLE:
                return 8;
            case OBJECT_BYTE:
                return 1;
            case OBJECT_SHORT:
                return 2;
            case OBJECT_INTEGER:
                return 4;
            case OBJECT_LONG:
                return 8;
            case OBJECT_BOOLEAN:
                return 1;
            case OBJECT_LOCATION:
                return 10;
            case OBJECT_IPADDRESS:
                return 4;
            case OBJECT_NANOSECONDS:
                return 8;
            default:
                throw new FieldException( "Unknown Object type: " + objectType );
        }
    }

 /**
  * For example, a triple at address 10 with a 5-byte subject has its predicate at 1 + 10 + 5 = 16.
  * With no subject, the predicate is at 11.
  */
 private static int getOffsetToPredicate( byte[] guts, int address )
    {
        return 1 + address + getSubjectSize( guts, address);
    }

    private static int getOffsetToPredicate( ByteArray guts, int address )
    {
        return 1 + address + getSubjectSize( guts, address);
    }
    
    /**
     * Returns -1 as a marker when no subject is stored, so callers must check presence first.
     */
    private static int getOffsetToSubject( byte[] guts, int address )
    {
        if ( isSubjectPresent( guts[address] ) )
        {
            return 1 + address;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Continuing that example, a 3-byte predicate at 16 puts the object at 19. An rdf:value
     * predicate adds 0, so the object starts where the predicate would have been.
     */
    public static int getOffsetToObject( byte[] guts, int address )
    {
        return getPredicateSize( guts, address) + getOffsetToPredicate( guts, address);
    }

    public static int getOffsetToObject( ByteArray guts, int address )
    {
        return getPredicateSize( guts, address) + getOffsetToPredicate( guts, address);
    }


    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( '<' );
        buffer.append( getSubject() );
        buffer.append( "> <" );
        buffer.append( getPredicate() );
        // The literal flag picks the delimiters on both sides of the object, so the opening and
        // closing marks always match.
        buffer.append( isLiteral() ? "> \"" : "> <" );
        buffer.append( getObject() );
        buffer.append( isLiteral() ? '"' : '>' );
        return buffer.toString();
    }

    /**
     * The hash code is cached; zero means it has not been computed yet.
     */
    public int hashCode()
    {
        // A hash that actually computes to 0 is recomputed on every call, because 0 also marks the
        // cache as empty.
        if ( m_hash == 0 )
        {
            m_hash = getHashCode();
        }
        return m_hash;
    }

    /**
     * Combines the subject, predicate and object hashes with multiplier 31, for example (31·s +
     * p)·31 + o expanded from the steps below. The literal and mandatory flags are left out, so
     * triples that differ only there share a hash, which equals permits. All three parts must be
     * non-null.
     */
    protected int getHashCode()
    {
      int h;

      h = 31 * getSubjectField().hashCode();
      h = 31 * h + getPredicateField().hashCode();
      h = 31 * h + getObjectField().hashCode();

      return h;
    }
}
