package ca.syberia.rdf;

/**
 * The default schema files of SchemaImpl together with further schema files named in full, such as
 * "/ca/syberia/cfg/schema.srdf". The further files are read as RdfCache reads them.
 */
public class CoreSchema extends SchemaImpl
{
    /**
     * @param schemaFiles the class path names of the further schema files, read in this order
     */
    public CoreSchema(String[] schemaFiles)
    {
        super(new RdfCache(schemaFiles).getRdf());
    }
}
