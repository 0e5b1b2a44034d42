package ca.syberia.licence;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;
import java.text.ParseException;

/**
 * A licence read from a signed licence file, checked against the public key that ActualLicence
 * holds. Once its expiration date has passed, no feature is enabled.
 */
public class BasicLicence extends ActualLicence {

	/**
	 * Reads and checks the given licence file.
	 * 
	 * @param licenceFile the signed licence file
	 * @throws SignatureException File did not validate.
	 * @throws ParseException File format error.
	 * @throws IOException Could not read from disk.
	 */
	public BasicLicence(File licenceFile) throws IOException, ParseException, SignatureException {
		super();
		readFile(licenceFile.getPath());
	}

	/**
	 * False for every feature once the licence has expired; otherwise as ActualLicence.
	 */
	public boolean isFeatureEnabled(String name) {
		if (getExpirationDateMillis() < System.currentTimeMillis()) {
			return false;
		}
		return super.isFeatureEnabled(name);
	}
}
