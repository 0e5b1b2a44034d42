/*
 * Validates an IP mask like an address, except the first field need only be nonzero.
 */
package ca.syberia.cfg;

public class IpMaskResource extends IpAddressResource {

	public IpMaskResource(String relativeResourceUri) {
		super(relativeResourceUri);
	}
	protected void validateFirstToken(int val, String errMsg)
			throws ValidationException {
		if (val==0) throw new ValidationException(errMsg+"must be >0.");
	}



}
