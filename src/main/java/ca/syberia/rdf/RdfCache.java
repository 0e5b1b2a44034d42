package ca.syberia.rdf;

import ca.syberia.rdf.brdf.block.BinaryRdfBlockFactory;
import ca.syberia.util.Log;
import ca.syberia.util.ResourceHelper;

import java.io.IOException;
import java.net.URL;

/**
 * The triples of a set of RDF resource files, read on first use and then kept. Files named
 * *.ttl are read as Turtle; others (*.brdf, *.srdf) as binary RDF, either a binary RDF block or
 * plain triples. A file that is missing or cannot be read is logged and left out.
 */
public class RdfCache
{
    private static final String TURTLE_SUFFIX = ".ttl";

    private final String[] m_resources;
    private MetaBundle m_rdf;

    /**
     * @param resources the class path names of the files, read in this order
     */
    public RdfCache(String[] resources)
    {
        m_resources = resources;
    }

    /**
     * @return the triples of all the files.
     */
    public synchronized MetaBundle getRdf()
    {
        if (m_rdf == null)
        {
            MetaBundle rdf = new MetaBundle();
            for (int i = 0; i < m_resources.length; i++)
            {
                addTriples(rdf, m_resources[i]);
            }
            m_rdf = rdf;
        }
        return m_rdf;
    }

    private void addTriples(MetaBundle rdf, String resourceName)
    {
        URL resource = ResourceHelper.getResource(resourceName);
        if (resource == null)
        {
            Log.warning(this, 1, "Could not find RDF resource: " + resourceName);
            return;
        }
        try
        {
            byte[] contents = ResourceHelper.getContents(resource);
            TriplesBundle triples = getReader(resourceName, contents).read(contents);
            rdf.addTriples(triples.getTriples());
            if (Log.isVerbose())
                Log.verbose(this, 2, "Loaded " + triples.size() + " triples from " + resourceName);
        }
        catch (IOException e)
        {
            Log.error(this, 3, "Could not read RDF resource: " + resourceName, e);
        }
    }

    private static RdfReader getReader(String resourceName, byte[] contents)
    {
        if (resourceName.endsWith(TURTLE_SUFFIX))
        {
            return new TurtleReader();
        }
        if (BinaryRdfBlockFactory.isBinaryRdfBlock(contents))
        {
            return BinaryRdfBlockFactory.getReader(contents);
        }
        return new BinaryRdfReader();
    }
}
