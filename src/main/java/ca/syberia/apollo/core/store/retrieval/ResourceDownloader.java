package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.discovery.NetworkInstrument;
import ca.syberia.apollo.core.store.AbstractNetworkApolloDownloader;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.TriplesBundle;

/**
 * A downloader useful for downloading Apollo Resources.
 */
public class ResourceDownloader extends AbstractNetworkApolloDownloader {

    //-------------------------------------------------------------------------//
    // Member variables
    //-------------------------------------------------------------------------//
    // The resource type  of interest
    private NmxField m_type = null;

    // The resource type sub-index of interest, if applicable
    private int m_typeIndex = -1;

    // The parent's resource type of interest
    private NmxField m_parentType = null;

    // The parent's resource type sub-index of interest, if applicable
    private int m_parentTypeIndex = -1;

    //-------------------------------------------------------------------------//
    // Constructors
    //-------------------------------------------------------------------------//
    /**
     * Constructor.
     *
     * @param   instrument  A reference to the instrument from which retrieve resources.
     * @param   type        The resource type of interest
     * @param   typeIndex   The resource type sub-index, or -1 if not applicable
     * @param   parentType   The parent's resource type of interest
     * @param   parentTypeIndex   The parent's resource type sub-index,  or -1 if not applicable
     *
     * @throws  ValidationException if invalid parameters are supplied
     */
    public ResourceDownloader(NetworkInstrument instrument, NmxField type, int typeIndex,
            NmxField parentType, int parentTypeIndex) throws ValidationException {
        // The instrument's address is turned into text form here. Both values then go through the
        // validating constructor below.
        this(instrument.getAddress().getHostAddress(), instrument.getInstrumentId(),
                type, typeIndex, parentType, parentTypeIndex);
    }

    /**
     * Constructor.  Download resources from the instrument at the given network address.
     *
     * @param   ipAddress  The IP address of the instrument from which resources shall be
     * retrieved.
     *
     * @param   id  The instrument id that is expected to be at the given
     * network address.
     *
     * @param   type        The resource type of interest
     * @param   typeIndex   The resource type sub-index, or -1 if not applicable
     * @param   parentType   The parent's resource type of interest
     * @param   parentTypeIndex   The parent's resource type sub-index,  or -1 if not applicable
     *
     * @throws  ValidationException if invalid parameters are supplied
     */
    public ResourceDownloader(String ipAddress, InstrumentId id, NmxField type, int typeIndex,
            NmxField parentType, int parentTypeIndex) throws ValidationException {

        // Set the target instrument
        setTargetInstrument(ipAddress, id);

        // Set the required type
        setType(type);

        // Set the type sub-index
        setTypeIndex(typeIndex);

        // Set the parent's required type
        setParentType(parentType);

        // Set the parent's type sub-index
        setParentTypeIndex(parentTypeIndex);

    }

    //-------------------------------------------------------------------------//
    // Downloading methods
    //-------------------------------------------------------------------------//
    public TriplesBundle downloadResources() {
        // Delegates to the inherited download().
        return TriplesBundle.load(download().getTriples());
    }

    protected String makeUrl()
    {
        // Begin building the URL
        String url = "http://";

        // Add the IP address of the instrument that contains the data
        url += getIpAddress() + "/retrieval/resource/?";

        // Add the resource type
        NmxField type = getType();
        // Never null here, since setType rejects null in the constructor.
        url += "type=" + type.toString();

        // Add the resource type sub-index, if applicable
        int index = getTypeIndex();
        // Only positive indices are sent, so both -1 (not applicable) and 0 are left out of the
        // URL.
        if (index > 0) {
            url += "&typeIndex=" + index;
        }

        // Add the parent's resource type
        NmxField parentType = getParentType();
        // The parent type is optional; it is left out of the URL when null.
        if (parentType != null) {
            url += "&parentType=" + parentType.toString();
        }

        // Add the parent's resource type sub-index, if applicable
        index = getParentTypeIndex();
        // Same rule as typeIndex: a parent index below 1 is left out. The query key here is
        // parentIndex.
        if (index > 0) {
            url += "&parentIndex=" + index;
        }

        // Add the InstrumentId
        InstrumentId id = getInstrumentId();
        url += "&instrument=" + id.toString();

        return url;
    }

    /**
     * The resource type is the one required field. A null type aborts construction with
     * ValidationException after the target instrument has already been set.
     */
    private void setType(NmxField type) throws ValidationException {
        if (type == null) {
            throw new ValidationException("A resource type is required.");
        } else {
            m_type = type;
        }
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
