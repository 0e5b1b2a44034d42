/*
 * Unchecked exception for a font lookup with no match; the message lists the requested face,
 * weight, size and italic flag, and one constructor also keeps a cause.
 */
package ca.syberia.graphics;

public class FontNotFoundException extends RuntimeException
{
	public FontNotFoundException(String name, int weight, int size, boolean isItalic)
	{
		super("Font not found: " + name + " weight: " + weight + " size: " + size + " italic: " + isItalic);
	}
	
	public FontNotFoundException(String name, int weight, int size, boolean isItalic, Throwable cause)
	{
		super("Font not found: " + name + " weight: " + weight + " size: " + size + " italic: " + isItalic, cause);
	}

}
