/*
 * Turns encoded bytes, a stream or a string into algorithm tokens by picking a loader for each
 * algorithm ID. For binary input, the ID is read from the first one or two bytes, and the loader
 * in that slot of the table parses the rest. For strings, loaders are tried in a fixed order and
 * the first non-null result wins. The multi-field loader splits slash-separated text from its end
 * through findFieldAtEnd. One lazily created instance is shared, and the loaders are inner classes
 * bound to it.
 */
package ca.syberia.field;

import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlgorithmTokenFactory {
    /**
     * Null until the first call to instance() creates it.
     */
    private static AlgorithmTokenFactory 	m_instance = null;

    /**
     * Indexed by algorithm ID. getLoader rejects IDs at or past the array's length, and slots
     * holding null.
     */
    private final  AlgorithmTokenLoader[]	m_loaders = new AlgorithmTokenLoader[] {
    	new InstrumentIdLoader(), 	// algorithm = 0x0
    	null,                       // algorithm = 0x1 has no loader
    	new IndexedTokenLoader(),	// algorithm = 0x2
    	new RdfSequenceTokenLoader(), 	// algorithm = 0x3
    	new MultiFieldLoader() 		// algorithm = 0x4
    };
    /**
     * Slots of m_loaders used by the string path; each must match the slot its loader holds in the
     * table above.
     */
    private static final int LOADER_INSTRUMENTID = 0;
    private static final int LOADER_INDEXEDTOKEN = 2;
    private static final int LOADER_RDFSEQUENCE  = 3;
    private static final int LOADER_MULTIFIELD   = 4;
    
    /**
     * Keeps the low 56 bits of a decoded number and drops the top byte.
     */
    private static final long NUMBER_MASK 				= 0x00ffffffffffffffL;
	/**
	 * A 28-bit encoding keeps the ID in the low three bits of its first byte, giving IDs 0 to 7.
	 */
	private static final byte ALGORITHMID_28BIT_MASK 	= (byte) 0x07;
	/**
	 * A 59-bit encoding keeps the ID in bits 6 to 9 of its first two bytes read big-endian, giving
	 * IDs 0 to 15.
	 */
	private static final short ALGORITHMID_59BIT_MASK	= (short) 0x03c0;
	private static final int ALGORITHMID_59BIT_SHIFT	= 6;
	
    static AlgorithmTokenFactory instance() {
	    if(m_instance == null) m_instance = new AlgorithmTokenFactory();
	    return m_instance;
	}

	
    private AlgorithmTokenFactory() { }
	
	/**
	 * A bad or unassigned ID makes getLoader throw before any bytes are read.
	 */
	AlgorithmToken load(
	    byte algorithmId, byte[] guts, int index) 
	    throws TokenUnavailableException 
	{
		AlgorithmTokenLoader loader = getLoader(algorithmId);
		return loader.load(guts, index);
	}
	
	AlgorithmToken load(
	    byte algorithmId, ByteArray guts, int index) 
	    throws TokenUnavailableException 
	{
		AlgorithmTokenLoader loader = getLoader(algorithmId);
		return loader.load(guts, index);
	}

	AlgorithmToken load(
	    byte firstByte, DataInput stream) throws IOException 
	{
		// Only the first byte has been consumed, so one more is read to cover the two bytes a
		// 59-bit ID spans. Both are passed on, and the loader reads the rest of the field from the
		// stream.
		byte secondByte = stream.readByte();
		byte algorithmId = getAlgorithmId(new byte[] { firstByte, secondByte }, 0);
		AlgorithmTokenLoader loader = getLoader(algorithmId);
		return loader.load(firstByte, secondByte, stream);
	}

	AlgorithmToken load(
	    byte [] guts, int index) throws TokenUnavailableException {
	    byte algorithmId = getAlgorithmId(guts, index);
	    return instance().load(algorithmId, guts, index);
	}
	AlgorithmToken load(
	    ByteArray guts, int index) throws TokenUnavailableException {
	    // getAlgorithmId takes a plain array, so four bytes are copied, or eight for a 59-bit
	    // field; either width covers the two bytes it reads.
	    int length = 4;
    	if(NmxField.is59Bit(guts.get(index))) length = 8;
	    byte algorithmId = getAlgorithmId(guts.get(index, index + length), 0);
	    return instance().load(algorithmId, guts, index);
	}
	
    /**
     * If the first two bytes of a 59-bit field were 0x12 0x80, the combined 0x1280 masked with
     * 0x03c0 is 0x0280, and shifting right by 6 gives ID 10.
     */
    private byte getAlgorithmId(byte[] guts, int offset) {
     
        if (NmxField.is28Bit(guts[offset])) 
        {
                return (byte) (guts[offset] & ALGORITHMID_28BIT_MASK);
        } 
        else
        if (NmxField.is59Bit(guts[offset])) 
        {
                // The & 0xff masks undo the sign extension of Java bytes, so 0x80 contributes 0x80
                // and not 0xFF80.
                short first2Bytes =
                        (short) ( (short) ((guts[offset]&0xff)<<8) | (guts[offset + 1]&0xff));

                byte algorithmId =
                        (byte) ((first2Bytes & ALGORITHMID_59BIT_MASK) >>> ALGORITHMID_59BIT_SHIFT);
                return algorithmId;
        } 

        // Returned when the first byte marks neither width.
        return -1;

    }

	/**
	 * The order matters: a string accepted by an earlier loader is never offered to a later one.
	 * The multi-field attempt runs only when tryMultiField is true, and null means no loader
	 * accepted the text.
	 */
	AlgorithmToken load(String string, boolean tryMultiField) {
		AlgorithmToken token = null;
		if((token = attemptLoad(LOADER_RDFSEQUENCE,  string)) != null) return token;
		if((token = attemptLoad(LOADER_INDEXEDTOKEN, string)) != null) return token;
		if((token = attemptLoad(LOADER_INSTRUMENTID, string)) != null) return token;
		if(tryMultiField)
			if((token = attemptLoad(LOADER_MULTIFIELD, string)) != null) return token;
		
		return null;
	}

	/**
	 * type must be one of the LOADER_ constants, because slot 1 holds null.
	 */
	protected AlgorithmToken attemptLoad(int type, String string) {
		return m_loaders[type].load(string);
	}

	// builds the field list of field1 followed by field2,
	// flattening field2 if it is a MultiField.
	
	NmxField[] getFieldsIfMultiFields(NmxField field1, NmxField field2) 
	{
		NmxField[] fields;
		if(field2 instanceof MultiField) {
			NmxField[] field2Fields = ((MultiField) field2).getFields();
			// One slot for field1 plus one for each flattened field, so a three-field field2 gives
			// four entries.
			fields = new NmxField[1 + field2Fields.length];
			fields[0] = field1;
			for(int i = 0; i < field2Fields.length; i++) 
				fields[i + 1] = field2Fields[i];
		}
		else
			fields = new NmxField[] { field1, field2 };
			
		return fields;
	}

	/**
	 * Slot 1 and any ID at or past the table length raise TokenUnavailableException, so only IDs
	 * 0, 2, 3 and 4 resolve.
	 */
	private AlgorithmTokenLoader getLoader(byte algorithmId) 
		throws TokenUnavailableException 
	{
		if(algorithmId >= m_loaders.length)
			throw new TokenUnavailableException("Unknown Algorithm ID: " 
			    + algorithmId);
			
		AlgorithmTokenLoader loader = m_loaders[algorithmId];
		if(loader == null) throw new TokenUnavailableException();
		return loader;
	}


	/**
	 * Each loader parses its format from a stream whose first two bytes are already read, from a
	 * byte array or ByteArray at an offset, or from text. The string form returns null when the
	 * text does not match.
	 */
	interface AlgorithmTokenLoader {
		AlgorithmToken load(byte firstByte, byte secondByte, DataInput stream) throws IOException;
		AlgorithmToken load(byte [] guts, int index);
		AlgorithmToken load(ByteArray guts, int index);
		AlgorithmToken load(String string);
	}
	
	/**
	 * Loaders whose binary form is one number read by NmxField.readNPInt. Subclasses only map that
	 * number to a token, and the binary entry points are final, so all of them go through
	 * load(long).
	 */
	abstract class NumberAlgorithmTokenLoader implements AlgorithmTokenLoader {
		NumberAlgorithmTokenLoader(){;}
		abstract AlgorithmToken load(long number);
		
		public final AlgorithmToken load(byte [] guts, int index)
		{
			long number = NmxField.readNPInt(guts, index);
			return load(number);
		}
		public final AlgorithmToken load(ByteArray guts, int index) {
			long number = NmxField.readNPInt(guts, index);
			return load(number);
		}
		public final AlgorithmToken load(
			byte firstByte, byte secondByte, DataInput stream) 
			throws IOException {
			// Rebuilds the full encoding, four bytes for a 28-bit field and otherwise eight. The
			// two bytes already read go first, the rest are read from the stream, and the result
			// is decoded like the array path.
			byte [] guts;
			if(NmxField.is28Bit(firstByte)) guts = new byte[ 4];
			else                            	guts = new byte[ 8];
			guts[0] = firstByte;
			guts[1] = secondByte;
			stream.readFully(guts, 2, guts.length - 2);
			return load(guts, 0);
		}
	}
	
	class InstrumentIdLoader extends NumberAlgorithmTokenLoader {
		InstrumentIdLoader(){;}
		/**
		 * After the 56-bit mask the cast to int keeps only the low 32 bits.
		 */
		AlgorithmToken load(long number) {
			return new InstrumentId((int) (number & NUMBER_MASK));
		}
		/**
		 * The whole text must parse as one instrument ID, or the ID must cover a prefix followed
		 * by a slash. In that case the rest must load as a multi-field, and the ID is put in front
		 * of its fields. For a 10-character ID followed by "/rest", the remainder starts at index
		 * 11.
		 */
		public AlgorithmToken load(String string) {
    			AlgorithmToken token;
			
			if(!InstrumentId.couldBe(string)) return null;
			
			try {
				token = new InstrumentId(string);
			
				String tokenString = token.getString();
			
				int tokenLength = tokenString.length();
			
				if(tokenLength == string.length()) return token;
			
				// A token string longer than the input, or not followed by a slash, means the ID
				// is not a prefix of the text.
				if(tokenLength >= string.length() || string.charAt(tokenLength) != '/')
					return null;

				String remainder = string.substring(tokenLength + 1);
				NmxField remainderField;
				if((remainderField = attemptLoad(LOADER_MULTIFIELD, remainder)) != null)
				{
					MultiField remainderMultiField = (MultiField) remainderField;
					NmxField [] fields = new NmxField[remainderMultiField.getNumFields() + 1];
                			fields[0] = token;
                			System.arraycopy(((MultiField) remainderField).getFields(), 
                			        0, fields, 1, ((MultiField) remainderField).getNumFields());
                			return new MultiField(fields);
				}
				return null;
			}
			catch(TokenException e) {
				return null;
			}
		}
	};
	
	class IndexedTokenLoader extends NumberAlgorithmTokenLoader {
		IndexedTokenLoader(){;}
		public AlgorithmToken load(String string)
		{
			if(!IndexedToken.couldBe(string)) return null;
			
			try {
			    
				IndexedToken indexedToken = new IndexedToken(string);
				
				if(indexedToken == null) return null;
				
				// An indexed token over a multi-field is rebuilt through
				// NmxFieldFactory.makeIndexed with its index and separator number; any other is
				// returned as parsed.
				if(!(indexedToken.getField() instanceof MultiField))
					return indexedToken;

				return NmxFieldFactory.makeIndexed(
				    indexedToken.getField(),
				    indexedToken.getIndex(),
				    indexedToken.getSeparatorNumber());
			}
			catch(TokenException e) {
				return null;
			}
		}
		AlgorithmToken load(long number)
		{
			// Masks to 56 bits before decoding. A result whose field equals RDF_SEQ_INDEX_PREFIX
			// is rebuilt from its index alone.
			IndexedToken result = 
			    new IndexedToken(number&0x00FFFFFFFFFFFFFFL);
			
			if( result.getField().equals(PredefinedTokens.RDF_SEQ_INDEX_PREFIX))
			    return new IndexedToken(result.getIndex());
			else
		    	return result;
		}
	}
	
	class RdfSequenceTokenLoader extends NumberAlgorithmTokenLoader {
		RdfSequenceTokenLoader(){;}
		public AlgorithmToken load(String string)
		{
			if(!RdfSequenceToken.couldBe(string))
			    return null;
			
			try {
				return new RdfSequenceToken(string);
			}
			catch(TokenException e) {
				return null;
			}
		}
		AlgorithmToken load(long number) {
			return new RdfSequenceToken(number&0x00FFFFFFFFFFFFFFL);
		}
	}
	
	/**
	 * Not a numeric loader: its binary form carries its own length in the second byte.
	 */
	class MultiFieldLoader implements AlgorithmTokenLoader {
		public AlgorithmToken load(String string)
		{
			try {
				// Peels fields off the end: each field found is recorded, its length and one slash
				// are removed, and the search repeats on the rest. For a 12-character string whose
				// last field has length 5, the offset goes 12, 7, 6, and substring(0, 6) is
				// searched next. The last field must be token-ready, and the loop stops when no
				// field is found or at most one character remains.
				NmxField endField = findFieldAtEnd(string);
				if(endField == null || endField.isTokenReady() == false)
			 	    return null;
			 	    
				List fields = new ArrayList(4);
				int offset = string.length();

				while(endField != null) {
					fields.add(endField);

					offset -= endField.length();

					if (offset <= 1) break;
					offset--;	// for slash
					String substring = string.substring(0, offset);
					endField = findFieldAtEnd(substring);
				}

				NmxField [] array = new NmxField[fields.size()];

				// Fields were gathered last first, so the first one found goes to the highest
				// index.
				int i = fields.size() - 1;
				for(Iterator j = fields.iterator(); j.hasNext(); i--) {
				    array[i] = (NmxField) j.next();
				}

				return new MultiField(array);
			}
			catch(TokenException e) {
				return null;
			}
		}
		public AlgorithmToken load(byte [] guts, int index) {
			byte secondByte = guts[index + 1];
			// Two leading bytes, six more, plus the low five bits of the second byte. For example, a
			// second byte of 0x23 gives 2 + 6 + 3 = 11 bytes.
			int length = 2 + 6 + (secondByte & 0x001f);
			byte [] fieldGuts = new byte[length];
			// The MultiField is built from a copy of exactly that range, not from the caller's
			// array.
			System.arraycopy(guts, index, fieldGuts, 0, length);
			return new MultiField(fieldGuts);
		}
		public AlgorithmToken load(ByteArray guts, int index) {
			byte secondByte = guts.get(index + 1);
			int length = 2 + 6 + (secondByte & 0x001f);
			byte [] fieldGuts = new byte[length];
			System.arraycopy(guts.get(index, index + length), 0, fieldGuts, 0, length);
			return new MultiField(fieldGuts);
		}
		public AlgorithmToken load(
			byte firstByte, byte secondByte, DataInput stream) 
			throws IOException {
			// The length comes from the second byte alone, so readFully reads the remaining length
			// - 2 bytes or throws EOFException.
			int length = 2 + 6 + (secondByte & 0x001f);
			byte [] fieldGuts = new byte[length];
			fieldGuts[0] = firstByte;
			fieldGuts[1] = secondByte;
			stream.readFully(fieldGuts, 2, length - 2);
			return new MultiField(fieldGuts);
		}
	}
	
	NmxField findFieldAtEnd(String string) 
	{
		// Tries the suffix after the last slash, then longer suffixes from earlier slashes, and
		// finally the whole string. The first result that loads, is token-ready and leaves a start
		// that loads too is returned. A slash at position 0 ends the search with null.
		int lastIndex = string.lastIndexOf('/');
		// With no slash, the whole string must load on its own.
		if(lastIndex < 0) return NmxFieldFactory.load(string, false, false);
		NmxField returnValue = null;

		while(lastIndex > 0) {
			String subString = string.substring(lastIndex + 1);
			returnValue = NmxFieldFactory.load(subString, false, false);
			// A split is kept only if the suffix loads as a token-ready field and the prefix also
			// loads with the second argument true.
			if(returnValue != null && returnValue.isTokenReady()
				&& NmxFieldFactory.load(string.substring(0, lastIndex), true, false) != null) break;
			returnValue = null;
			lastIndex = string.lastIndexOf('/', lastIndex - 1);
			// While slashes remain to the left, a longer suffix is tried; otherwise the whole
			// string is the last candidate and the loop ends.
			if(lastIndex >= 0) continue;
			
			returnValue = NmxFieldFactory.load(string, false, false);
			if(returnValue != null && returnValue.isTokenReady())
				break;
			else {
				returnValue = null;
				break;
			}
		}
		return returnValue;
	}}
