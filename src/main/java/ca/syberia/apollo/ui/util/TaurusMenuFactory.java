package ca.syberia.apollo.ui.util;

import ca.syberia.apollo.configuration.ConfigPageResourceOwner;
import ca.syberia.apollo.configuration.SecurityResourceOwner;
import ca.syberia.apollo.security.AuthorizationModel;
import ca.syberia.apollo.security.Permission;
import ca.syberia.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Taurus specific implementation of MenuFactory.
 * Adds the Taurus specific menu entries.
 */
public class TaurusMenuFactory extends MenuFactory
{

  /**
   * Creates the global instance of the menu singleton.
   */
  public static void createInstance() {
    // Only one instance may exist: a second call logs an error and throws IllegalStateException
    // instead of replacing the existing factory.
    if (instance() == null) {
      setInstance(new TaurusMenuFactory());
    } else {
      Log.error("TaurusMenuFactory", 1, "Can not create a second instance of TaurusMenuFactory");
      throw new IllegalStateException("Can not create a second instance of TaurusMenuFactory");
    }
  }

  /**
   * Private so that createInstance is the only way to build the factory.
   */
  private TaurusMenuFactory() {}

  /**
   * Returns a menu of the supplied type.
   * @param userName the authenticated user or null if not logged in
   * @param isTaurusBrowser true if this is for TaurusBrowser, false for the web interface
   * @return the menu as a Map where the keys are the menu item labels and the values
   * are the URIs of the menu items
   */
  public Map getMenu(String userName, boolean isTaurusBrowser)
  {
    // Both permissions are looked up once per call. A null userName is passed straight to the
    // authorization model.
    boolean canConfigureSystem =
        AuthorizationModel.userHasPermission(userName, Permission.CONFIGURE_SYSTEM);
    boolean canUpgrade =
        AuthorizationModel.userHasPermission(userName, Permission.UPGRADE);

    // LinkedHashMap keeps insertion order, so the order of the put calls below is the order in
    // which the menu shows its entries.
    LinkedHashMap menuItems = new LinkedHashMap();
    menuItems.put("Status",      "/pages/taurus/status.page");
    menuItems.put("Waveform",    "/pages/taurus/waveform.page");
    menuItems.put("SOH",         "/pages/taurus/soh.page");
    menuItems.put("Alerts",      "/pages/taurus/alerts.page");
    menuItems.put("Data Availability",   "/pages/taurus/availability/availabilityMonth.page");
    // Data Retrieval is added only for the web interface, never for TaurusBrowser.
    if(!isTaurusBrowser) {
    	menuItems.put("Data Retrieval", "/pages/taurus/playback/chooseDataType.page");
    	}
    menuItems.put("Timing",      "/pages/taurus/timingIndex.page");
    menuItems.put("Sensor",      "/pages/taurus/sensor.page");
    menuItems.put("Store Tools", "/pages/taurus/wizards/storeTools.page");

    // The Configuration entry opens the page on this owner's display group and sets the page title
    // through the PAGE_TITLE_TAG query parameter.
    if (canConfigureSystem) {
    menuItems.put("Configuration", new StringBuffer()
                                        .append("/pages/taurus/configuration/configuration.page?noPrevButton=true&target=")
                                        .append(ConfigPageResourceOwner.instance().getDisplayGroupUri())
                                        .append("&")
                                        .append(MenuFactory.PAGE_TITLE_TAG)
                                        .append("=Configuration").toString());
    }

    menuItems.put("System Info", "/pages/taurus/firmware.page");

    // Advanced Configuration needs the same CONFIGURE_SYSTEM permission but starts a new
    // breadcrumb trail instead of naming a target group.
    if (canConfigureSystem) {
      menuItems.put("Advanced Configuration",
                  new StringBuffer().append("/pages/taurus/configuration/configuration.page?newbread=true&")
                                  .append(MenuFactory.PAGE_TITLE_TAG)
                                  .append("=Advanced Configuration").toString());
    }
    if (canUpgrade) {
      menuItems.put("Upgrade",     "/pages/taurus/upgrade.page");
    }
    // Log In and Log Off appear only while security is in effect. A null userName means nobody is
    // logged in, so Log In is offered.
    if (SecurityResourceOwner.instance().isSecurityInEffect()) {
      if (userName == null) {
        menuItems.put("Log In", "/login/");
      } else {
        menuItems.put("Log Off", "/pages/util/logoff.page");
      }
    }
    // Shutdown is always added last, so it always ends the menu.
    menuItems.put("Shutdown", "/pages/taurus/exit.page");
    return menuItems;
  }

}
