/*
 * Represents an IP-address setting: the RDF form marks the resource with the "ipAddress" datatype,
 * and validate checks the proposed value, or the current one, as a dotted quad. Checks run from
 * whole-string structure to each field's integer range. validateFirstToken then adds a rule for
 * the first field that subclasses can replace.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.rdf.ResourceInfo;

import java.util.StringTokenizer;

public class IpAddressResource extends Resource {

	public IpAddressResource(String relativeResourceUri) {
		super(relativeResourceUri);
	}

	public void toRDF(ResourceInfo rdf) {
		super.toRDF(rdf);
	    rdf.setDataTypeForResource(getUri(),
	    "ipAddress");
	}
    
	public void validate() throws ValidationException {
		// A value that is blank after trimming passes without any checks.
		String valueToCheck = getProposedOrCurrentValue().trim();
		if (valueToCheck.length()==0) return;
		StringTokenizer st = new StringTokenizer(valueToCheck,".");
		// The label used in errors comes from the equivalent type, e.g. "ip/address" becomes "Ip
		// address".
		String name = getEquivalentType().replaceAll("/"," ").trim();
		name = "\n"+name.substring(0,1).toUpperCase()+name.substring(1);
		if (st.countTokens() != 4) throw new ValidationException(name+"\nmust have four fields\nseparated by a period.");;
		// StringTokenizer skips empty fields, so "1..2.3.4" still yields four tokens; these checks
		// catch stray periods that the token count misses.
		if (valueToCheck.substring(valueToCheck.length()-1).equals(".")) throw new ValidationException(name+"\nmust not end in a period.");
		if (valueToCheck.substring(0,1).equals(".")) throw new ValidationException(name+"\nmust not start with a period.");
		if (valueToCheck.indexOf("..")>=0) throw new ValidationException(name+"\nmust not have two periods in a row.");
		int i=1;
		while (st.hasMoreTokens()) {
			Integer integer = null;
			String errMsg = "\n"+name+"\nfield "+i+" ";
			String token = st.nextToken();
			try {
				// A leading minus parses, so "-1" reaches the negative check rather than the
				// integer error.
				integer = Integer.valueOf(token);
			} catch (NumberFormatException nfe) {
				throw new ValidationException(errMsg+"is not an integer.");
			}
			if (integer==null) throw new ValidationException(errMsg+"is not an integer.");
			int val = integer.intValue();
			if (val<0) throw new ValidationException(errMsg+"may not be negative.");
			if (val>255) throw new ValidationException(errMsg+"may not be > 255.");
			if (i==1) validateFirstToken(val, errMsg);
			i++;
		}
	}

	protected void validateFirstToken(int val, String errMsg)
			throws ValidationException {
		if (val==0 || val >= 240) throw new ValidationException(errMsg+"must be <240 and >0.");
	}

}
