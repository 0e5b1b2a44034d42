/*
 * Holds the RDF, RDF Schema and XML Schema namespace URIs and their predefined fields, mostly as
 * aliases of PredefinedTokens objects. RDF_LIST_ITEM is the exception: it is a new NmxString built
 * during class initialisation from a literal URI under the RDF namespace, and its completeness is
 * decided later by parsing that string.
 */
package ca.syberia.field;

/**
 * Fields defined by the RDF Schema.
 *
 **/
public class RdfSchema
{
    // predefine the namespaces and IDs
    public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema#";

    public static final NmxField RDF_LABEL = PredefinedTokens.RDF_LABEL;
    public static final NmxField RDF_COMMENT = PredefinedTokens.RDF_COMMENT;

    /** RdfListItem is used in RDF Lists. */
    public static final NmxField RDF_LIST_ITEM = new NmxString("http://www.w3.org/1999/02/22-rdf-syntax-ns#li");

    // RDF properties
    public static final NmxField RDF_VALUE = PredefinedTokens.RDF_VALUE;
    public static final NmxField RDF_SUBJECT = PredefinedTokens.RDF_SUBJECT;
    public static final NmxField RDF_PREDICATE = PredefinedTokens.RDF_PREDICATE;
    public static final NmxField RDF_OBJECT = PredefinedTokens.RDF_OBJECT;

    public static final NmxField RDF_STATEMENT = PredefinedTokens.RDF_STATEMENT;

    public static final NmxField RDF_TYPE = PredefinedTokens.RDF_TYPE;
    public static final NmxField RDF_BAG = PredefinedTokens.RDF_BAG;
    /**
     * RdfSequenceToken keeps its own literal copy of the numbered-item base, which is the RDF
     * namespace plus an underscore. Nothing in the code ties that copy to this prefix or to the
     * RDF constant.
     */
    public static final NmxField RDF_SEQ_INDEX_PREFIX = PredefinedTokens.RDF_SEQ_INDEX_PREFIX;
    public static final NmxField RDF_SEQUENCE = PredefinedTokens.RDF_SEQUENCE;


    public static final NmxField RDFS_SUBCLASSOF = PredefinedTokens.RDF_SUBCLASSOF;
    public static final NmxField RDFS_SUBPROPERTYOF = PredefinedTokens.RDF_SUBPROPERTYOF;

    // XML Schema terms
    public static final NmxField XSD_MINIMUM = PredefinedTokens.XSD_MINIMUM;
    public static final NmxField XSD_MAXIMUM = PredefinedTokens.XSD_MAXIMUM;
}
