/*
 * Supplies the schema model as one CoreSchema built from the core configuration schema followed by
 * the apollo schema file.
 */
package ca.syberia.apollo.core;

import ca.syberia.rdf.CoreSchema;
import ca.syberia.rdf.SchemaLocatorImpl;
import ca.syberia.rdf.SchemaModel;

public class ApolloSchemaLocator extends SchemaLocatorImpl
{

    public static final String SCHEMA_FILE = "/ca/syberia/apollo/schema.srdf";
     
    /**
     * @see ca.syberia.rdf.SchemaLocatorImpl#createSchema()
     */
    protected SchemaModel createSchema()
    {
        return new CoreSchema(new String[]{"/ca/syberia/cfg/schema.srdf", SCHEMA_FILE});
    }

}
