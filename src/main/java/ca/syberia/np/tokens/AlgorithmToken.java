package ca.syberia.np.tokens;

/**
 * A base class for tokens that generate their Strings
 * algorithmically. These tokens simply encode a numerical
 * value, typically in an integer, that is interpreted
 * by an algorithm to generate a String object.
 * 
 */
public abstract class AlgorithmToken extends Token {
	
	protected static final int MAX_TOKEN = 0x00EFFFFF;
	protected static final int ALGORITHMIC_TOKEN_ID = 0x08000000;
	protected static final int MAX_TOKEN_ALGORITHM_ID = 14;
	
	public abstract String getString();
	
	public abstract long getNumber();
	
	/**
	 * @return true, this object is always algorithmic
	 */
	public boolean isAlgorithm() {
		return true;
	}
	
	/**
	 * @return true, this object is always fully loaded
	 */
	public boolean isReady() {
		return true;
	}
	
	/**
	 * @return true, this object is always tokenized
	 */
	public boolean isTokenized() {
		return true;
	}
}
