package ca.syberia.cfg.validate;

import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;

/**
 * The port numbers an application may use without privileges: 1024 to 65535.
 */
public class RestrictedPortNumberValidator {

    public static final NmxNumber MIN_PORT_NUMBER = new NmxNumber(1024);
    public static final NmxNumber MAX_PORT_NUMBER = new NmxNumber(65535);

    private static final IntegerRangeValidator VALIDATOR =
            new IntegerRangeValidator(new NmxString(IpAddressValidator.VALIDATOR_URI_BASE + "restrictedPort"), MIN_PORT_NUMBER, MAX_PORT_NUMBER);

    /**
     * The shared validator of restricted port numbers.
     */
    public static IntegerRangeValidator get() {
        return VALIDATOR;
    }
}
