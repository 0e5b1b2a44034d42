/*
 * Checks that parseLocation reads signed decimals, hemisphere letters before or after a number,
 * and an optional trailing height. The last case passes an extra argument of 2 and expects the
 * height negated.
 */
package ca.syberia.geographic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reading location text with and without a height. */
public class EarthLocationTest
{
    @Test
    public void locationWithoutHeightHasNoAltitude() throws Exception
    {
        assertEquals(new EarthLocation(-53.0, 32.0, 0), EarthLocation.parseLocation("-53, 32"));
        assertEquals(new EarthLocation(32.0, 21.0, 0), EarthLocation.parseLocation("N 32, E 21"));
        assertEquals(new EarthLocation(-53.0, 32.0, 10), EarthLocation.parseLocation("-53, 32 10"));
        assertEquals(new EarthLocation(43.5, -125.3, -200), EarthLocation.parseLocation("43.5N, 125.3W 200m", 2));
    }
}
