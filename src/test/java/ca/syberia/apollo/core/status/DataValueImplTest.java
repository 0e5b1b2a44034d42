/*
 * Checks that a DataValueImpl, built over metadata whose bundle labels two fields of one Taurus
 * instrument, returns from getMetadataForChannel a bundle holding only the triple of the field it
 * was built for.
 */
package ca.syberia.apollo.core.status;

import static org.junit.Assert.assertEquals;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.meta.AbstractMetadata;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TripleFactory;

import org.junit.Test;

/**
 * A state-of-health value, read against the metadata of its instrument.
 */
public class DataValueImplTest
{
    @Test
    public void metadataForChannelIsACopyOfTheChannelsMetadataOnly() throws Exception
    {
        InstrumentId taurus = new InstrumentId(InstrumentId.TAURUS, 1234);
        NmxField voltage = MultiField.get(taurus, PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE);
        NmxField temperature = MultiField.get(taurus, PredefinedTokens.RESOURCE_DIGITIZER_TEMPERATURE);
        final MetaBundle bundle = new MetaBundle();
        // Two labelled fields of the same instrument, so the copy has to pick the voltage triple
        // and leave the temperature triple behind.
        bundle.addTriple(TripleFactory.triple(voltage, RdfSchema.RDF_LABEL, NmxString.getLiteral("Supply"), true));
        bundle.addTriple(TripleFactory.triple(temperature, RdfSchema.RDF_LABEL, NmxString.getLiteral("Temp"), true));
        AbstractMetadata metadata = new AbstractMetadata()
        {
            @Override
            public MetaBundle getMetaBundle()
            {
                return bundle;
            }

            @Override
            public long getModificationTime()
            {
                // The assertions never look at the modification time, so zero keeps the anonymous
                // metadata minimal.
                return 0;
            }
        };

        MetaBundle copy = new DataValueImpl(metadata, voltage, PredefinedTokens.PAYLOAD_SOH_POWER).getMetadataForChannel();
        // A size of 1 shows the temperature triple was left out; the label shows the kept triple
        // is the voltage one.
        assertEquals(1, copy.size());
        assertEquals("Supply", copy.getLabelString(voltage));
    }
}
