/*
 * Hands out the shared services this program needs: the data acquisition object and the source
 * data registry passed in at construction, plus a schema obtained from its own SchemaLocatorImpl.
 * It acts as both a ServiceLocator and a SchemaLocator.
 */
package ca.syberia.npToNmxp;

import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.rdf.SchemaModel;
import ca.syberia.rdf.SchemaLocator;
import ca.syberia.rdf.SchemaLocatorImpl;
import ca.syberia.util.ServiceLocator;

/**
 * Provides services to the service locator.
 */
public class NpToNmxpServiceLocator implements ServiceLocator, SchemaLocator
{

    /**
     * getSchema is passed on to this locator, which is created with the object.
     */
    private final SchemaLocator m_schemaLocator = new SchemaLocatorImpl();

    private final DataAcquisition m_dataAcquisition;
    private final SourceDataRegistry m_sourceDataRegistry;

    public NpToNmxpServiceLocator(DataAcquisition dataAcquisition, SourceDataRegistry sourceDataRegistry)
    {
        m_dataAcquisition = dataAcquisition;
        m_sourceDataRegistry = sourceDataRegistry;
    }

    public DataAcquisition getDataAcquisition()
    {
        return m_dataAcquisition;
    }

	public SourceDataRegistry getSourceDataRegistry()
	{
		return m_sourceDataRegistry;
	}

	public SchemaModel getSchema()
    {
        return m_schemaLocator.getSchema();
    }

}
