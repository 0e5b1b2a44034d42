package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;

/**
 * Accepts an address that a network interface can have: not 0.0.0.0, not multicast (224 to 239)
 * or reserved (240 and above), and not a broadcast address ending in 255.
 */
public class InterfaceIpAddressValidator extends IpAddressValidator {

    public InterfaceIpAddressValidator() {
        super(ConfigSchema.TYPE_VALIDATOR_INTERFACE_IPADDRESS, "interfaceIpAddress");
    }

    protected void checkAddress(int[] octets, String address) throws ValidationException {
        if (octets[0] == 0) {
            throw new ValidationException(address + " cannot be the address of an interface");
        }
        if (octets[0] >= 224) {
            throw new ValidationException(address + " is a multicast or reserved address, not an interface address");
        }
        if (octets[3] == 255) {
            throw new ValidationException(address + " is a broadcast address, not an interface address");
        }
    }
}
