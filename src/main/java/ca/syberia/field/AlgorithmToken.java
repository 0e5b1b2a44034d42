/*
 * Abstract base for tokens whose value comes from an algorithm over a number. Subclasses supply
 * the algorithm ID, number and string, and by default the token is algorithmic, string-ready,
 * token-ready and four bytes wide.
 */
package ca.syberia.field;

public abstract class AlgorithmToken extends Token {
	protected static final int MAX_TOKEN = 0x0efffff;
	protected static final int ALGORITHMIC_TOKEN_ID = 0x8000000;
	protected static final int MAX_TOKEN_ALGORITHM_ID = 14;

	public abstract byte getAlgorithmId();
	protected abstract String createString();
	public abstract long getNumber();
	public boolean isAlgorithm() { return true; }
	
	public boolean isStringReady() { return true; }
	public boolean isTokenReady() { return true; }

	int getNumBytesToUse(long number) { return 4; }
}
