/*
 * Builds the streaming data library resource and the template owner for its table entries.
 * create() constructs an instance with the library resource URI, its type, -1 and a fixed label,
 * then calls init(true). The base class obtains entry templates through createTemplateOwner, which
 * returns an inner owner bound to this library. That owner names the table with the library URI
 * plus a table suffix, makes entries through NpStreamingTemplateCreator and labels each entry from
 * the instrument id and the entry number.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.AbstractStreamingLibrary;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.TemplateOwner;
import ca.syberia.cfg.TemplateOwnerLocal;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class NpStreamingLibrary extends AbstractStreamingLibrary {
    public static final NmxField TYPE_STREAMING_DATA_TABLE = PredefinedTokens.NMX_TYPE_STREAMINGDATALIBRARY;
    public static final NmxField STREAMINGDATA_RESOURCE_URI = PredefinedTokens.RESOURCE_STREAMINGDATALIBRARY;
    public static final NmxString ENTRY_LABEL_DATA_STREAMING = new NmxString("NP Streaming");

    private static final NmxField LABEL = new NmxString("NP Streaming");

    /**
     * create
     * @return create a new NpStreamingLibrary instance
     */
    public static NpStreamingLibrary create() {
        NpStreamingLibrary impl = new NpStreamingLibrary();
        // The constructor is private, so instances made outside this class come only from here,
        // and each one has had init(true) called before it is returned.
        impl.init(true);
        return impl;
    }

    private NpStreamingLibrary() {
        super(STREAMINGDATA_RESOURCE_URI, TYPE_STREAMING_DATA_TABLE, -1, new Label(LABEL));
    }

    /**
     * The owner is a non-static inner class, so each library instance gets its own owner tied to
     * it.
     */
    protected TemplateOwner createTemplateOwner() {
        return new NpStreamingTemplateOwner();
    }

    private class NpStreamingTemplateOwner extends TemplateOwnerLocal {
        public NpStreamingTemplateOwner() {
            // The table URI is the library resource URI followed by the table suffix. Entries are
            // typed as PredefinedTokens.NMX_TYPE_STREAMING.
            super(new MultiField(new NmxField[] {
                    STREAMINGDATA_RESOURCE_URI,
                    PredefinedTokens.SUFFIX_TABLE }),
                    new Label(ENTRY_LABEL_DATA_STREAMING),
                    PredefinedTokens.NMX_TYPE_STREAMING,
                    -1);
            // Runs only after the super constructor has stored the table URI, label, entry type
            // and -1.
            init(true);
        }

        protected ResourceOwnerLocal createTemplateCreator() {
            return NpStreamingTemplateCreator.create(PredefinedTokens.RESOURCE_STREAMINGDATALIBRARY_TABLE_ENTRY);
        }

        /**
         * Two entries of one instrument get different labels because entryNumber indexes NAME_URI,
         * and the instrument id prefix keeps them apart across instruments.
         */
        protected Label getEntryLabel(int entryNumber) {
            return new Label(new MultiField(
                MyInstrumentId.get(),
                new IndexedToken(NpStreamingTemplateCreator.NAME_URI, entryNumber)), true);
        }
    }
}
