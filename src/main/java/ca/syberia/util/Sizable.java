package ca.syberia.util;

/**
 * Something whose size in memory, in bytes, is known, so that buffers of
 * such things can be limited by memory used.
 */
public interface Sizable
{
    int sizeof();
}
