/*
 * Checks that a predefined token and a LookupToken built from its string are equal and also hash
 * alike, since HashMap finds a key by hashCode first and only then by equals.
 */
package ca.syberia.np.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TokenTest
{
    @Test
    public void tokenizedAndUntokenizedTokensOfOneStringFindEachOtherAsKeys()
    {
        Token tokenized = PredefinedTokens.NMX_UNIT_VOLTS;
        Token untokenized = new LookupToken(tokenized.getString());
        assertTrue(tokenized.equals(untokenized));

        Map<Token, String> abbreviations = new HashMap<Token, String>();
        abbreviations.put(tokenized, "V");
        assertEquals("V", abbreviations.get(untokenized));
    }
}
