/*
 * Accepts only multicast IPv4 addresses. The inherited parse checks the dotted four-number form
 * first, and then checkAddress tests the first octet.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;

/**
 * Accepts a multicast group address, 224.0.0.0 to 239.255.255.255.
 */
public class MulticastIpAddressValidator extends IpAddressValidator {

    public MulticastIpAddressValidator() {
        super(ConfigSchema.TYPE_VALIDATOR_MULTICAST_IPADDRESS, "multicastIpAddress");
    }

    /**
     * @throws ValidationException if the address is not a multicast address
     */
    public static void check(String address) throws ValidationException {
        // A new validator is built for each call and the true result is ignored, so a rejection
        // reaches the caller only as the ValidationException thrown by parse or checkAddress.
        new MulticastIpAddressValidator().isValid(address);
    }

    protected void checkAddress(int[] octets, String address) throws ValidationException {
        if (octets[0] < 224 || octets[0] > 239) {
            throw new ValidationException(address + " is not a multicast address (224.0.0.0 to 239.255.255.255)");
        }
    }
}
