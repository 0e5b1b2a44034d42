package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

/**
 * A resource whose value is true or false; it starts false unless a default is given.
 */
public class BooleanResource extends ConfigResource {

    public BooleanResource(NmxField derivedUri, NmxField type) {
        this(derivedUri, type, (Label) null);
    }

    public BooleanResource(NmxField derivedUri, NmxField type, Label label) {
        super(derivedUri, type, true, label);
        setDefaultValue(NmxBoolean.FALSE);
    }

    public BooleanResource(NmxField derivedUri, NmxField type, NmxField defaultValue) {
        this(derivedUri, type, (Label) null);
        setDefaultValue(defaultValue);
    }

    public BooleanResource(NmxField derivedUri, NmxField type, Label label, NmxField defaultValue) {
        this(derivedUri, type, label);
        setDefaultValue(defaultValue);
    }

    public void setBooleanValue(boolean value) {
        if (value) {
            setTrue();
        } else {
            setFalse();
        }
    }

    public void setTrue() {
        setBoolean(NmxBoolean.TRUE);
    }

    public void setFalse() {
        setBoolean(NmxBoolean.FALSE);
    }

    private void setBoolean(NmxBoolean value) {
        try {
            setValueIfValid(value);
        } catch (ValidationException e) {
            Log.error(this, 1, "Could not set " + getLabelString() + " to " + value, e);
        }
    }

    /**
     * True only for a true value; a value that is not a boolean reads as false.
     */
    public boolean getBooleanValue() {
        NmxField value = getValue();
        if (value instanceof NmxBoolean) {
            return ((NmxBoolean) value).booleanValue();
        }
        return Boolean.valueOf(value.getString()).booleanValue();
    }

    /**
     * Only a boolean value, or the text "true" or "false", is accepted.
     */
    public void verify() throws ValidationException {
        NmxField value = getProposedOrCurrentValue();
        if (!(value instanceof NmxBoolean) && !"true".equals(value.getString())
                && !"false".equals(value.getString())) {
            throw new ValidationException(getLabelString(), "can only accept true or false");
        }
        super.verify();
    }
}
