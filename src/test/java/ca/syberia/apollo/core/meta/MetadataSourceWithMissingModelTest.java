/*
 * Checks that the metadata source wrapper reports no metadata band ids when its getter says no
 * source is available and throws on every request for one.
 */
package ca.syberia.apollo.core.meta;

import static org.junit.Assert.assertTrue;

import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.NoMetadataSourceException;
import ca.syberia.meta.source.MetadataSourceGetter;

import org.junit.Test;

/**
 * The metadata source that fakes missing time series metadata, read while its delegate is away.
 */
public class MetadataSourceWithMissingModelTest
{
    @Test
    public void noMetadataBandsWhileThereIsNoSource()
    {
        MetadataSourceWithMissingModel source = new MetadataSourceWithMissingModel(new MetadataSourceGetter()
        {
            public MetadataSource getMetadataSource() throws NoMetadataSourceException
            {
                // The getter both reports unavailability and throws, so the empty result must hold
                // whichever of the two the wrapper consults.
                throw new NoMetadataSourceException("default");
            }

            public boolean isMetadataSourceAvailable()
            {
                return false;
            }
        });

        assertTrue(source.getMetadataBandIds().isEmpty());
    }
}
