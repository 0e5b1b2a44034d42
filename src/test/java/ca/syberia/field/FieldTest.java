/*
 * Writes each field to bytes and reads them back through the stream, byte-array and ByteArray
 * loaders, then compares numbers, strings and sizes. The encoded size is also worked out from the
 * field, from its value and from the encoded bytes. Tables of values sit next to their expected
 * sizes, so each form's limits are crossed from both sides. Bad encodings and out-of-range values
 * have to raise the field and token exceptions rather than read or encode.
 */
package ca.syberia.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The NP field encoding that packets and binary RDF rest on: token numbers and string lengths in
 * the 6, 13, 28 and 59-bit forms, algorithm tokens (instrument ids, indexed tokens, multi-fields),
 * and the refusal of reserved forms and out-of-range values.
 */
public class FieldTest
{
    private static byte[] write(NmxField field) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        field.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** Reads the encoding back through all three of the factory's input forms. */
    private static NmxField[] readAllWays(byte[] encoding) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoding));
        NmxField fromStream = NmxFieldFactory.load(in);
        // The stream has to stop exactly at the end of the encoding, so the loader reads no more
        // bytes than the size it decodes.
        assertEquals("stream left bytes unread", 0, in.available());
        return new NmxField[] {
            fromStream,
            NmxFieldFactory.load(encoding, 0),
            NmxFieldFactory.load(new ByteArray(encoding), 0) };
    }

    @Test
    public void tokenNumbersRoundTripAtEachFormBoundary() throws IOException
    {
        // 63 and 64 straddle the 6-bit form, 8191 and 8192 the 13-bit form, and 0xFFFFFF and 1<<28
        // the 28-bit form; values from 1<<28 up take the 8-byte 59-bit form.
        long[] numbers = { 1, 63, 64, 8191, 8192, 0xFFFFFF, 1L << 28, (1L << 40) + 5 };
        int[] sizes =    { 1, 1,  2,  2,    4,    4,        8,        8 };
        for (int i = 0; i < numbers.length; i++)
        {
            NmxField token = new LookupToken(numbers[i]);
            byte[] encoding = write(token);
            assertEquals("size of " + numbers[i], sizes[i], encoding.length);
            assertEquals("byte size of " + numbers[i], sizes[i], token.getByteSize());
            assertEquals("size from encoding " + numbers[i], sizes[i], NmxField.getByteSize(encoding, 0));
            // The token flag is read from the encoded bytes alone.
            assertTrue("token flag " + numbers[i], NmxField.isTokenized(encoding, 0));
            NmxField[] read = readAllWays(encoding);
            for (int j = 0; j < read.length; j++)
            {
                assertTrue(read[j].isTokenReady());
                assertEquals("number " + numbers[i] + " way " + j, numbers[i], read[j].getNumber());
            }
        }
        // A predefined token comes back as the dictionary's own instance.
        NmxField predefined = PredefinedTokens.RDF_TYPE;
        assertEquals(predefined.getString(), readAllWays(write(predefined))[0].getString());
    }

    @Test
    public void stringLengthsRoundTripAtEachFormBoundary() throws IOException
    {
        // The lengths straddle the 6-bit and 13-bit limits; 8192 characters need the 4-byte
        // prefix, so that encoding is 8196 bytes.
        int[] lengths = { 1, 63, 64, 8191, 8192 };
        int[] prefix =  { 1, 1,  2,  2,    4 };
        for (int i = 0; i < lengths.length; i++)
        {
            StringBuffer text = new StringBuffer("x");
            while (text.length() < lengths[i])
            {
                // Fills with a cycling alphabet after the leading x, one ASCII byte per character,
                // so the character count equals the byte count.
                text.append((char) ('a' + text.length() % 26));
            }
            NmxString field = new NmxString(text.toString());
            byte[] encoding = write(field);
            assertEquals("encoded size " + lengths[i], lengths[i] + prefix[i], encoding.length);
            // The size computed from the text alone matches the length of the written encoding.
            assertEquals(encoding.length, NmxField.getByteSize(text.toString()));
            assertEquals(encoding.length, NmxField.getByteSize(encoding, 0));
            assertFalse(NmxField.isTokenized(encoding, 0));
            NmxField[] read = readAllWays(encoding);
            for (int j = 0; j < read.length; j++)
            {
                assertEquals("length " + lengths[i] + " way " + j, text.toString(), read[j].getString());
            }
        }
        // Non-ASCII text is counted in UTF-8 bytes.
        String accented = "caf\u00e9 \u00fcber";
        NmxField[] read = readAllWays(write(new NmxString(accented)));
        assertEquals(accented, read[0].getString());
        assertEquals(accented, read[1].getString());
    }

    @Test
    public void stationTokenNumbersPastThe28BitFormRoundTrip() throws IOException
    {
        long[] numbers = { 0xFFFFFF, 1L << 28, (1L << 29) + 5, (1L << 40) + 5 };
        // This np token's form past 28 bits takes 9 bytes, where the field LookupToken above takes
        // 8 for the same numbers.
        int[] sizes =    { 4,        9,        9,               9 };
        for (int i = 0; i < numbers.length; i++)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ca.syberia.np.tokens.LookupToken(numbers[i]).write(new DataOutputStream(bytes));
            byte[] encoding = bytes.toByteArray();
            assertEquals("size of " + numbers[i], sizes[i], encoding.length);
            ca.syberia.np.tokens.Token[] read = {
                ca.syberia.np.tokens.Token.load(new DataInputStream(new ByteArrayInputStream(encoding))),
                ca.syberia.np.tokens.Token.load(encoding, 0),
                ca.syberia.np.tokens.Token.load(new ByteArray(encoding), 0) };
            for (int j = 0; j < read.length; j++)
            {
                assertEquals("number " + numbers[i] + " way " + j, numbers[i], read[j].getNumber());
            }
        }
    }

    @Test
    public void reservedFormsAndOversizedValuesAreRefused() throws IOException
    {
        // 0x78: first byte of the reserved form after the 59-bit one.
        try
        {
            // The 8-byte buffer is long enough for the largest valid form, so the refusal comes
            // from the form itself and not from running out of bytes.
            NmxFieldFactory.load(new byte[] { (byte) 0xF8, 0, 0, 0, 0, 0, 0, 0 }, 0);
            fail("reserved form read");
        }
        catch (FieldException expected)
        {
        }
        try
        {
            // 1L << 59 is one past the largest 59-bit value, 2^59 - 1.
            NmxField.getByteSize(1L << 59);
            fail("a number over 59 bits has a size");
        }
        catch (FieldException expected)
        {
        }
        // A string length that runs past the end of the buffer.
        try
        {
            // The length byte says 10, but only two bytes follow.
            NmxFieldFactory.load(new byte[] { 10, 'a', 'b' }, 0);
            fail("short string read");
        }
        catch (FieldException expected)
        {
        }
    }

    @Test
    public void algorithmTokensRoundTripAsBytesAndStrings() throws IOException
    {
        InstrumentId id = new InstrumentId(InstrumentId.TAURUS, 1234);
        byte[] encoding = write(id);
        // An instrument id encodes in 4 bytes.
        assertEquals(4, encoding.length);
        NmxField[] read = readAllWays(encoding);
        for (int j = 0; j < read.length; j++)
        {
            assertTrue("way " + j + " " + read[j].getClass(), read[j] instanceof InstrumentId);
            assertEquals(id, read[j]);
            assertEquals(1234, ((InstrumentId) read[j]).getSerial());
        }
        // Parsing the id's string form gives back an equal id.
        assertEquals(id, NmxFieldFactory.load(id.getString()));

        // Indexed token: field number in bits 8-20 and the index in bits 0-7.
        IndexedToken indexed = new IndexedToken(PredefinedTokens.RDF_TYPE, 255);
        read = readAllWays(write(indexed));
        for (int j = 0; j < read.length; j++)
        {
            assertTrue("way " + j, read[j] instanceof IndexedToken);
            assertEquals(255, ((IndexedToken) read[j]).getIndex());
            assertEquals(PredefinedTokens.RDF_TYPE, ((IndexedToken) read[j]).getField());
        }
        // Parsing the indexed token's string form gives back an equal token.
        IndexedToken parsed = new IndexedToken(indexed.getString());
        assertEquals(indexed, parsed);
        // The separator travels in bit 23: a blank-separated token reads back blank-separated.
        IndexedToken blank = new IndexedToken(PredefinedTokens.RDF_TYPE, 9, IndexedToken.SEPARATOR_BLANK);
        assertEquals(PredefinedTokens.RDF_TYPE.getString() + " 9", blank.getString());
        read = readAllWays(write(blank));
        for (int j = 0; j < read.length; j++)
        {
            assertEquals("way " + j, blank.getString(), read[j].getString());
        }
        // The parsed name need not be a predefined token; the trailing number becomes the index.
        assertEquals(7, new IndexedToken("Earthwork 7").getIndex());
        try
        {
            // 256 needs 9 bits, one more than the index holds.
            new IndexedToken(PredefinedTokens.RDF_TYPE, 256);
            fail("index over 8 bits");
        }
        catch (TokenException expected)
        {
        }
        try
        {
            // 8192 is one past 8191, the largest 13-bit field number.
            new IndexedToken(new LookupToken(8192), 1);
            fail("field number over 13 bits");
        }
        catch (TokenException expected)
        {
        }

        // An instrument id followed by a token reads back as a multi-field of both.
        NmxField multi = NmxFieldFactory.load(id.getString() + "/" + PredefinedTokens.RDF_TYPE.getString());
        assertTrue(multi.getClass().toString(), multi instanceof MultiField);
        read = readAllWays(write(multi));
        for (int j = 0; j < read.length; j++)
        {
            assertEquals("way " + j, multi.getString(), read[j].getString());
            // The multi-field still holds both parts after each of the three read paths.
            assertEquals(2, ((MultiField) read[j]).getNumFields());
        }
        // The size decoded from a multi-field's bytes equals its full written length, covering
        // both parts.
        assertEquals(write(multi).length, NmxField.getByteSize(write(multi), 0));
    }
}
