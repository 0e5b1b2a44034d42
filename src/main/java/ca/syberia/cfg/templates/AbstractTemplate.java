package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.RdfGetter;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

/**
 * A template modelled on a resource of the instrument's configuration: the entries copy the
 * model's parts and are numbered under the owner's uri.
 */
public abstract class AbstractTemplate extends ca.syberia.cfg.AbstractTemplate {

    private final NmxField m_ownerUri;

    /**
     * @param modelUri the resource the entries copy
     * @param ownerUri the template owner; entries are numbered under it
     */
    public AbstractTemplate(final InstrumentId id, NmxField modelUri, NmxField ownerUri) {
        super(id, new RdfGetter() {
            public ResourceInfo getRdf() {
                return ConfigServiceFinder.get(id).getRdf();
            }
        }, modelUri);
        m_ownerUri = ownerUri;
    }

    /**
     * The model's own type index.
     */
    public int getBaseTypeIndex() {
        return getRdf().getIndex(getBaseUri());
    }

    public NmxField getEntryUri(int number) {
        return NmxFieldFactory.makeIndexed(m_ownerUri, number);
    }
}
