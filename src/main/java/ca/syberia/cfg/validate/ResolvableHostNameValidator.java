package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Accepts a host name or address that resolves to an address.
 */
public class ResolvableHostNameValidator extends Validator {

    public ResolvableHostNameValidator() {
        super(new NmxString(IpAddressValidator.VALIDATOR_URI_BASE + "hostName"), ConfigSchema.TYPE_VALIDATOR_STRING);
    }

    /**
     * @throws ValidationException if the host cannot be resolved; an unknown host is the cause
     */
    public static void check(String hostName) throws ValidationException {
        if (hostName == null || hostName.trim().length() == 0) {
            throw new ValidationException("A host name is required");
        }
        try {
            InetAddress.getByName(hostName.trim());
        } catch (UnknownHostException e) {
            throw new ValidationException(hostName, e);
        }
    }

    public boolean isValid(NmxField value) throws ValidationException {
        check(value == null ? null : value.getString());
        return true;
    }
}
