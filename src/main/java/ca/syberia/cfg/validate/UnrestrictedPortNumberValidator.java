/*
 * Holds one shared IntegerRangeValidator for ports 1 to 65535 under the "port" uri. Its bounds are
 * public so callers can reuse them.
 */
package ca.syberia.cfg.validate;

import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;

/**
 * Any port number, 1 to 65535.
 */
public class UnrestrictedPortNumberValidator {

    public static final NmxNumber MIN_PORT_NUMBER = new NmxNumber(1);
    public static final NmxNumber MAX_PORT_NUMBER = new NmxNumber(65535);

    /**
     * Static fields are initialised top to bottom, so both bounds must stay declared above this
     * line or they would still be null here.
     */
    private static final IntegerRangeValidator VALIDATOR =
            new IntegerRangeValidator(new NmxString(IpAddressValidator.VALIDATOR_URI_BASE + "port"), MIN_PORT_NUMBER, MAX_PORT_NUMBER);

    /**
     * The shared validator of port numbers.
     */
    public static IntegerRangeValidator get() {
        return VALIDATOR;
    }
}
