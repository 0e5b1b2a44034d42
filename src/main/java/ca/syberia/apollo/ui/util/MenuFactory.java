/*
 * Holds one MenuFactory that a subclass installs through setInstance. instance() returns null
 * until then, and getMenu returns a menu map for a page path and role.
 */
package ca.syberia.apollo.ui.util;

import java.util.Map;

public abstract class MenuFactory {

  public static String PAGE_TITLE_TAG = "pageTitle";
  private static MenuFactory m_instance = null;

  // accessors
  public static MenuFactory instance() {
    return m_instance;
  }
  protected static void setInstance(MenuFactory _owner) {
    m_instance = _owner;
  }

  // methods
  public abstract Map getMenu(String jspPath, boolean isAdmingRole);
}
