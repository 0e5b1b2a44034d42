package ca.syberia.apollo.core.nt;

/**
 * Thrown when received bytes do not form a valid NT fragment: the buffer is shorter than the
 * fragment header or carries an unexpected version.
 */
public class IllegalFragmentException extends Exception
{
    /**
     * @param message what is wrong with the fragment
     */
    public IllegalFragmentException(final String message)
    {
        super(message);
    }
}
