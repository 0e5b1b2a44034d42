package ca.syberia.cfg;

import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.Token;
import ca.syberia.rdf.schema.Label;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.web.security.Permission;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for a NetMAX configurable resource value.
 * 
 */
public class ConfigResource extends AbstractResource {
    /**
     * Null means no change is pending. accept() stores this into m_value only when it is non-null,
     * so a blank value can never be accepted through null.
     */
    private NmxField m_proposedValue = null;
    /**
     * Computed on the first getViewUri() call from the instrument id and uri, then reused.
     */
    private NmxField m_viewUri; // cached

    private Validator m_validator = null;
    /**
     * Whether value is configurable or is fixed.
     */
    private boolean m_isModifiable = true;
    private NmxField m_comment = null;
    private NmxField m_units = null;

    /**
     * Holds Permission objects. Each becomes one authorized-permission triple in addMetadata.
     * Permissions equal to one already held are stored once, and iteration order is unspecified.
     */
    private final HashSet m_authorizedPermissions =
            new HashSet();

    /**
     * What is its actual value?
     */
    private NmxField m_value = Token.BLANK_TOKEN;
    /**
     * Whether the value is a literal.
     */
    private final boolean m_valueLiteral;
    /**
     * The NetMAX type of this resource.
     */
    private final NmxField m_type;
    /**
     * -1 means no index was set. addMetadata writes only values above 0, so both 0 and -1 are left
     * out of the metadata.
     */
    private int m_index = -1;
    private final NmxField m_dataType;

    /**
     * Constructor with everything.
     * 
     * @param derivedUri
     *            the non-device-specific uri
     * @param type
     *            the type this derived from
     * @param label
     *            the resource field's label
     * @param comment
     * @param units
     * @param validator
     * @param defaultValue
     */
    public ConfigResource(NmxField derivedUri, NmxField type, NmxField label,
            NmxField comment, NmxField units, Validator validator,
            NmxField defaultValue, boolean UriLiteral) {
        // The delegated constructor applies defaultValue before setValidator runs below, so that
        // validator is not consulted for the default. Setting it earlier would change which
        // defaults get stored.
        this(derivedUri, type, defaultValue, UriLiteral, new Label(label));
        setComment(comment);
        setUnits(units);
        setValidator(validator);
    }

    /**
     * Constructor with validation.
     * 
     * @param derivedUri
     *            the non-device-specific uri
     * @param type
     *            the type this derived from
     * @param validator
     */
    public ConfigResource(NmxField derivedUri, NmxField type,
            Validator validator, boolean UriLiteral) {
        this(derivedUri, type, validator, UriLiteral, null);
    }

    /**
     * Constructor with validation.
     * 
     * @param derivedUri
     *            the non-device-specific uri
     * @param type
     *            the type this derived from
     * @param validator
     */
    public ConfigResource(NmxField derivedUri, NmxField type,
            Validator validator, boolean UriLiteral, Label label) {
        this(derivedUri, type, validator, UriLiteral, label, null);
    }

    /**
     * Constructor with validation.
     * 
     * @param derivedUri
     *            the non-device-specific uri
     * @param type
     *            the type this derived from
     * @param validator
     */
    public ConfigResource(NmxField derivedUri, NmxField type,
            Validator validator, boolean UriLiteral, Label label,
            NmxField dataType) {
        // The validator is only attached here. No value is checked at construction on this path.
        this(derivedUri, type, UriLiteral, label, dataType);
        setValidator(validator);
    }

    /**
     * Constructor without validation.
     * 
     * @param instrumentId
     *            id of the associated instrument
     * @param derivedUri
     *            the non-device-specific uri
     * @param type
     *            the type this derived from
     */
    public ConfigResource(InstrumentId instrumentId, NmxField derivedUri,
            NmxField type, boolean UriLiteral) {
        this(instrumentId, derivedUri, type, UriLiteral, null);
    }

    /**
     * Constructor without validation and without a label.
     * 
     * @param derivedUri
     *            the non-device-specific uri
     * @param type
     *            the type this derived from
     */
    public ConfigResource(NmxField derivedUri, NmxField type,
            boolean UriLiteral) {
        this(derivedUri, type, UriLiteral, null);
    }

    /**
     * Constructor without validation that has a label.
     * 
     * @param instrumentId
     *            id of the associated instrument
     * @param derivedUri
     *            the non-device-specific uri
     * @param type
     *            the type this derived from
     * @param label
     *            full text label used in displays
     */
    public ConfigResource(InstrumentId instrumentId, NmxField derivedUri,
            NmxField type, boolean UriLiteral, Label label) {
        this(instrumentId, derivedUri, type, UriLiteral, label, null);
    }

    public ConfigResource(InstrumentId instrumentId, NmxField derivedUri,
            NmxField type, boolean UriLiteral, Label label, NmxField dataType) {
        super(instrumentId, derivedUri, label);
        this.m_valueLiteral = UriLiteral;
        m_type = type;
        m_dataType = dataType;
    }

    /**
     * Constructor without validation but that has a label.
     * 
     * @param derivedUri
     *            the non-device-specific uri
     * @param type
     *            the type this derived from
     * @param label
     *            full text label used in displays
     */
    public ConfigResource(NmxField derivedUri, NmxField type,
            boolean UriLiteral, Label label) {
        // The cast just gives null a static type. The call resolves to the dataType constructor
        // below.
        this(derivedUri, type, UriLiteral, label, (NmxString) null);
    }

    public ConfigResource(NmxField derivedUri, NmxField type,
            boolean UriLiteral, Label label, NmxField dataType) {
        super(derivedUri, label);
        this.m_valueLiteral = UriLiteral;
        m_type = type;
        m_dataType = dataType;
    }

    /**
     * Constructor with default value.
     * <p>
     * The ResourceField value is fully qualified and stored that way in the
     * underlying RDF, useful for local table entries i.e. Input0, Roof, etc.
     * 
     * @param derivedUri
     *            the non-device-specific uri
     * @param type
     *            the type this derived from
     * @param defaultValue
     *            the default value
     */
    public ConfigResource(NmxField derivedUri, NmxField type,
            NmxField defaultValue, boolean UriLiteral, Label label) {
        this(derivedUri, type, UriLiteral, label);

        // With a null default, m_value stays Token.BLANK_TOKEN.
        if (defaultValue != null) {
            try {
                setValueIfValid(defaultValue);
            } catch (ValidationException e) {
                // An invalid default is logged, not thrown, and m_value keeps its blank value. The
                // rejected default stays in m_proposedValue, because setValueIfValid does not
                // clear it when verify throws.
                Log
                        .error(this, 2,
                                "Default value for " + getLabelString() +
                                        " is not valid: " + defaultValue);
            }
        }
    }

    /**
     * Sets the value this resource starts with. An invalid default is logged, not thrown, and the
     * value stays as it was.
     *
     * @param defaultValue the default value
     */
    public void setDefaultValue(NmxField defaultValue) {
        try {
            setValueIfValid(defaultValue);
        } catch (ValidationException e) {
            Log.error(this, 3, "Default value for " + getLabelString() + " is not valid: " + defaultValue);
        }
    }

    /**
     * Creates device-specific URI.
     * <p>
     * Creates a device-specific UriLiteral from a given device-specific uri and a
     * fully qualified UriLiteral. For example, Input0-currentFilter would be
     * created from Input0 and base-currentFilter.
     * <p>
     * Basically, a helper method for subclasse with a "relativeUri" fields to
     * allow them to create a derivedUri.
     * 
     * @param instrument
     * @param relativeUri
     * @return fully qualified UriLiteral
     */
    public static NmxField convertToDeviceSpecific(InstrumentId instrument,
            NmxField relativeUri) {
        // A null relative uri gives null rather than an instrument-based uri.
        if (relativeUri == null) {
            return null;
        }

        // This is an identity comparison. Only the shared BLANK_TOKEN instance maps to the bare
        // instrument id; any other field gets a suffix added.
        if (relativeUri == Token.BLANK_TOKEN) {
            return instrument;
        }

        return NmxFieldFactory.addSuffixToUri(instrument, relativeUri);
    }

    public NmxField getValue() {
        return m_value;
    }

    public boolean isValueLiteral() {
        return m_valueLiteral;
    }

    /**
     * Assigns value only if it valid, otherwise it is discarded.
     * 
     * @param value
     *            the non-null new value
     * @throws ValidationException
     */
    public void setValueIfValid(NmxField value) throws ValidationException {
        // Order matters here: propose, then verify, then accept. verify reads the proposal through
        // getProposedOrCurrentValue, and accept consumes it. If verify throws, the proposal is
        // left pending.
        setProposed(value);
        verify();
        try {
            // accept ignores its list argument. Any exception, including a ValidationException, is
            // rewrapped as "Error in accept".
            accept(null);
        } catch (Exception e) {
            throw new ValidationException("Error in accept", e);
        }
    }

    private void setValue(NmxField newValue) {
        // Every change to the stored value goes through here, so it is always flagged with
        // setChanged.
        setChanged();
        m_value = newValue;
    }

    public boolean accept(List changedResources)
            throws ValidationException {
        // Clearing before storing means a second accept() with no new proposal returns false and
        // leaves the value alone.
        NmxField newValue = getProposed();
        if (newValue != null) {
            clearProposed();
            setValue(newValue);
            return true;
        }
        // don't call setValue -- don't want blanks!

        return false;
    }

    public void commit(List changedResources) {
    }

    public void setProposed(NmxField proposedValue) {
        m_proposedValue = proposedValue;
    }

    public void clearProposed() {
        m_proposedValue = null;
    }

    public NmxField getProposed() {
        return m_proposedValue;
    }

    public boolean isModifiable() {
        return m_isModifiable;
    }

    public void setModifiable(boolean changeable) {
        this.m_isModifiable = changeable;
    }

    public boolean hasUnits() {
        // A null value and a zero-length value both mean no units, and addMetadata then writes
        // none.
        return m_units != null && m_units.length() > 0;
    }

    /**
     * Descriptive units
     * 
     * @param units
     *            descriptive units
     */
    public void setUnits(NmxField units) {
        m_units = units;
    }

    public NmxField getUnits() {
        return m_units;
    }

    public boolean isLiteral() {
        // Always true, and independent of m_valueLiteral. addData uses m_valueLiteral, not this.
        return true;
    }

    private boolean proposeChanges(ResourceInfo instrumentRDF) {
        // Looks up this resource's own uri in the proposal. If it is absent, the result is null
        // and nothing is proposed.
        NmxField newValue = instrumentRDF.getValue(getUri());
        return proposeValue(newValue);
    }

    /**
     * Proposes this value as the new value this the indicated resource.
     * 
     * @param newValue
     *            the presumably new value, null if nothing is to be changed
     * @return true if a (reference) change is proposed
     */
    public boolean proposeValue(NmxField newValue) {
        // A value equal to the current one is not proposed. Returning false here does not clear a
        // proposal that is already pending.
        if (newValue == null
                || getValue().equals(newValue)) {
            return false;
        }

        setProposed(newValue);
        return true;
    }

    /**
     * Gets the NetMAX type of this field.
     * 
     * @return the type
     */
    public NmxField getType() {
        return m_type;
    }

    /**
     * What number is this of its type (or role)?
     * <p>
     * For example, its ADC, etc.
     * 
     * @param index
     *            the index; only values above 0 are written to the metadata
     */
    public void setIndex(int index) {
        this.m_index = index;
    }

    public int getTypeIndex() {
        return m_index;
    }

    public boolean hasDataType() {
        return getDataType() != null;
    }

    public final NmxField getDataType() {
        return m_dataType;
    }

    public NmxField getProposedOrCurrentValue() {
        // A pending proposal takes precedence, so validation checks the value that is about to be
        // accepted.
        if (getProposed() != null) {
            return getProposed();
        }

        return getValue();
    }

    /**
     * Sets the validator for this resource field.
     * <p>
     * This value is directly used and is not copied or cloned, so it may be
     * used by other resources without concern.
     * 
     * @param values
     *            the new validator
     */
    public void setValidator(Validator values) {
        m_validator = values;
    }

    public Validator getValidator() {
        return m_validator;
    }

    public boolean hasValidator() {
        return m_validator != null;
    }

    public TriplesBundle getMetadata() {
        // A fresh bundle is built on every call, so later label, comment or validator changes show
        // up.
        ResourceInfo tempRdf =
                new ResourceInfo(20);
        addMetadata(tempRdf);

        return tempRdf;
    }

    public void addMetadata(ResourceInfo destinationRdf) {
        // Type and the modifiable flag are always written, even for the default true. The other
        // terms are written only when present.
        destinationRdf.setType(getUri(), getType());
        if (getTypeIndex() > 0) {
            destinationRdf.setTypeIndex(getUri(), getTypeIndex());
        }

        destinationRdf.setModifiable(getUri(), new NmxBoolean(isModifiable()));

        if (hasLabel()) {
            destinationRdf.setLabel(getUri(), getLabel());
        }

        if (hasComment()) {
            destinationRdf.setComment(getUri(), getComment());
        }

        if (hasUnits()) {
            destinationRdf.setUnits(getUri(), getUnits());
        }

        if (hasDataType()) {
            destinationRdf.setDataType(getUri(), getDataType());
        }

        if (hasValidator()) {
            // The validator's uri is linked first, then its own metadata is added to the same
            // bundle.
            destinationRdf.setValidator(getUri(), getValidator().getUri());
            getValidator().addMetadata(destinationRdf);
        }

        addPermission(destinationRdf);
    }

    public void addData(ResourceInfo data) {
        // The literal flag comes from the constructor argument, not from isLiteral().
        data.setValue(getUri(), getValue(), isValueLiteral());
    }

    private void addPermission(TriplesBundle rdf) {
        for (Iterator iter =
                m_authorizedPermissions.iterator();
                iter.hasNext();) {
            // One triple per permission. The object is loaded from the permission uri and written
            // as non-literal (false).
            rdf.addTriple(new PrefixedTriple(getInstrumentId(), getUri(),
                    ConfigSchema.TERMS_AUTHORIZEDPERMISSION,
                    NmxFieldFactory.load(((Permission)iter.next()).getUri()),
                    false));
        }

    }

    public void addRdf(ResourceInfo rdf, NmxField parentResourceUri) {
        // The part link is added only under a parent. Metadata and data follow either way.
        if (parentResourceUri != null) {
            rdf.addPart(parentResourceUri, getUri());
        }
        addMetadata(rdf);
        addData(rdf);
    }

    /**
     * The same as addRdf(ResourceInfo, NmxField); rdf must be a ResourceInfo.
     */
    public void addRdf(ConfigurationRdfModel rdf, NmxField parentResourceUri) {
        addRdf((ResourceInfo) rdf, parentResourceUri);
    }

    /**
     * The same as addViewRdf(ResourceInfo, ViewGuru, NmxField); rdf must be a ResourceInfo.
     */
    public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView) {
        addViewRdf((ResourceInfo) rdf, viewGuru, defaultParentView);
    }

    public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru,
            NmxField defaultParentView) {
        // A null parent view means this resource gets no view entries at all.
        NmxField parentView =
                viewGuru.determineParentView(getType(),
                        getTypeIndex(), getUri(), getViewUri(), defaultParentView);

        if (parentView != null) {
            // mainly for tableview
            NmxField viewItemUri = getViewUri();

            rdf.setViewItem(viewItemUri);
            int order =
                    viewGuru.determineOrder(rdf, parentView, getUri(), getType(),
                            viewItemUri, 0);

            rdf.addViewToComposite(parentView, viewItemUri, getUri(), order);

            Validator validator = getValidator();
            // Validator view data is added only when the resource itself was placed in a view.
            if (validator != null) {
                NmxField validatorView = validator.getViewUri();
                if (validatorView != null) {
                    rdf.setValidatorView(viewItemUri, validatorView);
                }

                // add validator details
                validator.addViewRdf(rdf, viewGuru, parentView, 0);
            }
        }
    }

    /**
     * Checks the pending value, or the current one if none is pending, then applies it. A failure
     * in accept is rewrapped as "Error during accept".
     */
    public void initialize() throws ValidationException {
        checkValidity();

        // set initial value
        try {
            this.accept(null);
        } catch (Exception e) {
            throw new ValidationException("Error during accept", e);
        }
    }

    public void internalize(MetaBundle from,
            MetaBundle destination, NmxField ownerType, int ownerTypeIndex) {
        TriplesBundle triples =
                from.getWithSubject(getUri());
        // Triples already keyed by this uri are copied unchanged. The type-based search below runs
        // only when there are none.
        if (triples != null
                && triples.size() > 0) {
            for (Iterator rdfIter =
                    triples.iterator();
                    rdfIter.hasNext();) {
                destination.addTriple((Triple)rdfIter.next());
            }
        } else {
            Collection candidates;
            // Without an owner type, ownerTypeIndex is ignored and the match is by this resource's
            // type and index alone.
            if (ownerType == null) {
                candidates =
                        from
                                .getResourcesOfType(getType(),
                                        getTypeIndex());
            } else {
                candidates =
                        from.getResources(ownerType, ownerTypeIndex,
                                getType(), getTypeIndex());
            }

            for (Iterator rdfIter =
                    candidates.iterator();
                    rdfIter.hasNext();) {
                NmxField resourceUri = (NmxField)rdfIter.next();
                triples =
                        from.getWithSubject(resourceUri);
                for (Iterator rdfIter2 =
                        triples.iterator();
                        rdfIter2.hasNext();) {
                    Triple rdf = (Triple)rdfIter2.next();
                    // Triples from every matching candidate are re-keyed to this uri and merged,
                    // so several matches all end up on this one subject.
                    destination.addTriple(getUri(),
                            rdf.getPredicateField(), rdf.getObjectField(), rdf
                                    .isLiteral());
                }
            }
        }
    }

    /**
     * Resource has no children.
     */
    public boolean hasChildren() {
        return false;
    }

    public void addCrossProposals(ResourceInfo proposal)
            throws ValidationException {
        // no cross checks to perform for simple resources
    }

    public boolean propose(ResourceInfo proposal,
            List changedResourceList) throws ValidationException {
        // Cleared first so that a stale proposal cannot survive a call that proposes nothing new.
        clearProposed();

        // verify runs only when a change was proposed. A resource with no change returns false
        // without being validated.
        if (proposeChanges(proposal)) {
            verify();
            return true;
        }

        return false;
    }

    public void verify() throws ValidationException {
        // A non-modifiable resource rejects only proposals that differ from its value.
        // Re-proposing the current value passes.
        if (!this.isModifiable()
                && getProposed() != null
                && !getProposed().equals(getValue())) {
            throw new ValidationException(getLabelString(),
                    "Resource is not modifiable");
        }

        // Validity is still checked for non-modifiable resources.
        checkValidity();
    }

    private void checkValidity() throws ValidationException {
        if (!hasValidator()) {
            return;
        }

        // A validator can reject by returning false or by throwing. A thrown exception gets this
        // resource's label only if it has none yet.
        boolean isAcceptable = false;
        try {
            isAcceptable = getValidator().isValid(getProposedOrCurrentValue());
        } catch (ValidationException ve) {
            // re-throw wtih user-friendly name of this resource
            if (ve.getResourceLabel() == null) {
                ve.setResourceLabel(getLabelString());
            }

            throw ve;
        }

        if (!isAcceptable) {
            throw new ValidationException(getLabelString(),
                    "Invalid value " + getProposedOrCurrentValue());
        }
    }

    /**
     * Determines whether this resource has an optional comment (or
     * description).
     * 
     * @return true if it has a comment
     */
    public boolean hasComment() {
        // A null comment and an empty comment are treated the same.
        return m_comment != null && m_comment.length() > 0;
    }

    /**
     * The optional comment field.
     * 
     * @return optional comment text (may be empty string), or null for default
     *         value
     */
    public NmxField getComment() {
        return m_comment;
    }

    /**
     * Sets a comment to be associated with this resource.
     * 
     * @param aComment
     *            the comment string
     */
    public void setComment(String aComment) {
        setComment(new NmxString(aComment));
    }

    public void setComment(NmxField aComment) {
        m_comment = aComment;
    }

    public void addAuthorizedPermission(Permission permission) {
        // Takes effect on the next addMetadata call.
        this.m_authorizedPermissions.add(permission);
    }

    public String toString() {
        return getUri() + ": " + getValue();
    }

    public boolean isOwner() {
        return false;
    }

    public boolean isBasedOnTemplate() {
        return false;
    }

    public NmxField getViewUri() {
        // Cached, so later calls return this value without recomputing it.
        if (m_viewUri == null) {
            m_viewUri =
                    AbstractViewGuru.getViewUriForFullyQualified(
                            getInstrumentId(), getUri());
        }

        return m_viewUri;
    }

}
