package ca.syberia.geographic;

/**
 * Provides the location of this instrument, which is its position.
 */
public class MyLocation
{
    public static Position get()
    {
        return MyPosition.get();
    }
}
