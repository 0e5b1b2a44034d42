/*
 * Builds AlgorithmToken instances from encoded token numbers. Each of the three public-facing load
 * methods takes the algorithm id from the low three bits of the first byte and reads the full
 * number with Token.readNPInt. It then dispatches through the shared lazily created instance to a
 * loader picked by that id.
 */
package ca.syberia.np.tokens;

import ca.syberia.np.InstrumentId;
import ca.syberia.np.exception.TokenUnavailableException;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * A singleton factory object instantiating the various
 * AlgorithmToken subclasses.
 * 
 */
public class AlgorithmTokenFactory {
	/**
	 * Keeps the low three bits, so the id is always 0..7; for example, a first byte of 0x0A gives
	 * id 2.
	 */
	protected static final byte ALGORITHMID_MASK = 7;
	/**
	 * Keeps the low 56 bits of the number, which drops the top byte.
	 */
	private static final long NUMBER_MASK = 0x00FFFFFFFFFFFFFFL;
	
	private static AlgorithmTokenFactory m_instance = null;
	/**
	 * Indexed by algorithm id: 0 gives InstrumentId (masked, then cast to int), 1 gives
	 * NanosecondsTime (unmasked), and 2 gives IndexedToken (masked).
	 */
	private final AlgorithmTokenLoader[] m_loaders = {
			new AlgorithmTokenLoader() { AlgorithmToken load(long number) { return new InstrumentId((int)(number & NUMBER_MASK)); } },
			new AlgorithmTokenLoader() { AlgorithmToken load(long number) { return new NanosecondsTime(number); } },
			new AlgorithmTokenLoader() { AlgorithmToken load(long number) { return new IndexedToken(number & NUMBER_MASK); } }
	};

	static AlgorithmTokenFactory instance() {
		if (m_instance == null) {
			m_instance = new AlgorithmTokenFactory();
		}
		return m_instance;
	}

	/**
	 * Not publicly instantiable.
	 */
	private AlgorithmTokenFactory() {
	}

	Token load(byte algorithmId, long token) throws TokenUnavailableException {
		AlgorithmTokenLoader loader = getLoader(algorithmId);
		
		return loader.load(token);
	}

	Token load(byte firstByte, DataInput stream) throws IOException {
	    byte algorithmId = (byte)(firstByte & ALGORITHMID_MASK);
	    long number = Token.readNPInt(firstByte, stream);
	    
	    return AlgorithmTokenFactory.instance().load(algorithmId, number);
	}
	
	Token load(byte[] guts, int index) {
	    byte algorithmId = (byte)(guts[index] & ALGORITHMID_MASK);
	    long number = Token.readNPInt(guts, index);
	    
	    return AlgorithmTokenFactory.instance().load(algorithmId, number);
	}

	 Token load(ByteArray guts, int index) {
	    byte algorithmId = (byte)(guts.get(index) & ALGORITHMID_MASK);
	    long number = Token.readNPInt(guts, index);
	    
	    return AlgorithmTokenFactory.instance().load(algorithmId, number);
	}
	
	private AlgorithmTokenLoader getLoader(byte algorithmId) throws TokenUnavailableException {
		// Ids 3 to 7 pass the mask but fall outside the three loaders, so they throw.
		if (algorithmId >= m_loaders.length) throw new TokenUnavailableException();
		
		return m_loaders[algorithmId];
	}
	
	
	private abstract class AlgorithmTokenLoader {
		abstract AlgorithmToken load(long number);
	}
}
