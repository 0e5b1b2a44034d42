package ca.syberia.util;

/**
 * Takes objects to be dealt with, now or later.
 */
public interface Consumer
{
    void put(Object obj);
}
