package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.validate.IpAddressValidator;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.NmxField;

/**
 * A resource whose value is an IPv4 address. Without a validator of its own any well-formed
 * address is accepted.
 */
public class IpAddressResource extends ConfigResource {

    public IpAddressResource(NmxField derivedUri, NmxField type) {
        this(derivedUri, type, new IpAddressValidator());
    }

    public IpAddressResource(NmxField derivedUri, NmxField type, Validator validator) {
        super(derivedUri, type, validator, true);
    }
}
