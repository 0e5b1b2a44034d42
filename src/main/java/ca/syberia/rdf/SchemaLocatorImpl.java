/*
 * Lazily creates the schema model on first request and reuses it afterwards.
 */
package ca.syberia.rdf;

public class SchemaLocatorImpl implements SchemaLocator
{
    private SchemaModel m_schema;

    public final SchemaModel getSchema()
    {
        if (m_schema == null)
        {
            m_schema = createSchema();
        }

        return m_schema;
    }

    /**
     * Overridable factory, which getSchema invokes only while no schema is cached.
     */
    protected SchemaModel createSchema()
    {
        return new SchemaImpl();
    }

}
