/*
 * Registers the power manager as a proxied resource owner whose endpoints come from the ARM base
 * URI. The identity, config, schema, verify, accept and commit endpoints are each that base plus a
 * fixed suffix. A single instance is created through createInstance and returned by instance().
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ResourceOwnerProxy;
import ca.syberia.util.Log;

public class PowerManagerResourceOwner extends ResourceOwnerProxy
{
  private static PowerManagerResourceOwner m_instance;

  public static void createInstance()
  {
    if (instance() == null)
    {
      // A second call logs and throws IllegalStateException instead of rebuilding the proxy.
      m_instance = new PowerManagerResourceOwner(getArmUri());
    }
    else
    {
      Log.error(PowerManagerResourceOwner.class.getSimpleName(), 1, "Can not create a second instance of PowerManagerResourceOwner");
      throw new IllegalStateException("Can not create a second instance of PowerManagerResourceOwner");
    }
  }

  public static PowerManagerResourceOwner instance()
  {
    return m_instance;
  }

  private PowerManagerResourceOwner(String armBaseUri)
  {
    // The suffixes are appended directly, so the base URI must already end with a separator. For
    // example, base + "config/power" is the configuration endpoint.
    super(
        armBaseUri + "powerManager",
        armBaseUri + "config/power",
        armBaseUri + "config/schema/power",
        armBaseUri + "config/verify/power",
        armBaseUri + "config/accept/power",
        armBaseUri + "config/commit/power",
        "Power Manager");
  }

}  // class PowerManagerResourceOwner
