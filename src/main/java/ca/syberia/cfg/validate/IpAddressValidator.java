package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;

/**
 * Accepts an IPv4 address in dotted decimal form, four numbers from 0 to 255. Subclasses narrow
 * the addresses accepted with checkAddress.
 */
public class IpAddressValidator extends Validator {

    /**
     * Validators without a resource of their own share one well-known uri per kind.
     */
    static final String VALIDATOR_URI_BASE = "http://nmx.ca/06/validator/";

    public IpAddressValidator() {
        this(ConfigSchema.TYPE_VALIDATOR_IPADDRESS, "ipAddress");
    }

    /**
     * @param type the validator type
     * @param name the last part of the validator's well-known uri
     */
    protected IpAddressValidator(NmxField type, String name) {
        super(new NmxString(VALIDATOR_URI_BASE + name), type);
    }

    public boolean isValid(NmxField value) throws ValidationException {
        return isValid(value == null ? null : value.getString());
    }

    public boolean isValid(String address) throws ValidationException {
        checkAddress(parse(address), address);
        return true;
    }

    /**
     * The four octets of the address.
     */
    protected static int[] parse(String address) throws ValidationException {
        if (address == null) {
            throw new ValidationException("An IP address is required");
        }
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new ValidationException(address + " is not an IP address (a.b.c.d)");
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                if (parts[i].length() == 0 || parts[i].length() > 3) {
                    throw new NumberFormatException(parts[i]);
                }
                octets[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new ValidationException(address + " is not an IP address (a.b.c.d)");
            }
            if (octets[i] < 0 || octets[i] > 255) {
                throw new ValidationException(address + " is not an IP address: each part must be 0 to 255");
            }
        }
        return octets;
    }

    /**
     * Further checks of a well-formed address; any address is accepted here.
     */
    protected void checkAddress(int[] octets, String address) throws ValidationException {
        // parse has already checked the form
    }
}
