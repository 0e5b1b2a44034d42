package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

import java.util.List;
import java.util.Observable;

/**
 * Identity and label shared by every resource. The uri given to a constructor is the
 * non-device-specific one; it is made specific to the instrument here, unless it already is.
 * <p>
 * A resource is Observable so that owners can tell observers when its value changes.
 */
public abstract class AbstractResource extends Observable implements Resource {

    private final InstrumentId m_instrumentId;
    private final NmxField m_uri;
    private Label m_label;

    /**
     * A resource of this instrument (MyInstrumentId).
     */
    public AbstractResource(NmxField uri, Label label) {
        this(MyInstrumentId.get(), uri, label);
    }

    public AbstractResource(InstrumentId id, NmxField uri, Label label) {
        m_instrumentId = id;
        m_uri = toDeviceSpecific(id, uri);
        m_label = label;
    }

    /**
     * A uri that already starts with the instrument's uri (an owner's own uri, a template entry
     * built from it, or one converted by the caller) is kept as it is.
     */
    private static NmxField toDeviceSpecific(InstrumentId id, NmxField uri) {
        if (uri == null || id == null) {
            return uri;
        }
        if (uri.getString().startsWith(id.getString())) {
            return uri;
        }
        return ConfigResource.convertToDeviceSpecific(id, uri);
    }

    /**
     * The uri of the validator that belongs to the resource with the given uri: the resource uri
     * with the validator suffix.
     */
    public static NmxField getValidatorUri(NmxField resourceUri) {
        return NmxFieldFactory.addSuffixToUri(resourceUri, PredefinedTokens.SUFFIX_VALIDATOR);
    }

    public NmxField getUri() {
        return m_uri;
    }

    public InstrumentId getInstrumentId() {
        return m_instrumentId;
    }

    /**
     * The configuration service of this resource's instrument.
     */
    protected InstrumentConfigService getConfigService() {
        return ConfigServiceFinder.get(getInstrumentId());
    }

    public Label getLabel() {
        return m_label;
    }

    public boolean hasLabel() {
        return m_label != null;
    }

    /**
     * The label text, or an empty string when there is no label.
     */
    public String getLabelString() {
        if (m_label == null || m_label.get() == null) {
            return "";
        }
        return m_label.get().getString();
    }

    public void setLabel(Label label) {
        m_label = label;
    }

    public void setLabel(NmxField label) {
        setLabel(label == null ? null : new Label(label));
    }

    /**
     * @param isReference true if label is the resource whose value is the label text
     */
    public void setLabel(NmxField label, boolean isReference) {
        setLabel(label == null ? null : new Label(label, isReference));
    }

    public void setLabel(String label) {
        setLabel(label == null ? null : new Label(label));
    }

    /**
     * The checks of the resource itself; a subclass with rules for its value overrides this.
     * Without them every proposal is acceptable, so nothing is thrown.
     */
    public void verify() throws ValidationException {
        // a plain resource places no limits on its value
    }

    /**
     * Runs verify(); subclasses that report warnings add them to messages.
     */
    public void verify(List messages) throws ValidationException {
        verify();
    }
}
