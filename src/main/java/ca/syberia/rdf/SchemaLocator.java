/*
 * Service locator contract that hands out the schema model to callers.
 */
package ca.syberia.rdf;

import ca.syberia.util.ServiceLocator;

public interface SchemaLocator extends ServiceLocator
{
    public SchemaModel getSchema();
}
