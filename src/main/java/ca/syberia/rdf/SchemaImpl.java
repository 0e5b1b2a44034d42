package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.RdfSchema;
import ca.syberia.util.Log;
import ca.syberia.util.ResourceHelper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Reads the schema resources once, in the constructor, into one bundle; all later queries delegate
 * to that bundle.
 */
public class SchemaImpl implements SchemaModel
{
    private final static String DEFAULT_SCHEMA_DIR = "/ca/syberia/rdf/schema/";

    /**
     * Paths carry no extension: each is tried first as ".brdf", then as ".ttl". Files load in this
     * order.
     */
    private static final String[] SCHEMA_FILES = {
                                                 DEFAULT_SCHEMA_DIR + "NmxSchema",
                        DEFAULT_SCHEMA_DIR + "UnitsSchema",
                        DEFAULT_SCHEMA_DIR + "LogSchema",
                        DEFAULT_SCHEMA_DIR + "DigitizerTriggerSchema"
    };

    private final static String TURTLE = "ttl";
    private final static String BRDF = "brdf";

    private final MetaBundle m_rdf;


    //-------------------------------------------------------------------------
    /**creates a new rdf schema by scanning through the default schema files. 
     * the files that are looked up are specified by the field SCHEMA_FILES.
     * @see {@link SchemaImpl#SCHEMA_FILES}
     */
    public SchemaImpl()
    {
        MetaBundle result = new MetaBundle(true);

        // load the default files
        loadSchema(result,SCHEMA_FILES);

        m_rdf = result;

    }

    /**
     * Each inner list is loaded after the defaults, in array order. The outer array must not be
     * null.
     */
    public SchemaImpl(String[][] additionalFiles)
    {
        MetaBundle result = new MetaBundle(true);
        
        // load the default files
        loadSchema(result,SCHEMA_FILES);
        loadSchemas(result,additionalFiles);

        m_rdf = result;

    }



    /**
     * Loads the default files and then adds the given triples.
     * @param additionalTriples triples read from other schema files
     */
    protected SchemaImpl(TriplesBundle additionalTriples)
    {
        MetaBundle result = new MetaBundle(true);

        // load the default files
        loadSchema(result,SCHEMA_FILES);
        result.addTriples(additionalTriples.getTriples());

        m_rdf = result;
    }


    public String getLabel(NmxField resource)
    {
        return m_rdf.getLabelString(resource);
    }

    public NmxField getLabelField(NmxField resource)
    {
        return m_rdf.getLabelField(resource);

    }

    public boolean isSubClassOf(NmxField type, NmxField parentType)
    {
        return m_rdf.isSubClassOf(type, parentType);
    }

    /**
     * Collects the whole subclass tree depth-first, not including type itself. A class reached by
     * two paths is listed twice. The subclass graph must not loop, or the recursion never ends.
     */
    public Collection getSubClassesOf(NmxField type)
    {
        Collection result = new ArrayList();

        addSubClassesOf(type, result);

        return result;
    }

    public MetaBundle getRdf()
    {
        return m_rdf;
    }


    //---------------------------------------------------------------------------
    private void addSubClassesOf(NmxField type, Collection result)
    {
        Collection subclasses = getRdf().getSubjectsWithPredicateObject( RdfSchema.RDFS_SUBCLASSOF, type );
        Iterator it = subclasses.iterator();
        while (it.hasNext())
        {
            NmxField subclass = (NmxField) it.next();
            result.add(subclass);
            addSubClassesOf(subclass, result);
        }
    }


    /** Loads the all schema files that are found in the specifiec lists.    
     * @param result    bundle the triples are added to
     * @param schemaFiles    the lists of schema files to be loaded
     */
    private void loadSchemas(MetaBundle result, String[][] schemaFiles)
    {
        for (int i=0; i<schemaFiles.length; i++)
        {
            loadSchema(result,schemaFiles[i]);
        }
    }


    /** Loads the all schema files that are found in the specifiec list.
     * @param result    bundle 
     * @param schemaFiles    the list of schema files to be converted
     */
    private void loadSchema(MetaBundle result, String[] schemaFiles)
    {
        for (int i=0; i<schemaFiles.length; i++)
        {
            // attempt to locate the binary file
            URL resource = ResourceHelper.getResource(schemaFiles[i] + "." + BRDF);
            // The binary form wins when both exist; Turtle is only a fallback.
            if (resource == null)
            {
                resource = ResourceHelper.getResource(schemaFiles[i] + "." + TURTLE);
            }

            // found the file, convert it to a bundle and append to result
            if (resource != null)
            {
                // The URL's file part is passed only so its extension can pick the reader.
                int num = addTriples(result, resource.getFile(), resource);

                if (Log.isVerbose())
                    Log.verbose(this,2,"Loaded " + num + " triples from schema file: " + schemaFiles[i]);
            }
            else
            {
                Log.warning(this, 1, "Could not find Schema : " + schemaFiles[i]);
            }
        }
    }


    private int addTriples(MetaBundle result, String schemaFile, URL resource)
    {
        int result_num = 0;
        try
        {
            byte[] contents = ResourceHelper.getContents(resource);

            RdfReader reader = getRdfReader(schemaFile);
            TriplesBundle bundle = reader.read(contents);
            result.addTriples(bundle.getTriples());
            result_num = bundle.size();
        }
        catch (IOException e)
        {
            // A schema that cannot be read counts as zero triples, and the remaining files still
            // load.
            Log.error(this,2,"Could not read schema file.");
            result_num = 0;    // couldn't read the bundle
        }

        return result_num;
    }

    private RdfReader getRdfReader(String schemaFile)
    {
        RdfReader reader = null;

        //-- set the reader according to the file type
        if (schemaFile.endsWith(BRDF))
        {
            reader = new BinaryRdfReader();
        }
        else if (schemaFile.endsWith(TURTLE))
        {
            reader = new TurtleReader();
        }
        return reader;
    }

}
