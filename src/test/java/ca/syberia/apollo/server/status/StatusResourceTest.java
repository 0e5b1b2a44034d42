/*
 * Writes an instrument status of twelve failed time ranges as triples under a project's status
 * store and checks every multi-field subject for size and an encoding round trip. It then rebuilds
 * the status from the same bundle. The resource chain is built in order: project id, the store
 * under it, then instrument 1 under the store. A second test creates status files of two projects
 * and asks ProjectStatus for one project's store files.
 */
package ca.syberia.apollo.server.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.IntegerField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.MetaBundle;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resources of a project's status file: the deepest of them (a time range of a channel of an
 * instrument of a store of a project) is one multi-field of at most 22 bytes, which encodes and
 * reads back, and the status written under it loads again.
 */
public class StatusResourceTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    @Test
    public void deepestStatusResourcesEncodeAndLoadBack() throws Exception
    {
        // The project id joins the "apollo" instrument id 0 with entry 1 of the project library
        // table.
        NmxField projectId = MultiField.get(new InstrumentId("apollo", 0),
            new IndexedToken(PredefinedTokens.RESOURCE_PROJECT_LIBRARY_TABLE_ENTRY, 1));
        NmxField store = MultiField.get(projectId, WriteToRdf.RESOURCE_PROJECT_STATUS_STORE);
        // The status's channel and range resources become fields below this one, which is why
        // their size is bounded.
        NmxField instrument = MultiField.get(store, WriteToRdf.RESOURCE_PROJECT_STATUS_INSTRUMENT, IntegerField.get(1));

        InstrumentStatus status = new InstrumentStatus(new InstrumentId(InstrumentId.TAURUS, 1234));
        NmxField channel = NmxFieldFactory.load("taurus_1234/digitizer/timeSeries1");
        // failed ranges stay apart, so the time range parts reach two digits
        for (int k = 0; k < 12; k++)
        {
            // For example, k = 11 gives [1100, 1150), the range that the last assertion asks for.
            TimeRange range = new InclusiveExclusiveTimeRange(k * 100L, k * 100L + 50L);
            // A range is initialized for the channel before its failure sub-range is added; here
            // the failure covers the whole range.
            status.initializeStatusInfo(channel, range);
            status.addFailureSubRange(channel, range, range);
        }
        status.setMessage("failed");
        MetaBundle bundle = new MetaBundle();
        status.addTriples(instrument, bundle);

        int multiFields = 0;
        for (Object subject : bundle.getSubjects())
        {
            if (subject instanceof MultiField)
            {
                MultiField field = (MultiField) subject;
                // getByteSize may be at most 24, the 22 of the class comment plus 2; the message
                // names the field and its size.
                assertTrue(field + " has " + field.getByteSize() + " bytes", field.getByteSize() <= 2 + 22);
                // A field decoded from the bytes must print the same, so encoding neither loses
                // nor alters a part.
                assertEquals(field.toString(), new MultiField(field.getEncoding()).toString());
                multiFields++;
            }
        }
        // More than 36 means more than three multi-field subjects per failed range.
        assertTrue(multiFields > 12 * 3);

        InstrumentStatus loaded = new InstrumentStatus(instrument, bundle);
        assertEquals(1, loaded.getChannelStatusList().size());
        ChannelStatus loadedChannel = loaded.getChannelStatusList().get(0);
        // Twelve ranges back means none were merged or lost.
        assertEquals(12, loadedChannel.getTimeRanges().size());
        assertEquals(1, loadedChannel.getFailureSubRanges(new InclusiveExclusiveTimeRange(1100L, 1150L)).size());
    }

    @Test
    public void storeFilesOfAProjectLeaveOutThoseOfAProjectWhoseIdItBegins() throws Exception
    {
        NmxField one = MultiField.get(new InstrumentId("apollo", 0),
            new IndexedToken(PredefinedTokens.RESOURCE_PROJECT_LIBRARY_TABLE_ENTRY, 1));
        NmxField ten = MultiField.get(new InstrumentId("apollo", 0),
            new IndexedToken(PredefinedTokens.RESOURCE_PROJECT_LIBRARY_TABLE_ENTRY, 10));
        String oneName = ProjectStatus.normalize(one.getString());
        String tenName = ProjectStatus.normalize(ten.getString());
        // the project and store files of both projects, named as ProjectStatus and StoreStatus
        // write them
        for (String name : new String[] {oneName, oneName + "_store", tenName, tenName + "_store"})
        {
            // createNewFile returning true also shows that the four names are distinct.
            assertTrue(new File(m_temp.getRoot(), name).createNewFile());
        }

        // Project 1's own status file and both files of project 10 must be left out.
        File[] files = ProjectStatus.getStoreStatusFiles(one, m_temp.getRoot());
        assertEquals(1, files.length);
        assertEquals(oneName + "_store", files[0].getName());
    }
}
