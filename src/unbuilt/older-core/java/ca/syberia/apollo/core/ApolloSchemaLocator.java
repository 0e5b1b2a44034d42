package ca.syberia.apollo.core;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.rdf.Schema;
import ca.syberia.rdf.SchemaImpl;
import ca.syberia.rdf.SchemaLocatorImpl;

/**
 * SchemaLocator implementation for apollo classes
 * <p>
 * The schema is a list of all the resources that we know about.
 */
public class ApolloSchemaLocator extends SchemaLocatorImpl {

    private static final String SCHEMA_DIR = "/ca/syberia/apollo/schema/";

    private static final String[] SCHEMA_FILES = { SCHEMA_DIR + "instruments/instrumentStatus" };

    /**
     * Create and return a schema from the config and apollo schema files
     */
    protected Schema createSchema() {
        // Config schema files come first, then the apollo ones. A new apollo schema only needs an
        // entry in SCHEMA_FILES.
        return new SchemaImpl(new String[][] { ConfigSchema.SCHEMA_FILES, SCHEMA_FILES });
    }

}
