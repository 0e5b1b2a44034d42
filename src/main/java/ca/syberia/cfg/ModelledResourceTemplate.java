/*
 * A template over a base URI that reads that base's type and type index from the RdfGetter given
 * at construction, with a fresh lookup on every call.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

public class ModelledResourceTemplate extends AbstractTemplate {
    public ModelledResourceTemplate(InstrumentId instrument,
            RdfGetter rdf, NmxField fullBaseUri) {
        super(instrument, rdf, fullBaseUri);
    }

    /**
     * @return Returns the type.
     */
    public NmxField getBaseType() {
        return getRdf().getType(getBaseUri());
    }

    /**
     * @return Returns the type index.
     */
    public int getBaseTypeIndex() {
        return getRdf().getIndex(getBaseUri());
    }
}
