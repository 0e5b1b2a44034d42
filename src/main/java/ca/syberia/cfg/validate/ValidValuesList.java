package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Accepts only the values in its list and, when it has part owners, the parts of those owners
 * (for example the entries of a library table).
 */
public class ValidValuesList extends AbstractRdfDefinedValidator {

    private NmxField m_sortOrder;

    public ValidValuesList(NmxField uri) {
        super(uri, ConfigSchema.TYPE_VALIDATOR_VALIDVALUES);
    }

    /**
     * @param partOwners the owners whose parts are valid values
     */
    public ValidValuesList(NmxField uri, NmxField[] partOwners) {
        this(uri);
        for (int i = 0; i < partOwners.length; i++) {
            addDefinition(ConfigSchema.TERMS_VALIDVALUEPARTOWNER, partOwners[i], false);
        }
    }

    /**
     * A list of the given instrument; its uri is relativeUri made specific to the instrument.
     *
     * @param partOwners the owners whose parts are valid values
     */
    public ValidValuesList(InstrumentId id, NmxField relativeUri, NmxField[] partOwners) {
        this(ConfigResource.convertToDeviceSpecific(id, relativeUri), partOwners);
    }

    public void addValue(NmxField value) {
        addDefinition(ConfigSchema.TERMS_VALIDVALUE, value, value.isLiteral());
    }

    /**
     * The order the choices are shown in (one of the ConfigSchema sort orders).
     */
    public void setSortOrder(NmxField sortOrder) {
        m_sortOrder = sortOrder;
    }

    public boolean isValid(NmxField value) throws ValidationException {
        if (value == null) {
            return false;
        }
        if (getDefinitions(ConfigSchema.TERMS_VALIDVALUE).contains(value)) {
            return true;
        }
        Collection owners = getDefinitions(ConfigSchema.TERMS_VALIDVALUEPARTOWNER);
        for (Iterator it = owners.iterator(); it.hasNext();) {
            NmxField owner = (NmxField) it.next();
            List parts = getRdf(owner).getPartsForResource(owner);
            if (parts != null && parts.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The configuration of the instrument that owns the resource.
     */
    private static ResourceInfo getRdf(NmxField resource) {
        GlobalConfigService global = ConfigServiceFinder.getGlobal();
        InstrumentId instrument = global.getInstrument(resource);
        InstrumentConfigService service = instrument == null ? null : global.getConfigService(instrument);
        return service == null ? global.getRdf() : service.getRdf();
    }

    public NmxField getViewUri() {
        return getDefaultViewUri();
    }

    /**
     * The choices view: a valid-values view of this list, in its sort order if it has one.
     */
    public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField parentView, int order) {
        NmxField view = getViewUri();
        rdf.setViewValidValues(view);
        super.addViewRdf(rdf, viewGuru, parentView, order);
        if (m_sortOrder != null) {
            rdf.setSortOrder(view, m_sortOrder);
        }
    }
}
