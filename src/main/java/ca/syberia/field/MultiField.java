package ca.syberia.field;

import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A field that is composed of one or more different fields.
 * Two header/control bytes are used followed by
 * the bytes composing each sub-field in a byte array.
 * Two encodings are allowable: slashed and unslashed.
 * <p>
 * MultiFields may be nested, in which case the subfields accessible through
 * getFields() are a flattened list of the subfields of any contained MultiFields.
 */
public class MultiField extends AlgorithmToken
{
    /**
     * A multi-field with two sub-fields
     */
    public MultiField(NmxField field1, NmxField field2)
    {
        // All convenience constructors produce slashed fields.
        this(new NmxField[] { field1, field2});
    }


    /**
     * A multi-field with three sub-fields
     */
    public MultiField(NmxField field1, NmxField field2, NmxField field3)
    {
        this(new NmxField[] { field1, field2, field3});
    }


    /**
     * Create from an array of sub-fields, joined with slash separators.
     *
     * @throws  TokenException if the fields combine to a total number of more than 22 bytes.
     */
    public MultiField(NmxField[] fields) throws TokenException
    {
        this(fields, true);
    }

    /**
     * Create with an array of sub-fields and specifying whether or not
     * slash separators are used between the elements.
     * NmxString sub-fields are rejected with an IllegalArgumentException.
     *
     * @throws  TokenException if the fields combine to a total number of more than 22 bytes.
     */
    public MultiField(NmxField[] fields, boolean slashed) throws TokenException
    {
        // setFields flattens nested MultiFields and moves any index to the last field before sizes
        // are checked. An NmxString throws IllegalArgumentException, and more than 22 bytes throws
        // TokenException.
        m_fields = setFields(fields);
        m_fieldByteSize = verifyFieldSizes(m_fields);
        setSlashed(slashed);
    }

    /**
     * Create from a raw encoding of the field, which is assumed to be well formed.
     * The sub-fields are not initially identified but may be retrieved through getFields()
     * The method isSlashed() will determine if this was slashed.
     */
    public MultiField(byte[] encoding)
    {
        // The encoding is kept as given; sub-fields are parsed only when getFields is first
        // called.
        setEncoding(encoding);
    }

    /**
     * Create a copy of the given multi field.
     */
    public MultiField(MultiField field)
    {
        // The new array holds the same sub-field objects as the source. The byte size is reset to
        // 0 so it is recomputed on demand.
        NmxField[] fields = field.getFields();
        NmxField[] newFields = new NmxField[fields.length];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        setFields(newFields);
        setSlashed(field.isSlashed());
        m_fieldByteSize = 0;
    }

    /**
     * A slashed multi-field of the two fields.
     *
     * @throws  TokenException if the fields combine to a total number of more than 22 bytes.
     */
    public static MultiField get(NmxField field1, NmxField field2)
    {
        return new MultiField(field1, field2);
    }

    /**
     * A slashed multi-field of the three fields.
     *
     * @throws  TokenException if the fields combine to a total number of more than 22 bytes.
     */
    public static MultiField get(NmxField field1, NmxField field2, NmxField field3)
    {
        return new MultiField(field1, field2, field3);
    }

    /**
     * A slashed multi-field of the fields.
     *
     * @throws  TokenException if the fields combine to a total number of more than 22 bytes.
     */
    public static MultiField get(NmxField[] fields)
    {
        return new MultiField(fields);
    }

    /**
     * A slashed multi-field of the first count fields.
     *
     * @throws  TokenException if the fields combine to a total number of more than 22 bytes.
     */
    public static MultiField get(int count, NmxField[] fields)
    {
        NmxField[] first = new NmxField[count];
        System.arraycopy(fields, 0, first, 0, count);
        return new MultiField(first);
    }

    public boolean isMulti()
    {
        return true;
    }

    /**
     * The first sub-field.
     */
    public NmxField getPrefix()
    {
        return getField(0);
    }

    /**
     * Returns whether or not the string describing this field is considered to
     * be complete.
     * This method checks the completeness attribute of the first sub-field.
     */
    public boolean isComplete()
    {
        // A field with no sub-fields counts as complete.
        if (getNumFields() < 1)
            return true;
        return getFields()[0].isComplete();
    }

    /**
     * Returns true if the string is slashed, or false otherwise
     */
    public boolean isSlashed()
    {
        return m_slashed;
    }


    public void setSlashed(boolean slashed)
    {
        m_slashed = slashed;
    }


    /**
     * The number argument is ignored; every number gets this field's byte size.
     */
    int getNumBytesToUse(long number)
    {
        if (m_fieldByteSize < 1) // simply for safety if not loaded/not init'd
            getFieldByteSize();
        return m_fieldByteSize;
    }

    /**
     * Retrieves the total number of bytes used by the sub-fields, not including the leading 2 control bytes
     */
    int getFieldByteSize()
    {
        // A value of 0 means not yet computed. The sum is floored at 6, e.g. sub-fields of 2 and 1
        // bytes give 6.
        if (m_fieldByteSize < 1)
        {
            int size = 0;
            for (int i = 0; i < getFields().length; i++)
            {
                size += getFields()[i].getByteSize();
            }
            m_fieldByteSize = Math.max(MIN_FIELD_BYTE_SIZE, size);
        }
        return m_fieldByteSize;
    }

    /**
     * Returns this string , either slashed or
     * unslashed depending on the value of isSlashed().
     */
    protected String createString()
    {
        if ( isSlashed() )
            return createSlashedString();
        else
            return createUnslashedString(); 
    }

    private String createUnslashedString()
    {
        NmxField[] fields = getFields();
        
        // At least one sub-field is required, since the first one seeds the buffer.
        StringBuffer buffer = new StringBuffer(fields[0].getString());
        // append the remaining fields' strings
        for (int i = 1; i < fields.length; ++i)
            buffer.append(fields[i].getString());
        return buffer.toString();
    }

    /**
     * Returns the slashed form of the sub-fields.
     * A slash is inserted between two sub-fields unless either is empty,
     * the previous one ends with a slash, or the next one begins with a slash.
     */
    private String createSlashedString()
    {
        NmxField[] fields = getFields();
        String prevString = fields[0].getString();
        StringBuffer buffer = new StringBuffer(prevString);

        for (int i = 1; i < fields.length; ++i)
        {
            // see if previous field had an ending slash,
            // and current one a leading slash or neither has
            String string = fields[i].getString();
            // A slash is added only between two non-empty strings that are not already joined by
            // one. Examples: "a","b" gives "a/b"; "a/","b" gives "a/b"; "a","","b" gives "ab".
            if (string.length() <= 0
                || string.charAt(0) == '/'
                || prevString.length() <= 0
                || prevString.charAt(prevString.length()-1) == '/')
            {
                // we can connect previous string to this one w/o adding a /
            }
            else
            {
                // we must add a slash to connect the two
                buffer.append('/');
            }
            buffer.append(string);
            // Only the last sub-field is compared, not the whole buffer.
            prevString = string;
        }
        return buffer.toString();
    }

    /**
     * Not applicable to MultiField as a whole, as each sub-field has its own token number.
     * Returns 0 always.
     */
    public long getNumber()
    {
        return 0;
    }

    /**
     * @see ca.syberia.field.NmxField#write(java.io.DataOutput)
     */
    public void write(DataOutput stream) throws IOException
    {
        stream.write(getEncoding());
    }

    /**
     * @see ca.syberia.field.NmxField#write(ByteArray, int)
     */
    public void write(ByteArray guts, int index)
    {
        guts.set(getEncoding(), index);
    }

    /**
     * Returns the number of bytes used by this field.
     *
     * @see ca.syberia.field.NmxField#getByteSize()
     */
    public int getByteSize()
    {
        // Adds the two control bytes that precede the sub-fields.
        return getFieldByteSize() + 2;
    }

    /**
     * Returns the encoding of this field, creating it if needed.
     */
    public byte[] getEncoding()
    {
        // The encoding is cached until fieldsChanged clears it.
        if (m_encoding == null)
            m_encoding = createEncoding();
        return m_encoding;
    }

    protected byte[] createEncoding()
    {
        int fieldByteSize = getFieldByteSize();
        // The buffer is sized to the padded byte size; bytes past the last sub-field stay zero,
        // which getFields treats as the end.
        ByteArray guts = new ByteArray(new byte[fieldByteSize + 2]);
        int nBytes = 0;
        for (int i = 0; i < getNumFields(); i++)
        {
            NmxField field = getField(i);
            field.write(guts, 2 + nBytes);
            nBytes += field.getByteSize();
        }

        byte[] bytes = guts.getArray();
        bytes[0] = (byte) 0xF5;
        // Stores the size above the minimum, e.g. 10 sub-field bytes are stored as 4.
        bytes[1] = (byte) (fieldByteSize - MIN_FIELD_BYTE_SIZE);
        if (isSlashed())
            bytes[1] |= IS_SLASHED_SECOND_BYTE_MASK;
        return bytes;
    }

    protected int getNumFields()
    {
        // getFields may parse the encoding on first use.
        if (getFields() == null)
            return 0;
        return m_fields.length;
    }

    /**
     * MultiField encoding identifier.
     */
    public byte getAlgorithmId()
    {
        return ALGORITHM_ID;
    }

    /**
     * Make the last field indexed.
     * If the resulting fields are too large, the original last field is restored.
     *
     * @param index index in the last field.
     * @param separator separator to use with the index.
     * @throws  TokenException if the fields combine to a total number of more than 22 bytes.
     */
    protected void makeIndexed(int index, int separator)
         throws TokenException
    {
        // The array is changed in place. On TokenException the old last field is put back. The
        // finally block clears cached encoding, hash, string and size on both paths.
        NmxField[] fields = getFields();
        NmxField lastField = fields[fields.length - 1];
        fields[fields.length - 1] = NmxFieldFactory.makeIndexed(lastField, index, separator);
        try
        {
            m_fieldByteSize = verifyFieldSizes(fields);
        }
        catch(TokenException e)
        {
            // restore orig field
            fields[fields.length - 1] = lastField;
            throw e;
        }
        finally
        {
            fieldsChanged();
        }
    }


    /**
     * -1 and 0 mark the hash and byte size as not computed, so both are rebuilt lazily.
     */
    protected void fieldsChanged()
    {
        // will have to regenerate encoding & hash if field changes
        m_encoding = null;
        m_hash = -1;
        setString(null);
        m_fieldByteSize = 0;  // will recalc as needed
    }


    /**
     * Retrieves the @param index-th sub-field.
     */
    protected NmxField getField(int index)
    {
        if (getFields() == null)
            return null;
        return m_fields[index];
    }


    /**
     * Retrieves all the fields in the string, loading them from the encoding if needed.
     * The fields are 0-based indexed from the start of the string.
     */
    public NmxField[] getFields()
    {
        // Parsing happens only when sub-fields are absent and an encoding exists.
        if (m_fields == null && m_encoding != null)
        {
            byte[] guts = m_encoding;
            int nBytesRead = 0;
            NmxField[] subFields = new NmxField[2];
            int numSubFields = 0;
            // Sub-fields start after the two control bytes. Parsing stops when the byte size is
            // used up or at a zero byte that marks padding.
            while (nBytesRead < m_fieldByteSize)
            {
                NmxField field = NmxFieldFactory.load(guts, 2 + nBytesRead);

                // The array starts with two slots and grows by one for each further sub-field.
                subFields = expandArray(subFields, numSubFields);
                subFields[numSubFields] = field;

                nBytesRead += subFields[numSubFields++].getByteSize();
                // The size test short-circuits, so the zero-byte check never reads past the
                // sub-field bytes.
                if (nBytesRead >= m_fieldByteSize // last byte read
                    || guts[2 + nBytesRead] == 0)
                    break;
            }
            if (numSubFields < subFields.length)
            {
                NmxField[] afields = new NmxField[numSubFields];
                System.arraycopy(subFields, 0, afields, 0, numSubFields);
                subFields = afields;
            }
            m_fields = subFields;
        }
        return m_fields;
    }


    private NmxField[] expandArray(NmxField[] subFields, int numSubFields)
    {
        // grow by one slot when the array is full
        if (subFields.length <= numSubFields)
        {
            NmxField[] afields = new NmxField[subFields.length + 1];
            System.arraycopy(subFields, 0, afields, 0, subFields.length);
            subFields = afields;
        }
        return subFields;
    }


    /**
     * Switch the fields making up this string from this
     * point on to the ones specified, flattening nested MultiFields
     * and moving any index to the last field.
     *
     * Returns a reference to the assigned fields of this object in order to avoid unnecessary arrayCopies in subclasses.
     * @throws IllegalArgumentException if there is more than one IndexedToken.
     */
    private NmxField[] setFields(NmxField[] fields)
        throws TokenException
    {
        // Flattening comes first, so an IndexedToken inside a nested MultiField is also found and
        // moved.
        assignFieldsWhileExpandingMultiFields(fields);
        moveAnyIndexFieldToTheEnd();
        fieldsChanged();
        return m_fields;
    }


    /**
     * When nothing is nested, the caller's array itself becomes m_fields, so later in-place edits
     * such as makeIndexed also change that array.
     */
    private void assignFieldsWhileExpandingMultiFields(NmxField[] fields)
    {
        int totalFields = 0;
        boolean foundMultiFields = false;
        // first see how many total primitive fields there are
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i] instanceof MultiField)
            {
                // A nested MultiField's getFields is already flattened, so one level of expansion
                // suffices.
                NmxField[] subfields = ((MultiField)fields[i]).getFields();
                totalFields += subfields.length;
                foundMultiFields = true;
            }
            else
                ++totalFields;
        }
        // now expand and fill into array
        if (foundMultiFields)
        {
            m_fields = new NmxField[totalFields];
            for (int count=0, i = 0; i < fields.length; i++)
            {
                if (fields[i] instanceof MultiField)
                {
                    NmxField[] subfields = ((MultiField)fields[i]).getFields();
                    System.arraycopy(subfields, 0, m_fields, count, subfields.length);
                    count += subfields.length;
                }
                else
                {
                    m_fields[count] = fields[i];
                    ++count;
                }
            }
        }
        else
            m_fields = fields;
    }


    private void moveAnyIndexFieldToTheEnd()
    {
        int index = -1;
        for(int i=0; i < m_fields.length; i++)
        {
            if (m_fields[i] instanceof IndexedToken)
            {
                // A second IndexedToken anywhere throws, including one already in the last
                // position.
                if (index > -1)
                    throw new IllegalArgumentException("Cannot have more than one IndexedToken in a MultiField");
                else if (i < m_fields.length-1)
                {
                    // An IndexedToken that is not last is unwrapped and its index saved for the
                    // last field; one already last is left as is.
                    index = ((IndexedToken)m_fields[i]).getIndex();
                    m_fields[i] = ((IndexedToken)m_fields[i]).getField();
                }
            }
        }
        // The saved index is reapplied by wrapping the last field.
        if (index > -1)
            m_fields[m_fields.length-1] = NmxFieldFactory.makeIndexed(m_fields[m_fields.length-1], index);
    }


    /**
     * Determines the minimal number of bytes required by the child fields
     * of this multi-field.
     */
    private int verifyFieldSizes(NmxField[] fields)
            throws TokenException
    {
        int size = 0;
        for (int i = 0; i < fields.length; i++)
        {
            // NmxString sub-fields are rejected with their string as the message.
            if (fields[i] instanceof NmxString)
                throw new IllegalArgumentException(fields[i].getString());
            size += fields[i].getByteSize();
        }
        if (size > MAX_FIELD_BYTE_SIZE)
            throw new TokenException("Cannot encode fields that are greater than "
                    + MAX_FIELD_BYTE_SIZE
                    + " bytes total (" + size+ ")");
        // The total is floored at 6, e.g. 4 bytes of sub-fields report 6.
        return Math.max(MIN_FIELD_BYTE_SIZE, size);
    }


    /**
     * Set the encoding for the string, including control bytes at start.
     * This does not load the individual sub-fields,
     * although it does recompute the byte size of this multi-field.
     */
    private void setEncoding(byte[] encoding)
    {
        // The low 5 bits plus 6 give the size; e.g. second byte 0x24 means slashed with 10
        // sub-field bytes.
        m_fieldByteSize = (encoding[1] & 0x1F) + MIN_FIELD_BYTE_SIZE;
        m_encoding = encoding;
        setSlashed((encoding[1] & IS_SLASHED_SECOND_BYTE_MASK) >= IS_SLASHED_SECOND_BYTE_MASK);
    }

    /**
     * Calculates hash codes by combining sub-field's hash codes according
     * to a simple algorithm so that a MultiField with the same sub-fields will
     * produce the same hash code.
     */
    public int getHashCode()
    {
        int h = m_hash;
        // -1 means not computed; a hash that actually equals -1 is recomputed on every call.
        if (h == -1)
        {
            h = 0;
            for (int i = 0; i < getFields().length; i++)
            {
                int num = getFields()[i].hashCode();
                // Order-sensitive, so the same sub-fields in a different order usually hash
                // differently.
                h = 31 * h + num;
            }
            m_hash = h;
        }
        return m_hash;
    }


    protected boolean optimizedEquals(Object obj)
    {
        if (obj instanceof MultiField)
        {
            MultiField that = (MultiField)obj;
            // Equal only with the same slash setting and pairwise-equal sub-fields in the same
            // order.
            if (getNumFields() == that.getNumFields()
                && isSlashed() == that.isSlashed())
            {
                for (int i=0; i < getNumFields(); i++)
                    if (! this.getField(i).equals(that.getField(i)))
                        return false;
                return true;
            }
        }
        return false;
    }

    /**
     * Is slashed & second byte of field.
     */
    private static final int IS_SLASHED_SECOND_BYTE_MASK = 0x20;
    /**
     * Algorithm id for MultiField encodings.
     */
	private static final int ALGORITHM_ID = 4;

	/**
     * The maximum number of bytes that can be used to make up a multifield,
     * not including the leading 2 bytes.
     */
    private static final int MAX_FIELD_BYTE_SIZE = 22;
    /**
     * The minimum number of bytes used for the sub-fields.
     */
    private static final int MIN_FIELD_BYTE_SIZE = 6;
    /**
     * Slash character.
     */
    private static final char SLASH = '/';
    /** Whether the string for this multi field is to be slashed or not.
    */
    private boolean m_slashed = true;
    /**
     * The components of the string
     * that are separated by / characters, or the empty string in between /'s
     */
    private NmxField[] m_fields;
    /**
     * The number of bytes in the sub-fields, not including the two leading control bytes.
     * Use a private variable so that can be set on load w/o necessarily loading strings.
     */
    private int m_fieldByteSize = 0;
    /**
     * The last encoding loaded
     */
    private byte[] m_encoding = null;
    /**
     * Hash code
     */
    private int m_hash = -1;

}
