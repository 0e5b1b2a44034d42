package ca.syberia.util;

/**
 * Access to a remote source of data, such as an instrument reached over HTTP.
 */
public interface Gateway
{
}
