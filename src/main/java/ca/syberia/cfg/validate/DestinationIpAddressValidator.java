package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;

/**
 * Accepts an address that packets can be sent to: any unicast, multicast or broadcast address,
 * but not 0.0.0.0 and not the reserved range (240 and above, except the broadcast
 * 255.255.255.255).
 */
public class DestinationIpAddressValidator extends IpAddressValidator {

    public DestinationIpAddressValidator() {
        super(ConfigSchema.TYPE_VALIDATOR_DEST_IPADDRESS, "destinationIpAddress");
    }

    protected void checkAddress(int[] octets, String address) throws ValidationException {
        if (octets[0] == 0) {
            throw new ValidationException(address + " cannot be a destination address");
        }
        boolean broadcast = octets[0] == 255 && octets[1] == 255 && octets[2] == 255 && octets[3] == 255;
        if (octets[0] >= 240 && !broadcast) {
            throw new ValidationException(address + " is a reserved address");
        }
    }
}
