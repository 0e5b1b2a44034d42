package ca.syberia.util;

/**
 * Base64 encoding (RFC 4648, with padding, without line breaks).
 */
public class Base64
{
    private Base64()
    {
    }

    public static String encode(byte[] bytes)
    {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
