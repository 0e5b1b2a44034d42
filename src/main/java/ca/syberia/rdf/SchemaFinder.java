package ca.syberia.rdf;

import ca.syberia.util.GlobalServiceLocator;

/**
 * Facilitates finding a schema through the global service locator.
 */
public class SchemaFinder
{
  /**
   * Returns the schema associated with the system's settings.
   * @return the schema associated with the system's settings, or null if
   *  there is no service locator.
   */
  public static Schema get()
  {

    // Casting null succeeds, so the null check below still works; a locator that is not a
    // SchemaLocator throws ClassCastException here.
    SchemaLocator locator = (SchemaLocator) GlobalServiceLocator.getServiceLocator();
    {
      if ( locator == null )
      {
        return null;
      }
      return  locator.getSchema();
    }
  }
}
