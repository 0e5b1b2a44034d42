package ca.syberia.util;

/**
 * A queue of lines of text.
 */
public class StringQueue extends QueueImpl<String>
{
}
