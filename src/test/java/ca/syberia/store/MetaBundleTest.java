/*
 * Builds a metadata packet that describes a chain from the root to a power supply to its voltage,
 * with types, labels, units and a band payload link. The packet is passed through
 * PacketMaker.read, and the triples of each BRDF payload in the result are added to a MetaBundle.
 * The lookups therefore run on what is read back rather than on the payload built here. The
 * voltage channel is then found by its type and its parent's type, and its payload, units, label
 * and band are checked.
 */
package ca.syberia.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.PacketMaker;
import ca.syberia.np.payload.MetadataPayload;
import ca.syberia.np.payload.RDFPayload;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;

import java.util.Iterator;

import org.junit.Test;

/**
 * The station's view of SOH metadata (MetaBundle) as it arrives: an NP metadata packet from the
 * digitizer, whose relative resource names are read back prefixed with the data source.
 */
public class MetaBundleTest
{
    @Test
    public void findsTheChannelItsPayloadAndUnitsInMetadataReadFromAPacket() throws Exception
    {
        InstrumentId source = new InstrumentId(11, 1234);
        // The time is 1,700,000,000 seconds in nanoseconds.
        NPPacket packet = new NPPacket(0, -1, 1700000000L * 1000000000L, new EarthLocation(), source, PredefinedTokens.BAND_SOH_ARM_META);
        MetadataPayload meta = new MetadataPayload(packet.getHeader(), PredefinedTokens.PAYLOAD_META);
        LookupToken root = new LookupToken("/");
        meta.addType(root, PredefinedTokens.NMX_TYPE_TAURUS);
        // Each part is given its own type and label; getChannel below finds the voltage by the
        // types of the part and its parent.
        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_POWERSUPPLY, PredefinedTokens.NMX_TYPE_POWERSUPPLY, PredefinedTokens.LABEL_POWERSUPPLY);
        meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_POWERSUPPLY, PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE,
                                    PredefinedTokens.NMX_TYPE_VOLTAGE, PredefinedTokens.LABEL_POWERSUPPLY_VOLTAGE);
        // The units triple is attached to the voltage resource, which getUnits reads back.
        meta.addTriple(new NPTriple(PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE, PredefinedTokens.NMX_TERMS_UNITS, PredefinedTokens.NMX_UNIT_MILLIVOLTS, false));
        // Links the voltage resource to the band and payload that carry its values, which
        // getBandIdForChannel and getPayloadForChannel return.
        meta.addBandPayload(PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE, "taurus_1234/band/soh/arm/", PredefinedTokens.PAYLOAD_SOH_POWER);
        packet.addPayload(meta);

        MetaBundle bundle = new MetaBundle();
        // Every BRDF payload of the packet that was read contributes triples to the same bundle.
        for (Iterator it = PacketMaker.read(packet).getPayloadsByType(PredefinedTokens.TYPE_BRDF).iterator(); it.hasNext();)
        {
            bundle.addTriples(((RDFPayload) it.next()).getTriples());
        }

        Token channel = bundle.getChannel(PredefinedTokens.NMX_TYPE_VOLTAGE, -1, PredefinedTokens.NMX_TYPE_POWERSUPPLY, -1);
        assertNotNull("no voltage channel under the power supply", channel);
        // The relative voltage resource comes back as "taurus_1234/powerSupply/voltage/", the
        // source's name followed by its path.
        assertEquals("taurus_1234/powerSupply/voltage/", channel.getString());
        assertEquals(PredefinedTokens.PAYLOAD_SOH_POWER.getNumber(), bundle.getPayloadForChannel(channel).getNumber());
        assertEquals(PredefinedTokens.NMX_UNIT_MILLIVOLTS, bundle.getUnits(channel));
        assertEquals("Supply Voltage", bundle.getLabel(channel));
        assertEquals("taurus_1234/band/soh/arm/", bundle.getBandIdForChannel(channel));
    }
}
