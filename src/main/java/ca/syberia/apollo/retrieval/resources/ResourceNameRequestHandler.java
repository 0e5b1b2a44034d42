/*
 * Looks up resource names in global metadata by type, optional parent type, their indices and an
 * instrument, then returns them as RDF triples in the requested return format. The constructor
 * parses every parameter, so a bad parent type fails before any lookup runs. findAndSendResources
 * picks one of three paths: all instruments, one named instrument, or MyInstrumentId.get(). Each
 * path fills the shared bundle through createResourceTriples and sends it once. Index fields hold
 * -1 when not given, which invalidParent and createResourceTriples treat as no index.
 */
package ca.syberia.apollo.retrieval.resources;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.BandAndTimeRequestHandler;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.field.TokenFormatException;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.TripleFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceNameRequestHandler extends BandAndTimeRequestHandler {

    private static final String TYPE_PARAM = "type";
    private static final String PARENT_TYPE_PARAM = "parentType";
    private static final String TYPE_INDEX_PARAM = "typeIndex";
    private static final String PARENT_INDEX_PARAM = "parentIndex";
    private static final String INSTRUMENT_PARAM = "instrument";

    private NmxField m_typeValue;
    /**
     * Null when parentType is absent, which selects the lookups that ignore a parent.
     */
    private NmxField m_parentTypeValue;
    private int m_parentIndexValue;
    private int m_typeIndexValue;
    private String m_instrument;
    /**
     * Collects every triple for this response and is written out once per request.
     */
    private NmxRdfModel m_bundle;

    /**
     * Indices are preset to -1 so absent parameters keep that value. setAllParameters may send a
     * 400 and throw before the bundle is created.
     */
    public ResourceNameRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
        setParentIndexValue(-1);
        setTypeIndexValue(-1);
        setAllParameters(request);
        setBundle(RdfModelFactory.loadNmxRdfModel(50));
    }

    @Override
    public boolean areParametersValid() {
        // Throws instead of returning false when a parent index comes without a parent type.
        // checkInvalidParameterValues makes the same check but sends a 500.
        if(invalidParent()){
            throw new IllegalArgumentException("Parent index without parent type!");
        }
        return super.areParametersValid();
    }

    /**
     * The type is stored before the parent-type check, so it stays set even if that check throws.
     * A non-numeric index throws NumberFormatException from Integer.parseInt.
     */
    protected void setAllParameters(HttpServletRequest request) {
        String typeParam = request.getParameter(TYPE_PARAM);
        String parentTypeParam = request.getParameter(PARENT_TYPE_PARAM);
        NmxField parentType = extractParentType(parentTypeParam);
        NmxField type = NmxFieldFactory.loadResource(typeParam);
        setTypeValue(type);
        // A parentType that loads to null is rejected with a 400 and an exception, while a missing
        // parentType is allowed.
        if(parentTypeParam != null && parentType == null){
            ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_BAD_REQUEST, " Invalid parameters!");
            throw new IllegalArgumentException("Must set parent type");
        }
        int typeIndex = getTypeIndex(request);
        setTypeIndexValue(typeIndex);
        int parentTypeIndex = getParentTypeIndex(request);
        setParentIndexValue(parentTypeIndex);
        setInstrument(request.getParameter(INSTRUMENT_PARAM));
    }

    /**
     * Also stores the parent type as a side effect. Returns null when the parameter is absent.
     */
    private NmxField extractParentType(String parentTypeParam) {
        NmxField parentType = null;

        if(parentTypeParam != null){
            parentType = NmxFieldFactory.loadResource(parentTypeParam);
            setParentTypeValue(parentType);
        }
        return parentType;
    }

    private int getParentTypeIndex(HttpServletRequest request) {
        int parentTypeIndex = -1;
        String parentIndexParam = request.getParameter(PARENT_INDEX_PARAM);
        if (parentIndexParam != null && parentIndexParam.length() != 0) {
            // As with typeIndex, an empty parentIndex is treated the same as a missing one and
            // keeps -1.
            parentTypeIndex = Integer.parseInt(parentIndexParam);
        }
        return parentTypeIndex;
    }

    private int getTypeIndex(HttpServletRequest request) {
        int typeIndex = -1;
        String typeIndexParam = request.getParameter(TYPE_INDEX_PARAM);
        // An empty or missing typeIndex keeps -1, while typeIndex=3 yields 3.
        if(typeIndexParam != null && typeIndexParam.length() != 0){
            typeIndex = Integer.parseInt(typeIndexParam);
        }
        return typeIndex;
    }

    /**
     * Always adds the type triple. The instrument ID triple is added only for a non-null id, and
     * the index triple only for an index of 0 or more, so typeIndex=0 is written but the default
     * -1 is not.
     */
    private void createResourceTriples(NmxField resource, InstrumentId id) throws Exception {
        NmxRdfModel bundle = getBundle();
        bundle.addTriple(TripleFactory.triple(resource, RdfSchema.RDF_TYPE, getTypeValue(), false));

        if (id != null) {
            bundle.addTriple(TripleFactory.triple(resource, PredefinedTokens.NMX_TERMS_INSTRUMENT_ID, id, true));
        }

        if (getTypeIndexValue() > -1) {
            bundle.addTriple(TripleFactory.triple(resource, PredefinedTokens.NMX_TERMS_INDEX, NmxNumber.get(getTypeIndexValue()), true));
        }
    }

    /**
     * For example, parentIndex=2 alone gives true, while parentIndex=-1 alone looks the same as an
     * absent index and gives false.
     */
    private boolean invalidParent() {
        return ((getParentTypeValue() == null) && (getParentIndexValue() != -1));
    }

    /**
     * instrument=all, compared case-sensitively, lists matching resources across all instruments.
     * Any other value is loaded as an instrument ID, and no parameter falls back to
     * MyInstrumentId.get().
     */
    protected void findAndSendResources() throws TokenFormatException, SchemaException, IOException, MultipleValuesException, Exception {
        if(getInstrument() != null){
            if(getInstrument().equals("all")){
                sendResourcesForAll();
            }
            else{
                InstrumentId id = InstrumentIdFactory.load(getInstrument());
                sendResource(id);
            }
        }
        else{
            sendResource(MyInstrumentId.get());
        }
    }

    /**
     * Sends a 500 and throws a bare Exception when nothing matches. Otherwise skips null entries,
     * adds triples for each resource with the instrument ID that global metadata gives for it, and
     * sends the bundle once.
     */
    private void sendResourcesForAll() throws IOException, TokenFormatException, SchemaException, Exception {
        GlobalMetadata globalMeta = MetadataFinder.getGlobal();
        Collection<NmxField> resources = getTheResources(globalMeta);

        NmxRdfModel bundle = getBundle();

        if(resources == null || resources.size() == 0){
            ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No resources were found for this request!");
            throw new Exception();
        }

        for(NmxField resource : resources){
            if(resource == null){
                continue;
            }
            InstrumentId id = globalMeta.getInstrumentIdForResource(resource);
            createResourceTriples(resource, id);
        }

        writeResponseIntoFormatAndSend(bundle, getReturnFormat());
    }

    /**
     * Without a parent type, copies the type lookup into a new list so a null result becomes
     * empty. With a parent type, returns the parent-scoped lookup unchanged, which may be null;
     * the caller checks for that.
     */
    private Collection<NmxField> getTheResources(GlobalMetadata globalMeta) throws Exception
    {
        Collection<NmxField> resources = new ArrayList<>();
        Collection<NmxField> setOfResources = null;
        if(getParentTypeValue() == null){
            setOfResources = globalMeta.getResourcesOfType(getTypeValue(), getTypeIndexValue());
            if(setOfResources != null){
                resources.addAll(setOfResources);
            }
        }
        else{
            resources = globalMeta.getResources(getParentTypeValue(), getParentIndexValue(), getTypeValue(), getTypeIndexValue());
        }

        return resources;
    }


    /**
     * A null resource throws before anything is written. A write failure is answered with a 500
     * carrying the exception rather than propagated.
     */
    private void sendResource(InstrumentId id) throws SchemaException, MultipleValuesException, IOException, Exception {
        GlobalMetadata globalMeta = MetadataFinder.getGlobal();
        InstrumentMetadata imetaData = globalMeta.getInstrumentMetadata(id);
        NmxField resource = getTheResource(imetaData);
        NmxRdfModel bundle = getBundle();
        
        if(resource == null){
            throw new Exception();
        }

        createResourceTriples(resource, id);
        try {
        	writeResponseIntoFormatAndSend(bundle, getReturnFormat());		}
        catch (IOException e) {
        	ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not write resources to stream",
          										e);
        }
    }

    /**
     * Without a parent type, the lookup must yield exactly one resource: two or more throw
     * MultipleValuesException, and none throws a bare Exception. With a parent type, the
     * parent-scoped result is returned as is and may be null.
     */
    private NmxField getTheResource(InstrumentMetadata imetaData) throws MultipleValuesException, Exception {
        NmxField resource = null;
        Collection<NmxField> resources = null;

        if(getParentTypeValue() == null){
            resources = imetaData.getResourcesOfType(getTypeValue(), getTypeIndexValue());
            if(resources.size() > 1){
                throw new MultipleValuesException();
            }
            else if(resources.size() == 1){
                Object[] theResources = resources.toArray();
                resource = (NmxField)theResources[0];
            }
            else{
                throw new Exception();
            }
        }
        else{
            resource = imetaData.getResource(getParentTypeValue(), getParentIndexValue(), getTypeValue(), getTypeIndexValue());
        }

        return resource;
    }

    /**
     * Runs the same parent check as areParametersValid, but sends a 500 before throwing, and
     * returns the return format only when the check passes.
     */
    protected String checkInvalidParameterValues() throws Exception
    {
        if(invalidParent()){
            ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Parent index without parent type!");
            throw new Exception();
        }
        return getReturnFormat();
    }


    public String getInstrument() {
        return m_instrument;
    }

    public void setInstrument(String instrument) {
        this.m_instrument = instrument;
    }

    public int getParentIndexValue() {
        return m_parentIndexValue;
    }

    public void setParentIndexValue(int indexValue) {
        this.m_parentIndexValue = indexValue;
    }

    public NmxField getParentTypeValue() {
        return m_parentTypeValue;
    }

    public void setParentTypeValue(NmxField typeValue) {
        this.m_parentTypeValue = typeValue;
    }

    public int getTypeIndexValue() {
        return m_typeIndexValue;
    }

    public void setTypeIndexValue(int indexValue) {
        this.m_typeIndexValue = indexValue;
    }

    public NmxField getTypeValue() {
        return m_typeValue;
    }

    public void setTypeValue(NmxField value) {
        this.m_typeValue = value;
    }

    public NmxRdfModel getBundle() {
        return m_bundle;
    }

    public void setBundle(NmxRdfModel bundle) {
        this.m_bundle = bundle;
    }
}
