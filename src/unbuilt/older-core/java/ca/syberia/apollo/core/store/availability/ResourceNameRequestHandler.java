/*
 * Answers a request for the resource of a given type, optionally narrowed by a parent type and by
 * indices. It covers one named instrument, the local instrument, or every instrument. The
 * constructor parses and checks the request parameters, and the caller then runs
 * findAndSendResources. That method looks up metadata through the service locator, adds triples
 * for the matching resources to the shared bundle and writes the bundle in the return format
 * through the base class. Failures usually send an error status and then throw a plain Exception.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.field.TokenFormatException;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceNameRequestHandler extends RequestHandler
{
	private static final String TYPE_PARAM = "type";
	private static final String PARENT_TYPE_PARAM = "parentType";
	private static final String TYPE_INDEX_PARAM = "typeIndex";
	private static final String PARENT_INDEX_PARAM = "parentIndex";
	private static final String INSTRUMENT_PARAM = "instrument";
	private static final String RETURN_FORMAT_PARAM = "returnFormat";
	
	/**
	 * Parsed request parameters; both indices use -1 for "not given".
	 */
	private NmxField m_typeValue;
	private NmxField m_parentTypeValue;
	private int m_parentIndexValue;
	private int m_typeIndexValue;
	private String m_instrument; 
	/**
	 * Collects the triples of every resource found. One bundle is written per response, so
	 * sendResourcesForAll adds all resources before the single write.
	 */
	private MetaBundle m_bundle;
	
	public ResourceNameRequestHandler(final HttpServletRequest request, 
									  final HttpServletResponse response)   throws Exception  
	{	
		// The response is set first because the parameter checks below send error messages to it.
		// Both indices default to -1 before parsing.
		setResponse(response);
		setParentIndexValue(-1);
		setTypeIndexValue(-1);
		setAllParameters(request);
		setBundle(new MetaBundle());
		// checkInvalidParameterValues returns null after sending a 400 for an unknown format, so
		// the stored format becomes null; a missing format comes back as TURTLE.
		setReturnFormat(checkInvalidParameterValues());		
	}
	
	protected void setAllParameters(final HttpServletRequest request)  throws Exception
	{	
		String typeParam = request.getParameter(TYPE_PARAM);
		String parentTypeParam = request.getParameter(PARENT_TYPE_PARAM);
		// The parent type is parsed before the type.
		NmxField parentType = extractParentType(parentTypeParam);
		
		NmxField type = NmxFieldFactory.load(typeParam);
		setTypeValue(type);
		// A parentType that was given but could not be loaded sends a 400 and stops construction
		// with a plain Exception.
		if (parentTypeParam != null && parentType == null)
		{			
			ErrorResponse.sendErrorMessage(getResponse(),HttpServletResponse.SC_BAD_REQUEST, " Invalid parameters!");
			throw new Exception();
		}
		
		// An empty typeIndex or parentIndex counts as absent (-1).
		int typeIndex = getTypeIndex(request);
		setTypeIndexValue(typeIndex);
		int parentTypeIndex = getParentTypeIndex(request);		
		setParentIndexValue(parentTypeIndex);		
		// May store null here; checkInvalidParameterValues later replaces null with TURTLE.
		setReturnFormat(request.getParameter(RETURN_FORMAT_PARAM));		
		setInstrument(   request.getParameter(INSTRUMENT_PARAM));
	}

	/**
	 * Also stores the parsed parent type as a side effect, and returns null when the parameter is
	 * absent.
	 */
	private NmxField extractParentType(final String parentTypeParam)
	{
		NmxField parentType = null;		
		if(parentTypeParam != null)
		{
			parentType = NmxFieldFactory.load(parentTypeParam);		
			setParentTypeValue(parentType);
		}
		return parentType;
	}

	private int getParentTypeIndex(final HttpServletRequest request)
	{
		int parentTypeIndex  = -1;
		String parentIndexParam =  request.getParameter(PARENT_INDEX_PARAM);
		if(parentIndexParam != null && parentIndexParam.length() != 0)
		{
			// A non-numeric value throws NumberFormatException rather than becoming -1.
			parentTypeIndex  = Integer.parseInt(parentIndexParam);
		}
		return parentTypeIndex;
	}

	private int getTypeIndex(final HttpServletRequest request)
	{
		int typeIndex = -1;
		String typeIndexParam = request.getParameter(TYPE_INDEX_PARAM);
		if(typeIndexParam != null && typeIndexParam.length() != 0)
		{
			typeIndex = Integer.parseInt(typeIndexParam);
		}
		return typeIndex;
	}
	
	/**
	 * Adds an rdf:type triple naming the requested type, and an instrument ID triple when id is
	 * non-null. An index triple is added only for indices of 0 and up, so typeIndex 2 adds index 2
	 * while -1 adds none.
	 */
	private void createResourceTriples(final NmxField resource,  final InstrumentId id) throws Exception
	{
		MetaBundle bundle = getBundle();
		bundle.addTriple( new Triple( resource, RdfSchema.RDF_TYPE, getTypeValue(), false ) );
		if(id != null)
		{
			bundle.addTriple( new Triple( resource, PredefinedTokens. NMX_TERMS_INSTRUMENT_ID, id, false ) );	
		}		
		
		if(getTypeIndexValue() > -1)
		{
			bundle.addTriple( new Triple( resource, PredefinedTokens.NMX_TERMS_INDEX, new NmxNumber(getTypeIndexValue()), false ) );
		}
	}
	
	/**
	 * True for a parent index other than -1 given without a parent type.
	 */
	private boolean invalidParent()
	{
		return getParentTypeValue() == null && getParentIndexValue() != -1;
	}
	
	/**
	 * The instrument value "all" lists resources across the global metadata. Any other value is
	 * taken as an instrument ID, and no value uses the local instrument.
	 */
	protected void findAndSendResources() throws TokenFormatException, SchemaException, IOException, MultipleValuesException, Exception
	{
		if( getInstrument() != null )
		{
			if(getInstrument().equals("all"))
			{				
				sendResourcesForAll();
			}
			else
			{
				InstrumentId id = new InstrumentId(getInstrument());
				sendResource( id );
			}
		}
		else
		{				
			sendResource( MyInstrumentId.get() );
		}
	}

	private void sendResourcesForAll() throws IOException,  TokenFormatException, SchemaException, Exception
	{
		GlobalMetadata globalMeta = ApolloServiceLocator.getServiceLocator().getMetadata();
		ArrayList resources = getTheResources(globalMeta);
		
		MetaBundle bundle = getBundle();
		
		// Null entries are skipped; an empty or null result sends a 400 and throws.
		if( resources != null && resources.size() != 0 )
		{
			for (int j=0; j<resources.size();j++)
			{
				NmxField resource = (NmxField)resources.get(j);	
				if(resource != null)
				{
					InstrumentId id = globalMeta.getInstrumentIdForResource( resource );
					createResourceTriples(resource, id);
				}
			}					
			writeResponseIntoFormatAndSend(bundle, getReturnFormat());
		} 
		else
		{
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "No resources were found for this request!");
			throw new Exception();
		}

	}

	/**
	 * Without a parent type, the set from the type and index lookup is copied into a list, and a
	 * null set gives an empty list. With a parent type, the lookup by parent type, parent index,
	 * type and index is returned directly.
	 */
	private ArrayList getTheResources(final GlobalMetadata globalMeta) throws Exception
	{
		ArrayList resources = new ArrayList();
		Set setOfResources = null;
		if(getParentTypeValue() == null)
		{
			setOfResources = globalMeta.getResourcesOfType( getTypeValue(), getTypeIndexValue() );			
			if(setOfResources != null )
			{
				resources.addAll(setOfResources);
			}
			
		} 
		else
		{						
			resources = (ArrayList)globalMeta.getResources( getParentTypeValue(), getParentIndexValue(), getTypeValue(), getTypeIndexValue() );
		}
		return resources;
	}	
			
	/**
	 * A missing resource throws a plain Exception before anything is written. An IOException while
	 * writing becomes a 500 message instead of being thrown.
	 */
	private void sendResource(final InstrumentId id) throws SchemaException, MultipleValuesException,   IOException, Exception
	{
		GlobalMetadata globalMeta = ApolloServiceLocator.getServiceLocator().getMetadata();
		InstrumentMetadata imetaData = globalMeta.getInstrumentMetadata(id);						
		
		NmxField resource = getTheResource(imetaData);
		MetaBundle bundle = getBundle();
		if (resource == null)
		{
			throw new Exception();
		}
		
		createResourceTriples(resource, id);	
		try 
		{
			writeResponseIntoFormatAndSend(bundle, getReturnFormat());
		} 
		catch (IOException e) {
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not write resources to stream!");
		}
	}

	/**
	 * Without a parent type, the type and index lookup must match exactly one resource: two or
	 * more throw MultipleValuesException, and none throws a plain Exception. With a parent type,
	 * the direct lookup may return null, which sendResource rejects.
	 */
	private NmxField getTheResource(final InstrumentMetadata imetaData) throws MultipleValuesException,Exception
	{
		NmxField resource = null;
		Set resources = null;
		if(getParentTypeValue() == null)
		{
			resources = imetaData.getResourcesOfType( getTypeValue(), getTypeIndexValue() );			
			if(resources.size() > 1)
			{
				throw new MultipleValuesException();
			} 
			else if(resources.size() == 1)
			{						
				Object[] theResources = resources.toArray();
				resource = (NmxField) theResources[0];
			}
			else
			{			
				throw new Exception();
			}
		} 
		else
		{						
			resource = imetaData.getResource( getParentTypeValue(), getParentIndexValue(), getTypeValue(), getTypeIndexValue() );
		}			
		return resource;
	}	
	
	/**
	 * The format check comes first, and an unknown format returns null without checking the
	 * parent. A parent index without a parent type sends a 400 and throws.
	 */
	protected String checkInvalidParameterValues() throws Exception
	{
		if (!validReturnFormat()) 
		{
			return null;
		}
		
		if (invalidParent())
		{
			ErrorResponse.sendErrorMessage(getResponse(),HttpServletResponse.SC_BAD_REQUEST, "Parent index without parent type!");
			throw new Exception();
		}
		return getReturnFormat();
	}	
	
	/**
	 * @return Returns the instrument.
	 */
	public String getInstrument() 
	{
		return m_instrument;
	}

	/**
	 * @param instrument: instrument to set.
	 */
	public void setInstrument(final String instrument) 
	{
		m_instrument = instrument;
	}

	/**
	 * @return Returns the parentIndexValue.
	 */
	public int getParentIndexValue() {
		return m_parentIndexValue;
	}

	/**
	 * @param indexValue: indexValue to set.
	 */
	public void setParentIndexValue(final int indexValue) {
		m_parentIndexValue = indexValue;
	}

	/**
	 * @return Returns the parentTypeValue.
	 */
	public NmxField getParentTypeValue() {
		return m_parentTypeValue;
	}

	/**
	 * @param typeValue: typeValue to set.
	 */
	public void setParentTypeValue(final NmxField typeValue) {
		m_parentTypeValue = typeValue;
	}

	/**
	 * @return Returns the typeIndexValue.
	 */
	public int getTypeIndexValue() {
		return m_typeIndexValue;
	}

	/**
	 * @param indexValue: indexValue to set.
	 */
	public void setTypeIndexValue(final int indexValue) {
		m_typeIndexValue = indexValue;
	}

	/**
	 * @return Returns the typeValue.
	 */
	public NmxField getTypeValue() {
		return m_typeValue;
	}

	/**
	 * @param value: value to set.
	 */
	public void setTypeValue(final NmxField value) {
		m_typeValue = value;
	}

	/**
	 * @return Returns the bundle.
	 */
	public MetaBundle getBundle() {
		return m_bundle;
	}

	/**
	 * @param bundle: bundle to set.
	 */
	public void setBundle(final MetaBundle bundle) {
		m_bundle = bundle;
	}
}
