package ca.syberia.io;

/**
 * The segments of a store file could not be allocated or read.
 */
public class SegmentAllocationException extends Exception
{
    public SegmentAllocationException(String message)
    {
        super(message);
    }
}
