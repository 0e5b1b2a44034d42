package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.validate.UnrestrictedPortNumberValidator;
import ca.syberia.field.NmxField;

/**
 * A resource whose value is a network port number, 1 to 65535 unless another validator is set.
 */
public class PortNumberResource extends ConfigResource {

    public PortNumberResource(NmxField derivedUri, NmxField type) {
        super(derivedUri, type, UnrestrictedPortNumberValidator.get(), true);
    }
}
