package ca.syberia.apollo.server.c;

import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceFinder;
import ca.syberia.licence.BasicLicence;
import ca.syberia.licence.Licence;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.licence.NullLicence;
import ca.syberia.licence.authentication.LicenceAuthenticationException;

import java.util.Date;

/**
 * Validates the licence of the project server when it is constructed. The licence is the one that
 * the global service locator holds: read from the signed licence file at startup, or a
 * {@link NullLicence} when no file could be read or its signature did not verify.
 * <p>
 * A licence is valid when it was read from a signed licence file, is made out to this product, is
 * enabled and has not expired. A valid licence marks the application as licensed. Anything else is
 * refused with a {@link LicenceAuthenticationException}, and the application stays unlicensed,
 * with the limits of an unlicensed version.
 */
public class c {

  /** The product that a licence of the project server is made out to. */
  static final String PRODUCT_NAME = "ApolloProject";

  public c() throws LicenceAuthenticationException {
    validate(LicenceFinder.get());
    ApplicationConfigurationServiceFinder.get().setLicensed(true);
  }

  private void validate(Licence licence) throws LicenceAuthenticationException {
    if (licence == null || licence instanceof NullLicence) {
      throw new LicenceAuthenticationException("No licence was read from a licence file");
    }
    if (!(licence instanceof BasicLicence)) {
      throw new LicenceAuthenticationException("The licence was not read from a signed licence file");
    }
    if (!licence.isEnabled()) {
      throw new LicenceAuthenticationException("The licence is disabled");
    }
    if (!PRODUCT_NAME.equalsIgnoreCase(licence.getProductName())) {
      throw new LicenceAuthenticationException("The licence is for the product " + licence.getProductName()
        + ", not for " + PRODUCT_NAME);
    }
    if (licence.getExpirationDateMillis() < new Date().getTime()) {
      throw new LicenceAuthenticationException("The licence expired on " + licence.getExpirationDateString());
    }
  }
}
