/*
 * Base for constant fields that are complete, not token-ready and not algorithmic, with number
 * zero and a null encoding.
 */
package ca.syberia.field;

public abstract class ConstantField extends NmxField {
	public boolean isTokenReady() { return false; }

	public long getNumber() { return 0; }
	
	public byte[] getEncoding() { return null; }   

	public boolean isComplete() { return true; }

	boolean isAlgorithm() { return false; }   

}
