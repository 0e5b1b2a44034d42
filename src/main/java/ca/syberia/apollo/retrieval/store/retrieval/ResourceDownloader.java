/*
 * Requests resource descriptions from one networked instrument and returns them as an RDF model.
 * The request URL is built from a required resource type, an optional parent type and optional
 * indexes. The constructor fixes the instrument and these fields, and downloadResources returns
 * whatever the inherited download yields.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.apollo.core.store.AbstractNetworkApolloDownloader;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModel;

public class ResourceDownloader extends AbstractNetworkApolloDownloader {

    /**
     * Required; setType rejects null.
     */
    private NmxField m_type;
    /**
     * Only values above zero reach the URL, so both -1 and 0 mean no index.
     */
    private int m_typeIndex = -1;
    private NmxField m_parentType;
    private int m_parentTypeIndex = -1;


    public ResourceDownloader(NetworkInstrument instrument, NmxField type, int typeIndex, NmxField parentType, int parentTypeIndex)
        throws ValidationException  {
        // Resolves the instrument to its host address string and its id, then delegates to the
        // other constructor.
        this(instrument.getAddress().getHostAddress(), instrument.getInstrumentId(),
             type, typeIndex, parentType, parentTypeIndex);
    }


    public ResourceDownloader(String ipAddress, InstrumentId id, NmxField type, int typeIndex, NmxField parentType, int parentTypeIndex)
        throws ValidationException  {
        setTargetInstrument(ipAddress, id);
        // A null type throws here, after the target instrument has already been set.
        setType(type);
        setTypeIndex(typeIndex);
        setParentType(parentType);
        setParentTypeIndex(parentTypeIndex);
    }


    public RdfModel downloadResources() {
        return download();
    }


    protected String makeUrl() {
        String url = "http://";
        url += getIpAddress() + "/retrieval/resource/?";


        NmxField type = getType();
        url += "type=" + type.toString();

        int index = getTypeIndex();
        if (index > 0) {
            url += "&typeIndex=" + index;
        }

        type = getParentType();
        if (type != null) {
            url += "&parentType=" + type.toString();
        }

        index = getParentTypeIndex();
        if (index > 0) {
            // The parent index goes into the query as parentIndex, not parentTypeIndex.
            url += "&parentIndex=" + index;
        }

        InstrumentId id = getInstrumentId();
        url += "&instrument=" + id.toString();

        return url;
    }


    private void setType(NmxField type) throws ValidationException {
        if (type == null) {
            throw new ValidationException("A resource type is required.");
        }
        m_type = type;
    }


    private NmxField getType() {
        return m_type;
    }


    private void setTypeIndex(int index) {
        m_typeIndex = index;
    }


    private int getTypeIndex() {
        return m_typeIndex;
    }


    private void setParentType(NmxField parentType) {
        m_parentType = parentType;
    }


    private NmxField getParentType() {
        return m_parentType;
    }


    private void setParentTypeIndex(int index) {
        m_parentTypeIndex = index;
    }


    private int getParentTypeIndex() {
        return m_parentTypeIndex;
    }

}
