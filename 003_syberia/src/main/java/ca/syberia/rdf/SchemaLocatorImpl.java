package ca.syberia.rdf;

public class SchemaLocatorImpl implements SchemaLocator
{
    private Schema m_schema;

    public final Schema getSchema()
    {
        // Built on first request and reused afterwards.
        if (m_schema == null)
        {
            m_schema = createSchema();
        }

        return m_schema;
    }

    /**
     * Override to supply a different schema; getSchema still caches it.
     */
    protected Schema createSchema()
    {
        return new SchemaImpl();
    }

}
