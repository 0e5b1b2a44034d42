/*
 * Represents an RDF triple whose subject, predicate and string-valued object are held as Tokens,
 * and serializes it into a compact binary frame. The frame is one flag byte, then the subject
 * Token if present, then the predicate Token unless it is rdf:value, then the object as a Token or
 * a fixed-width big-endian primitive. Instance code builds triples from strings, Tokens or another
 * Triple. It lazily resolves Token strings through an optional TokenDictionary, caches them in the
 * superclass fields, and caches per-part byte sizes until a setter clears them. write and read
 * must emit and consume parts in the same order, and static accessors read single parts straight
 * out of a serialized frame in a byte[] or ByteArray by walking that same layout from the flag
 * byte.
 */
package ca.syberia.np.tokens;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.exception.TokenUnavailableException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Extends the Triple class with a compact binary serialization
 * based on Tokens.
 */
public class NPTriple extends Triple {
    /**
     * The low four bits of the flag byte hold the object type, so codes 0 to 15 fit; only codes 0
     * to 8 are defined, and any other code reaching a switch raises NPException.
     */
    private static final byte OBJECT_TYPE_MASK          = 0xF;
    /**
     * The cast is needed because 0x80 exceeds the byte range; the stored value is -128, which is
     * why the static presence test compares against a sign-extended result.
     */
    private static final byte IS_SUBJECT_PRESENT_MASK   = (byte) 0X80;
    /**
     * Bit 6 of the flag byte; when set, the predicate is taken to be rdf:value and no predicate
     * Token is written.
     */
    private static final byte IS_RDF_VALUE_PREDICATE_MASK = 0X40;
    /**
     * Object type codes written into the flag byte; each also serves as an index into
     * OBJECT_TYPE_LABELS, so the order of both must stay aligned.
     */
    public static final byte OBJECT_URI_REFERENCE       = 0;
    public static final byte OBJECT_STRING              = 1;
    public static final byte OBJECT_FLOAT               = 2;
    public static final byte OBJECT_DOUBLE              = 3;
    public static final byte OBJECT_BYTE                = 4;
    public static final byte OBJECT_SHORT               = 5;
    public static final byte OBJECT_INTEGER             = 6;
    public static final byte OBJECT_LONG                = 7;
    public static final byte OBJECT_BOOLEAN             = 8;

    /**
     * Indexed by object type code in toString; a code above 8 would index outside this array.
     */
    protected static final String[] OBJECT_TYPE_LABELS = new String[] {
            "URI Reference", "String Literal", "IEEE Float (4-byte)",
            "IEEE Float (8-byte)", "Signed Byte", "Signed Short",
            "Signed Integer", "Signed Long", "Boolean",
    };
    
    /**
     * Dictionary used to resolve tokenized Tokens to strings; it may be null, in which case
     * strings are taken from the Tokens as they are.
     */
    private TokenDictionary m_tokens;
    // storage that matches the bits in the frame
    private Token m_subject;
    /**
     * Cached byte sizes of each part; -1 means not yet computed, and every setter of the matching
     * part, as well as setTokens, resets it to -1 so size() is recomputed.
     */
    private int   m_subjectSize = -1;
    private Token m_predicate;
    private int   m_predicateSize = -1;
    private Object  m_object;
    private int     m_objectSize = -1;
    /**
     * One of the OBJECT_ constants; it decides how m_object is cast, sized and written, so it must
     * stay consistent with the class of m_object.
     */
    private byte  m_objectType;

    /**
     * Package-visible flag with no effect on serialization; it does take part in equals.
     */
    boolean m_mandatory;

    public NPTriple(Triple triple) {
        // Literal must be set first, because setObjectType(Object) chooses between OBJECT_STRING
        // and OBJECT_URI_REFERENCE from isLiteral().
        super.setLiteral( triple.isLiteral() );

        // An NPTriple source shares its Tokens and object instance with the new triple. Any other
        // Triple is rebuilt from its resolved strings, and its String object becomes a LookupToken
        // in setRdfObject.
        if (triple instanceof NPTriple) {
            NPTriple npTriple = (NPTriple) triple;
            setSubject( npTriple.getNPSubject() );
            setPredicate( npTriple.getNPPredicate() );
            Object obj = npTriple.getRdfObject();
            setObjectType(obj);
            setRdfObject( obj );
        }
        else {
            setSubject( triple.getSubject() );
            setPredicate( triple.getPredicate() );
            String obj = triple.getObject();
            setObjectType(obj);
            setRdfObject( obj );
        }
    }

    public NPTriple(DataInput stream) throws IOException {
        this(stream, null);
    }

    /**
     * The dictionary is stored before read, so later string lookups can resolve tokenized parts.
     */
    public NPTriple(DataInput stream, TokenDictionary tokens) throws IOException {
        m_tokens = tokens;
        read(stream);
    }

    public NPTriple(Token aSubject, Token aPredicate, Object anObject) {
        this(aSubject, aPredicate, anObject, true);
    }

    /**
     * Literal defaults to true in the three-argument form; it is set before setObjectType so
     * String or Token objects get OBJECT_STRING when literal and OBJECT_URI_REFERENCE otherwise.
     */
    public NPTriple(Token aSubject, Token aPredicate, Object anObject, boolean isLiteral) {
        super.setLiteral(isLiteral);

        if (aSubject == null)
            setSubject(Token.BLANK_TOKEN);
        else
            setSubject(aSubject);
        setPredicate(aPredicate);
        setObjectType(anObject);
        setRdfObject(anObject);
    }
    /**
     * This form does not set the literal flag, so a String or Token object is typed from whatever
     * isLiteral() already returns.
     */
    public NPTriple(String aSubject, Token aPredicate, Object anObject) {
        if (aSubject == null)
            setSubject(Token.BLANK_TOKEN);
        else
            setSubject(aSubject);
        setPredicate(aPredicate);
        setObjectType(anObject);
        setRdfObject(anObject);
    }
    /**
     * Builds a triple with a blank subject, which serialization omits when the blank Token is
     * neither tokenized nor has a non-empty string.
     */
    public NPTriple(Token aPredicate, Object anObject) {
        setSubject(Token.BLANK_TOKEN);
        setPredicate(aPredicate);
        setObjectType(anObject);
        setRdfObject(anObject);
    }
    /**
     * A null or empty subject or predicate string becomes Token.BLANK_TOKEN through the String
     * setters.
     */
    public NPTriple(String aSubject, String aPredicate, Object anObject) {
        setSubject(aSubject);
        setPredicate(aPredicate);
        setObjectType(anObject);
        setRdfObject(anObject);
    }

    /**
     * The type is chosen from isLiteral rather than inferred from the object's class, so the
     * object string is stored as a LookupToken tagged OBJECT_STRING or OBJECT_URI_REFERENCE.
     */
    public NPTriple(String aSubject, String aPredicate, String anObject, boolean isLiteral) {
        if (isLiteral) {
            setObjectType(OBJECT_STRING);
            setLiteral(true);
        }
        else {
            setObjectType(OBJECT_URI_REFERENCE);
            setLiteral(false);
        }
        setSubject(aSubject);
        setPredicate(aPredicate);
        setRdfObject(anObject);
    }

    public boolean isMandatory() {
        return m_mandatory;
    }

    public void setMandatory(boolean isMandatory) {
        m_mandatory = isMandatory;
    }

    /**
     * A null dictionary is ignored, so an existing one is kept. For each Token part where exactly
     * one of isReady and isTokenized holds, the cached size is cleared and the dictionary is
     * handed to the Token; Tokens for which both or neither hold are left untouched.
     */
    public void setTokens(TokenDictionary tokens) {
        if (tokens == null)
            return;

        m_tokens = tokens;
        // Together the two clauses test that exactly one of isReady and isTokenized is true for
        // the subject.
        if ((getNPSubject() != null && !getNPSubject().isReady() &&  getNPSubject().isTokenized()) ||
                (getNPSubject() != null && !getNPSubject().isTokenized() &&  getNPSubject().isReady())) {
            m_subjectSize = -1;
            getNPSubject().setTokens(m_tokens);
        }
        if ((!getNPPredicate().isReady() && getNPPredicate().isTokenized()) ||
                (!getNPPredicate().isTokenized() && getNPPredicate().isReady())) {
            m_predicateSize = -1;
            getNPPredicate().setTokens(m_tokens);
        }

        // Only string and URI objects are Tokens here; the cast relies on setRdfObject having
        // wrapped String values and on callers passing a Token for these types.
        if (getObjectType() == OBJECT_STRING || getObjectType() == OBJECT_URI_REFERENCE) {
            Token objString = (Token) m_object;
            if ((!objString.isReady() && objString.isTokenized()) ||
                 (!objString.isTokenized() && objString.isReady())) {
                m_objectSize = -1;
                objString.setTokens(m_tokens);
            }
        }
    }

    public TokenDictionary getNPTokens() {
        return m_tokens;
    }

    // --------  Triple Interface methods -----------------

    public String getSubject() {
        // The superclass field acts as a cache of the resolved string. The Token is resolved only
        // when that field is empty, and the result is stored back so later calls skip the lookup.
        String result = (super.getSubjectField() == null) ? null : super.getSubjectField().getString();

        if (result == null) {
            if (m_subject == null)
                return null;

            // The dictionary is attached only to a tokenized Token that cannot yet give its
            // string.
            if (m_tokens != null && m_subject.isTokenized() && !getNPSubject().isReady())
                m_subject.setTokens(m_tokens);

            result = getString(m_subject);
            super.setSubject(result);
        }

        return result;
    }
    /**
     * The superclass fields, which bundles index on, hold the resolved strings; where a subclass
     * resolves another string (PrefixedNPTriple prefixes it), the field is that string's.
     */
    public NmxField getSubjectField() {
        // Each field getter first resolves the string, which also fills the superclass field on
        // first use.
        return resolvedField(getSubject(), super.getSubjectField());
    }
    public NmxField getPredicateField() {
        return resolvedField(getPredicate(), super.getPredicateField());
    }
    public NmxField getObjectField() {
        return resolvedField(getObject(), super.getObjectField());
    }
    /**
     * Keeps the existing field when either value is null or the field already holds the resolved
     * text, and otherwise loads a fresh field; a field holding "x" with resolved text "p:x" yields
     * a newly loaded field for "p:x".
     */
    private static NmxField resolvedField(String resolved, NmxField field) {
        return (resolved == null || field == null || resolved.equals(field.getString())) ? field : NmxFieldFactory.load(resolved);
    }
    public Token getNPSubject() {
        return m_subject;
    }
    /**
     * Null or empty input maps to Token.BLANK_TOKEN and leaves the superclass subject field
     * unchanged. Otherwise the superclass field gets the string, and the current Token, if any, is
     * updated in place with setString instead of being replaced.
     */
    public void setSubject(String aSubject) {
        m_subjectSize = -1;
        if (aSubject == null || aSubject.length() == 0) {
            m_subject = Token.BLANK_TOKEN;
        }
        else {
            super.setSubject(aSubject);
            if (m_subject == null)
                m_subject = new LookupToken(aSubject);
            else
                m_subject.setString(aSubject);
        }

    }
    /**
     * Stores the given Token itself, so the triple shares it with the caller; null becomes
     * Token.BLANK_TOKEN.
     */
    public void setSubject(Token aSubject) {
        m_subjectSize = -1;
        if (aSubject == null)
            m_subject = Token.BLANK_TOKEN;
        else
            m_subject = aSubject;
    }

    public String getPredicate() {
        // Follows the same resolve-and-cache path as getSubject, through the superclass predicate
        // field.
        String result = (super.getPredicateField() == null) ? null : super.getPredicateField().getString();

        if (result == null) {
            if (m_predicate == null)
                return null;

            if (m_tokens != null && m_predicate.isTokenized() && !m_predicate.isReady())
                m_predicate.setTokens(m_tokens);

            result = getString(m_predicate);
            super.setPredicate(result);
        }
        
        return result;
    }
    public Token getNPPredicate() {
        return m_predicate;
    }
    /**
     * Mirrors setSubject(String): empty input becomes Token.BLANK_TOKEN, and otherwise the string
     * goes to the superclass and into a LookupToken.
     */
    public void setPredicate(String aPredicate) {
        m_predicateSize = -1;
        if (aPredicate == null || aPredicate.length() == 0) {
            m_predicate = Token.BLANK_TOKEN;
        }
        else {
            super.setPredicate(aPredicate);
            if (m_predicate == null)
                m_predicate = new LookupToken(aPredicate);
            else
                m_predicate.setString(aPredicate);
        }

    }
    public void setPredicate(Token aPredicate) {
        m_predicateSize = -1;
        if (aPredicate == null)
            m_predicate = Token.BLANK_TOKEN;
        else
            m_predicate = aPredicate;
    }

    public String getObject() {
        // Caches the object's toString() text as an NmxField in the superclass; a numeric object
        // such as Integer 42 gives "42".
        String result = (super.getObjectField() == null) ? null : super.getObjectField().getString();

        if (result == null) {
            if (m_object == null)
                return null;
            result = m_object.toString();
            super.setObject(NmxFieldFactory.load(result));
        }

        return result;
    }

    /**
     * Primitive wrappers are returned as stored. For string and URI types, a Token is returned
     * after the dictionary has been attached whenever it is tokenized and not ready.
     */
    public Object getRdfObject() {
        if (m_object == null)
            return null;

        if (getObjectType() != OBJECT_STRING && getObjectType() != OBJECT_URI_REFERENCE) {
            return m_object;
        }
        else {
            // A string or URI type holding a non-Token object is returned without dictionary
            // handling.
            if (!(m_object instanceof Token)) {
                return m_object;
            }
            else {
                Token objString = (Token) m_object;
                if (m_tokens != null && objString.isTokenized() && !objString.isReady())
                    objString.setTokens(m_tokens);
                return objString;
            }
        }
    }
    /**
     * Strings are always wrapped in a LookupToken, so a String never remains in m_object; this
     * method does not change the type, so setObjectType must be called separately.
     */
    public void setRdfObject(Object obj) {
        m_objectSize = -1;

        if (obj instanceof String)
            m_object = new LookupToken( (String) obj );
        else
            m_object = obj;
    }

    // ---------------------------------------------------

    public byte getObjectType() {
        return m_objectType;
    }

    /**
     * Maps the object's class to a type code; null, or an object of any other class, leaves the
     * current type unchanged.
     */
    private void setObjectType(Object obj) {
        if (obj instanceof String || obj instanceof Token) {
            // Depends on the literal flag already being set.
            if (super.isLiteral())
                setObjectType(OBJECT_STRING);
            else
                setObjectType(OBJECT_URI_REFERENCE);
        }
        else if (obj instanceof Byte) {
            setObjectType(OBJECT_BYTE);
        }
        else if (obj instanceof Short) {
            setObjectType(OBJECT_SHORT);
        }
        else if (obj instanceof Integer) {
            setObjectType(OBJECT_INTEGER);
        }
        else if (obj instanceof Long) {
            setObjectType(OBJECT_LONG);
        }
        else if (obj instanceof Float) {
            setObjectType(OBJECT_FLOAT);
        }
        else if (obj instanceof Double) {
            setObjectType(OBJECT_DOUBLE);
        }
        else if (obj instanceof Boolean) {
            setObjectType(OBJECT_BOOLEAN);
        }
    }

    private void setObjectType(byte type) {
        m_objectType = type;
    }

    /**
     * Returns the string directly when the Token is ready, and otherwise first attaches the
     * dictionary to a tokenized Token; without a dictionary, the Token's own getString() result is
     * returned.
     */
    private String getString(Token token) {
        if (token.isReady())
            return token.getString();

        if (token.isTokenized() && m_tokens != null)
            token.setTokens(m_tokens);

        return token.getString();
    }

    /**
     * A triple is ready when each non-null subject and predicate Token is ready and an object
     * exists; a string or URI object must itself be a ready Token, while primitive objects always
     * count as ready.
     */
    public boolean isReady() {
        if (
                (getNPSubject() != null && !getNPSubject().isReady()) ||
                (getNPPredicate() != null && !getNPPredicate().isReady()) ||
                (m_object == null)
        ) {
            return false;
        }
        if (getObjectType() == NPTriple.OBJECT_STRING || getObjectType() == NPTriple.OBJECT_URI_REFERENCE) {
            if ( !((Token) m_object).isReady() ) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Returns true as soon as any part is tokenized; primitive objects never count.
     */
    public boolean isTokenized() {
        if (
                getNPSubject().isTokenized() || getNPPredicate().isTokenized() )
               return true;

        if (getObjectType() == NPTriple.OBJECT_STRING || getObjectType() == NPTriple.OBJECT_URI_REFERENCE) {
            return ((Token)m_object).isTokenized();
        }
        return false;
    }

    public boolean isSubjectTokenized() {
        return getNPSubject().isTokenized();
    }

    public boolean isPredicateTokenized() {
        return getNPPredicate().isTokenized();
    }

    public boolean isObjectTokenized() {
        if (getObjectType() == NPTriple.OBJECT_STRING || getObjectType() == NPTriple.OBJECT_URI_REFERENCE) {
            return ((Token)m_object).isTokenized();
        }
        return false;
    }

    /**
     * Two NPTriples are equal when their subject, predicate and object Tokens,
     * mandatory flag and serialized size match. Other Triples are compared
     * by the superclass.
     */
    public boolean equals(Object obj) {
        // A non-Triple, including null, is unequal; a Triple that is not an NPTriple is compared
        // by the superclass.
        if (!(obj instanceof Triple))
            return false;

        if (obj instanceof NPTriple) {
            NPTriple triple = (NPTriple) obj;

            // size() is part of the comparison, so equals may compute and cache the byte sizes of
            // both triples.
            return equalsCheckingNull(triple.getNPSubject(), getNPSubject()) &&
                    equalsCheckingNull(triple.getNPPredicate(), getNPPredicate()) &&
                    equalsCheckingNull(triple.getRdfObject(), getRdfObject())  &&
                    triple.isMandatory() == isMandatory() &&
                    triple.size() == size()
            ;

        }
        else {
            return super.equals(obj);
        }
    }

    /**
     * Null-tolerant equality: two nulls match, a single null does not, and otherwise a.equals(b)
     * decides.
     */
    private boolean equalsCheckingNull(Object a, Object b) {
        if (a == null && b == null)
            return true;
        if (a == null && b != null)
            return false;
        if (b == null && a != null)
            return false;
        return a.equals(b);
    }


    /**
     * One flag byte plus the cached part sizes; a present 3-byte subject Token, a 2-byte predicate
     * Token and an Integer object give 1 + 3 + 2 + 4 = 10.
     */
    public int size() {
        return 1 + getSubjectSize() + getPredicateSize() + getObjectSize();
    }

    /**
     * returns the number of bytes needed to serialize the subject.
     * could return 0 if there is no subject. Calculates it the first time,
     * saves it, and will reuse it if called again.
     */
    protected int getSubjectSize() {
        // -1 marks an uncomputed size; a real size is never negative, so a 0 for an absent subject
        // is cached too.
        if (m_subjectSize < 0) {
            m_subjectSize = calculateSubjectSize();
        }
        return m_subjectSize;
    }

    /**
     * Counts the subject only when write would emit it, keeping size() equal to the number of
     * bytes written.
     */
    protected int calculateSubjectSize() {
        if (getNPSubject() != null) {
            if (isSubjectPresent())
                return getNPSubject().getByteSize();
        }

        return 0;
    }

    /**
     * returns the number of bytes needed to serialize the predicate.
     * could return 0 if the predicate is rdf:value
     */
    protected int getPredicateSize() {
        if (m_predicateSize < 0) {
            m_predicateSize = calculatePredicateSize();
        }

        return m_predicateSize;
    }

    /**
     * An rdf:value predicate costs 0 bytes, because only the flag bit records it.
     */
    protected int calculatePredicateSize() {
        if (getNPPredicate() != null) {
            if (!isRdfValuePredicate())
                return getNPPredicate().getByteSize();
        }

        return 0;
    }

    /**
     * Cached like the other parts; setRdfObject and setTokens reset it.
     */
    protected int getObjectSize() {
        if (m_objectSize < 0) {
            m_objectSize = calculateObjectSize();
        }
         
        return m_objectSize;
    }

    /**
     * A null object counts as 0 bytes. The fixed widths match the DataOutput writes in
     * writeObject: 4 for float and int, 8 for double and long, 2 for short, and 1 for byte and
     * boolean.
     */
    protected int calculateObjectSize() {
        if (getRdfObject() == null)
            return 0;

        switch (getObjectType()) {
            case OBJECT_URI_REFERENCE:
                return ((Token)getRdfObject()).getByteSize();

            case OBJECT_STRING:
                return ((Token)getRdfObject()).getByteSize();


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

            default:
                throw new NPException("Unknown RDF Object type: " + getObjectType());
        }
    }

    /**
     * A Subject of "" or null means that the subject is "absent",
     * unless the subject Token is tokenized.
     */
    public boolean isSubjectPresent() {
        return getNPSubject() != null && (getNPSubject().isTokenized() ||
                (getNPSubject().getString() != null && getNPSubject().getString().length() > 0));
    }

    /**
     * Compares against the predefined rdf:value Token using Token.equals.
     */
    protected boolean isRdfValuePredicate() {
        return PredefinedTokens.RDF_VALUE.equals(getNPPredicate());
    }

    // ------------ Serialization -------------------

    public void write(DataOutput stream) throws IOException {
        // The order must match read: flag byte, optional subject, predicate unless rdf:value, then
        // object. The presence tests here must agree with the flags writeFirstByte sets.
        writeFirstByte(stream);

        if (isSubjectPresent()) {
            getNPSubject().write(stream);
        }

        if (!isRdfValuePredicate()) {
            getNPPredicate().write(stream);
        }

        writeObject( getRdfObject(), stream);
    }

    /**
     * Layout of the first byte:
     * bit 7      1 if a Subject is present
     * bit 6      1 if the Predicate is rdf:value (Predicate is then not written)
     * bits 3:0   the Object type (OBJECT_URI_REFERENCE .. OBJECT_BOOLEAN)
     */
    protected void writeFirstByte(DataOutput stream) throws IOException {
        // Starts from the type code in bits 3:0 and ORs in the flags; an Integer object (6) with a
        // present subject and an rdf:value predicate gives 0x06 | 0x80 | 0x40 = 0xC6.
        byte firstByte = getObjectType();

        if (isSubjectPresent())
            firstByte |= IS_SUBJECT_PRESENT_MASK;

        if (isRdfValuePredicate())
            firstByte |= IS_RDF_VALUE_PREDICATE_MASK;

        stream.writeByte(firstByte);
    }

    /**
     * The cast in each case must match the type set by setObjectType; DataOutput writes
     * big-endian, which is why the static readers use BigEndian.
     */
    protected void writeObject(Object object, DataOutput stream) throws IOException {
        switch (getObjectType()) {
            case OBJECT_URI_REFERENCE:
                ((Token)object).write(stream);
                break;

            case OBJECT_STRING:
                ((Token)object).write(stream);
                break;

            case OBJECT_FLOAT:
                stream.writeFloat( ((Float)object).floatValue() );
                break;

            case OBJECT_DOUBLE:
                stream.writeDouble( ((Double)object).doubleValue() );
                break;

            case OBJECT_BYTE:
                stream.writeByte( ((Byte)object).byteValue() );
                break;

            case OBJECT_SHORT:
                stream.writeShort( ((Short)object).shortValue());
                break;

            case OBJECT_INTEGER:
                stream.writeInt(((Integer)object).intValue());
                break;

            case OBJECT_LONG:
                stream.writeLong(((Long)object).longValue());
                break;

            case OBJECT_BOOLEAN:
                stream.writeBoolean( ((Boolean)object).booleanValue());
                break;

            default:
                throw new NPException("Unknown RDF Object type: " + getObjectType());
        }

    }

    /**
     * Parts are read in the order write emits them, and the flag byte decides whether subject and
     * predicate bytes exist at all.
     */
    public void read(DataInput stream) throws IOException {
        byte firstByte = stream.readByte();

        if (isSubjectPresent(firstByte)) {
            setSubject(Token.load(stream));
        }
        else {
            setSubject( new LookupToken(-1L) );
            // For an absent-subject flag, the final subject is Token.BLANK_TOKEN, set by the
            // empty-string setter.
            setSubject("");
        }

        if (isRdfValuePredicate(firstByte)) {
            // No bytes are consumed for an rdf:value predicate.
            setPredicate(PredefinedTokens.RDF_VALUE);
        }
        else {
            setPredicate( Token.load(stream) );
        }

        // setObjectType(byte) is used because the type comes from the flag bits, not from the
        // object's class; the object is then read with that type.
        byte objectType = readObjectType(firstByte);
        setObjectType(objectType);
        setRdfObject( readObject(stream, objectType) );
    }

    /**
     * Each case consumes exactly as many bytes as the matching writeObject case produced; codes 9
     * to 15 throw NPException after the subject and predicate have already been read.
     */
    private Object readObject(DataInput stream, byte objectType) throws IOException {
        switch (objectType) {
            case OBJECT_URI_REFERENCE:
                return Token.load(stream);

            case OBJECT_STRING:
                return Token.load(stream);

            case OBJECT_FLOAT:
                return new Float( stream.readFloat() );

            case OBJECT_DOUBLE:
                return new Double( stream.readDouble() );

            case OBJECT_BYTE:
                return new Byte( stream.readByte() );

            case OBJECT_SHORT:
                return new Short( stream.readShort());

            case OBJECT_INTEGER:
                return new Integer(stream.readInt());

            case OBJECT_LONG:
                return new Long(stream.readLong());

            case OBJECT_BOOLEAN:
                // DataInput.readBoolean treats any nonzero byte as true.
                return stream.readBoolean();

            default:
                throw new NPException("Unknown RDF Object type: " + objectType);
        }
    }
    /**
     * Random-access counterpart of readObject: it decodes at a given offset with BigEndian,
     * consumes nothing, and gives string and URI Tokens the supplied dictionary.
     */
    private static Object readObject(byte[] guts, int addressOfObject, byte objectType, TokenDictionary tokens) {
        switch (objectType) {
            case OBJECT_URI_REFERENCE:
                Token uri = Token.load(guts, addressOfObject);
                uri.setTokens(tokens);
                return uri;

            case OBJECT_STRING:
                Token string = Token.load(guts, addressOfObject);
                string.setTokens(tokens);
                return string;

            case OBJECT_FLOAT:
                return new Float( BigEndian.readFloat(guts, addressOfObject) );

            case OBJECT_DOUBLE:
                return new Double( BigEndian.readDouble(guts, addressOfObject) );

            case OBJECT_BYTE:
                return new Byte( guts[addressOfObject] );

            case OBJECT_SHORT:
                return new Short( BigEndian.readShort(guts, addressOfObject));

            case OBJECT_INTEGER:
                return new Integer(BigEndian.readInt(guts, addressOfObject));

            case OBJECT_LONG:
                return new Long(BigEndian.readLong(guts, addressOfObject));

            case OBJECT_BOOLEAN:
                // Only a byte of exactly 1, which writeBoolean emits for true, decodes as true.
                return guts[addressOfObject] == 1;

            default:
                throw new NPException("Unknown RDF Object type: " + objectType);
        }
    }

    /**
     * Performs the same decoding as the byte[] form, reading through ByteArray.get and the
     * ByteArray BigEndian overloads.
     */
    private static Object readObject(ByteArray guts, int addressOfObject, byte objectType, TokenDictionary tokens) {
        switch (objectType) {
            case OBJECT_URI_REFERENCE:
                Token uri = Token.load(guts, addressOfObject);
                uri.setTokens(tokens);
                return uri;

            case OBJECT_STRING:
                Token string = Token.load(guts, addressOfObject);
                string.setTokens(tokens);
                return string;

            case OBJECT_FLOAT:
                return new Float( BigEndian.readFloat(guts, addressOfObject) );

            case OBJECT_DOUBLE:
                return new Double( BigEndian.readDouble(guts, addressOfObject) );

            case OBJECT_BYTE:
                return new Byte( guts.get(addressOfObject) );

            case OBJECT_SHORT:
                return new Short( BigEndian.readShort(guts, addressOfObject));

            case OBJECT_INTEGER:
                return new Integer(BigEndian.readInt(guts, addressOfObject));

            case OBJECT_LONG:
                return new Long(BigEndian.readLong(guts, addressOfObject));

            case OBJECT_BOOLEAN:
                return guts.get(addressOfObject) == 1;

            default:
                throw new NPException("Unknown RDF Object type: " + objectType);
        }
    }

    /**
     * Keeps bits 3:0; for the flag byte 0xC6 this yields 6, which is OBJECT_INTEGER.
     */
    private static byte readObjectType(byte b) {
        return (byte) (b & OBJECT_TYPE_MASK);
    }

    private static boolean isSubjectPresent(byte b) {
        // Both sides are sign-extended ints. With bit 7 set the byte is negative, so b & ~0x7F
        // gives -128, equal to the promoted mask (byte) 0x80; with bit 7 clear the result is 0.
        // For 0xC6 the test is true.
        return (b & (~0x7F) ) == IS_SUBJECT_PRESENT_MASK;
    }

    /**
     * For 0xC6, 0xC6 & 0x40 = 0x40, so the predicate is rdf:value and no predicate bytes follow.
     */
    private static boolean isRdfValuePredicate(byte b) {
        return (b & 0x40) == IS_RDF_VALUE_PREDICATE_MASK;
    }

    // ------------  Raw Value retrieval ----------------

    /**
     *
     * calling this method may mean that the Token may need to be retrieved.
     *
     * @param address   address of the triple (start of byte 0)
     */
    public static String getPredicate(byte[] guts, int address) throws TokenUnavailableException {
        // Resolves without a dictionary.
        return getPredicate(guts, address, (TokenDictionary) null);
    }
    
    /**
     * Returns the predicate Token itself without resolving its string; rdf:value is returned as
     * the shared predefined Token, since no bytes encode it.
     */
    public static Token getNPPredicateToken(byte[] guts, int address) throws TokenUnavailableException {
        if (isRdfValuePredicate(guts[address]))
            return PredefinedTokens.RDF_VALUE;
        return Token.load(guts, getOffsetToPredicate(guts, address));
    }

    public static Token getNPPredicateToken(ByteArray guts, int address) throws TokenUnavailableException {
        if (isRdfValuePredicate(guts.get(address)))
            return PredefinedTokens.RDF_VALUE;
        return Token.load(guts, getOffsetToPredicate(guts, address));
    }

    /**
     *
     * calling this method may mean that the Token may need to be retrieved.
     *
     * @param address   address of the triple (start of byte 0)
     */
    public static String getPredicate(byte[] guts, int address, TokenDictionary tokens) throws TokenUnavailableException {
        // The offset skips the flag byte and the subject when present; for a triple at address 10
        // with a 3-byte subject, the predicate Token starts at 14.
        if (isRdfValuePredicate(guts[address]))
            return PredefinedTokens.RDF_VALUE.getString();
        Token string = Token.load(guts, getOffsetToPredicate(guts, address));
        string.setTokens(tokens);
        return string.getString();
    }

    /**
     *
     * calling this method may mean that the Token may need to be retrieved.
     *
     * @param address   address of the triple (start of byte 0)
     */
    public static String getSubject(byte[] guts, int address) throws TokenUnavailableException {
        // An absent subject gives the empty string, matching how read maps it to a blank subject.
        if (!isSubjectPresent(guts[address]))
            return "";
        
        return getSubject(guts, address, (TokenDictionary) null);
    }

    /**
     *
     * calling this method may mean that the Token may need to be retrieved.
     *
     * @param address   address of the triple (start of byte 0)
     */
    public static String getSubject(byte[] guts, int address, TokenDictionary tokens) throws TokenUnavailableException {
        if (!isSubjectPresent(guts[address]))
            return "";
        
        // getOffsetToSubject returns -1 for an absent subject, so it is reached only after the
        // presence check above.
        Token string = Token.load(guts, getOffsetToSubject(guts, address));
        string.setTokens(tokens);
        return string.getString();
    }

    /**
     * calling this method may mean that the Token may need to be retrieved.
     *
     * @param address   address of the triple (start of byte 0)
     */
    public static Object getObject(byte[] guts, int address) throws TokenUnavailableException {
        return getObject(guts, address, null);
    }

    /**
     * calling this method may mean that the Token may need to be retrieved.
     *
     * @param address   address of the triple (start of byte 0)
     */
    public static Object getObject(ByteArray guts, int address) throws TokenUnavailableException {

        return getObject(guts, address, null);
    }


    /**
     * calling this method may mean that the Token may need to be retrieved.
     *
     * @param address   address of the triple (start of byte 0)
     */
    public static Object getObject(byte[] guts, int address, TokenDictionary tokens) throws TokenUnavailableException {
        // The type comes from the low bits of the flag byte at address; the offset walks past the
        // subject and predicate.
        return readObject(guts, getOffsetToObject(guts, address), readObjectType(guts[address]), tokens);
    }

    /**
     * calling this method may mean that the Token may need to be retrieved.
     *
     * @param address   address of the triple (start of byte 0)
     */
    public static Object getObject(ByteArray guts, int address, TokenDictionary tokens) throws TokenUnavailableException {
        return readObject(guts, getOffsetToObject(guts, address), readObjectType(guts.get(address)), tokens);
    }

    /**
     * Takes the object offset relative to the triple start, for callers that already know it, and
     * decodes with no dictionary.
     */
    public static Object getObject(ByteArray guts, int offsetToTriple, int offsetToObjectRelativeToTriple) throws TokenUnavailableException {
        return readObject(guts, offsetToTriple+offsetToObjectRelativeToTriple, readObjectType(guts.get(offsetToTriple)), null);
    }


    /**
     * Total frame length read from the raw bytes; it matches size() of the triple that wrote them,
     * so address plus this value is the first byte after the frame.
     */
    public static int getSize(byte[] guts, int address) {
        return 1 + getSubjectSize(guts, address) + getPredicateSize(guts, address) + getObjectSize(guts, address);
    }

    public static int getSize(ByteArray guts, int address) {
        return 1 + getSubjectSize(guts, address) + getPredicateSize(guts, address) + getObjectSize(guts, address);
    }

    /**
     * The subject Token starts right after the flag byte, so its size is read at address + 1.
     */
    private static int getSubjectSize(byte[] guts, int address) {
        if (isSubjectPresent(guts[address])) {
            return Token.getByteSize(guts, address+1);
        }
        else {
            return 0;
        }
    }

    private static int getSubjectSize(ByteArray guts, int address) {
        if (isSubjectPresent(guts.get(address))) {
            return Token.getByteSize(guts, address+1);
        }
        else {
            return 0;
        }
    }

    /**
     * Zero for rdf:value; otherwise the Token size read at the predicate offset.
     */
    private static int getPredicateSize(byte[] guts, int address) {
        if (isRdfValuePredicate(guts[address]))
            return 0;
        return Token.getByteSize(guts, getOffsetToPredicate(guts, address));
    }

    private static int getPredicateSize(ByteArray guts, int address) {
        if (isRdfValuePredicate(guts.get(address)))
            return 0;
        return Token.getByteSize(guts, getOffsetToPredicate(guts, address));
    }

    /**
     * Fixed widths mirror calculateObjectSize; Token-valued objects are measured at the object
     * offset.
     */
    private static int getObjectSize(byte[] guts, int address) {

        switch (readObjectType(guts[address])) {
            case OBJECT_URI_REFERENCE:
                return Token.getByteSize(guts, getOffsetToObject(guts, address));

            case OBJECT_STRING:
                return Token.getByteSize(guts, getOffsetToObject(guts, address));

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

            default:
                throw new NPException("Unknown RDF Object type: " + readObjectType(guts[address]));
        }
    }

    private static int getObjectSize(ByteArray guts, int address) {
        switch (readObjectType(guts.get(address))) {
            case OBJECT_URI_REFERENCE:
                return Token.getByteSize(guts, getOffsetToObject(guts, address));

            case OBJECT_STRING:
                return Token.getByteSize(guts, getOffsetToObject(guts, address));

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

            default:
                throw new NPException("Unknown RDF Object type: " + readObjectType(guts.get(address)));
        }
    }


    /**
     * @param address address of the triple (start of byte 0)
     */
    private static int getOffsetToPredicate(byte[] guts, int address) {
        return 1 + address + getSubjectSize(guts, address);
    }

    /**
     * @param address address of the triple (start of byte 0)
     */
    private static int getOffsetToPredicate(ByteArray guts, int address) {
        return 1 + address + getSubjectSize(guts, address);
    }
    /**
     *
     * @param address address of the triple (start of byte 0)
     */
    private static int getOffsetToSubject(byte[] guts, int address) {
        // -1 signals that no subject bytes exist.
        if (isSubjectPresent(guts[address]))
            return 1 + address;
        else
            return -1;
    }

    /**
     *
     * @param address address of the triple (start of byte 0)
     */
    public static int getOffsetToObject(byte[] guts, int address) {
        // The object offset is the predicate offset plus the predicate size; for a triple at 10
        // with a 3-byte subject and a 2-byte predicate, this is 14 + 2 = 16.
        return getPredicateSize(guts, address) + getOffsetToPredicate(guts, address);
    }

    /**
     *
     * @param address address of the triple (start of byte 0)
     */
    public static int getOffsetToObject(ByteArray guts, int address) {
        return getPredicateSize(guts, address) + getOffsetToPredicate(guts, address);
    }

    // --------------------- debug ------------------------------

    public String toString() {
        String subject, predicate, object;
        // An unready subject is shown by its number in brackets.
        subject = getNPSubject() == null ? "\"\"" : getNPSubject().isReady() ? getNPSubject().getString() : "[" + getNPSubject().getNumber() + "]";
        // getPredicate may resolve and cache the predicate string as a side effect.
        predicate = getPredicate() == null ? "[" + getNPPredicate().getNumber() + "]" : getPredicate();
        object = m_object.toString();

        // Appends each part's number between percent signs, the type label, a literal marker and
        // size(), which may compute and cache the part sizes.
        return "Triple[{" + subject  + " %" + getNPSubject().getNumber() + "% " + "} {" + predicate + " %" + getNPPredicate().getNumber() + "% " +
                "} {" + object + (getRdfObject() instanceof Token ? " %" + ((Token)getRdfObject()).getNumber() + "% " : "") + " " +
                "[" + OBJECT_TYPE_LABELS[getObjectType()] +"]}" +
                (isLiteral() ? " (Literal)" : "") + "]" + " size: " + size();
    }
}
