/*
 * Answers resource lookups by reading type, parent type, index, instrument and return format
 * parameters, finding matching resources in the global metadata and writing them as RDF triples in
 * the requested format. The constructor parses and checks everything; when validation fails it
 * either throws after sending a 400 or leaves the return format null, which ResourceNameServlet
 * treats as a signal to stop. findAndSendResources then picks the instrument scope: every
 * instrument for "all", one named instrument, or the id from MyInstrumentId.get() when none is
 * given. Matches build up in one MetaBundle that is written once per request.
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

public class ResourceNameRequestHandler extends RequestHandler {

	private static final String TYPE_PARAM="type";

	private static final String PARENT_TYPE_PARAM="parentType";

	private static final String TYPE_INDEX_PARAM="typeIndex";

	private static final String PARENT_INDEX_PARAM="parentIndex";

	private static final String INSTRUMENT_PARAM="instrument";

	private static final String RETURN_FORMAT_PARAM="returnFormat";
	
    private NmxField m_typeValue;

    private NmxField m_parentTypeValue;

    /**
     * -1 means no parent index was given; see invalidParent.
     */
    private int m_parentIndexValue;

    /**
     * -1 means no type index was given, so createResourceTriples adds no index triple.
     */
    private int m_typeIndexValue;


    private String m_instrument;
    
     
    private MetaBundle m_bundle;
    
    /**
     * The response is set first because the parameter checks below may write an error. Indices
     * default to -1 before parsing, and the return format read from the request is then replaced
     * by the checked result, which is null when validReturnFormat() fails.
     */
    public ResourceNameRequestHandler(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	setResponse(response);
    	setParentIndexValue(-1);
    	setTypeIndexValue(-1);
 	    setAllParameters(request);	    
	    setBundle(new MetaBundle());     	    
     	setReturnFormat(checkInvalidParameterValues());	    
  	}
    
    protected void setAllParameters(HttpServletRequest request)
                   throws Exception{	    			
		String typeParam=request.getParameter(TYPE_PARAM);
 		String parentTypeParam=request.getParameter(PARENT_TYPE_PARAM);
		NmxField parentType=extractParentType(parentTypeParam);
		NmxField type=NmxFieldFactory.load(typeParam);
		setTypeValue(type);
		
		// A parentType parameter that NmxFieldFactory cannot turn into a field is rejected, while
		// an absent one is allowed.
		if (parentTypeParam!=null && parentType==null){
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, " Invalid parameters!");		      			
			throw new Exception();
   	    }
		
		// A non-numeric index throws NumberFormatException out of the constructor.
		int typeIndex=getTypeIndex(request);
		setTypeIndexValue(typeIndex);
 		int parentTypeIndex=getParentTypeIndex(request);	    		       			
 		setParentIndexValue(parentTypeIndex);			    
 		
 		setReturnFormat(request.getParameter(RETURN_FORMAT_PARAM));
 		
 		setInstrument(request.getParameter(INSTRUMENT_PARAM));
    }


	/**
	 * Stores the parent type only when the parameter is present; otherwise the field stays null.
	 */
	private NmxField extractParentType(String parentTypeParam) {
		NmxField parentType=null;
		if (parentTypeParam!=null){
			parentType=NmxFieldFactory.load(parentTypeParam);
			setParentTypeValue(parentType);
 		}
		return parentType;
	}

	/**
	 * An empty parameter and a missing one both give -1.
	 */
	private int getParentTypeIndex(HttpServletRequest request) {
		int parentTypeIndex=-1;
		String parentIndexParam=request.getParameter(PARENT_INDEX_PARAM);
		if (parentIndexParam!=null && parentIndexParam.length()!=0){
			parentTypeIndex=Integer.parseInt(parentIndexParam);
  		}
		return parentTypeIndex;
	}

	/**
	 * An empty parameter and a missing one both give -1.
	 */
	private int getTypeIndex(HttpServletRequest request) {
		int typeIndex=-1;
		String typeIndexParam=request.getParameter(TYPE_INDEX_PARAM);
	    if (typeIndexParam!=null && typeIndexParam.length()!=0){
 			typeIndex=Integer.parseInt(typeIndexParam);
 		}
		return typeIndex;
	}
  
	/**
	 * Adds an rdf:type triple for every resource, an instrument triple only when id is non-null,
	 * and an index triple only when the requested type index is 0 or more; for example,
	 * typeIndex=2 adds the number 2.
	 */
	private void createResourceTriples(NmxField resource,InstrumentId id) throws Exception{
		MetaBundle bundle=getBundle();	
  		bundle.addTriple(new Triple(resource,RdfSchema.RDF_TYPE,getTypeValue(),false));
 		if (id!=null){ 			
			bundle.addTriple(new Triple(resource,PredefinedTokens.NMX_TERMS_INSTRUMENT_ID,id,false));
   		}
 		if (getTypeIndexValue()>-1){ 			
			bundle.addTriple(new Triple(resource,PredefinedTokens.NMX_TERMS_INDEX,NmxNumber.get(getTypeIndexValue()),false));
			
   		}
	} 
	
	
	
	/**
	 * A parent index has no meaning without a parent type, so that combination counts as invalid.
	 */
	private boolean invalidParent() {
		return (getParentTypeValue()==null && getParentIndexValue()!=-1);
	}

	/**
	 * Any exception raised here propagates to the servlet's catch block.
	 */
	protected void findAndSendResources()
			                 throws   TokenFormatException,
	                                 SchemaException,
	                                 IOException,
	                                 MultipleValuesException,
	                                 Exception{
		if (getInstrument()!=null){
			// "all" is matched exactly and is case-sensitive.
			if (getInstrument().equals("all"))
				sendResourcesForAll();
			else{
 				InstrumentId id=InstrumentId.get(getInstrument());
 				sendResource(id);				
			}		
		}else {
			sendResource(MyInstrumentId.get());
		}
	}


	private void sendResourcesForAll() 
									 throws   IOException,
									            	  TokenFormatException,
			                 				  SchemaException,
		              				  Exception {
		GlobalMetadata globalMeta = ApolloServiceLocator.getServiceLocator().getMetadata();		
		ArrayList resources=getTheResources(globalMeta);		
		MetaBundle bundle=getBundle();		
		
		
		// Null entries in the result are skipped, and each remaining resource gets its own
		// instrument id from the metadata.
		if (resources!=null && resources.size()!=0){
 			for (int j=0; j < resources.size(); j++) {
					NmxField resource=(NmxField)resources.get(j);
					if (resource!=null){ // null entries are skipped
	 					InstrumentId id=globalMeta.getInstrumentIdForResource(resource);
	  					createResourceTriples(resource,id);
						}
			}
			

			// All triples are written in one response after the loop.
			writeResponseIntoFormatAndSend(bundle,getReturnFormat()); 
		}
	    else{
			// An empty or null result sends a 400 and then throws so that the caller stops.
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "No resources were found for this request!");		      			
	    	throw new Exception();
    	}
      }

	/**
	 * Without a parent type, looks up by type and type index and copies the set into a list,
	 * giving an empty list when the set is null; with a parent type, the metadata's result is cast
	 * straight to ArrayList.
	 */
	private ArrayList getTheResources(GlobalMetadata globalMeta) throws Exception {
 		
		ArrayList resources=new ArrayList();
  		
		Set setOfResources=null;
   		if (getParentTypeValue()==null){
 			setOfResources=globalMeta.getResourcesOfType(getTypeValue(),getTypeIndexValue());  	
			if (setOfResources!=null)
				resources.addAll(setOfResources);				
 		}
	  	else{
	 		resources=(ArrayList) globalMeta.getResources(getParentTypeValue(),getParentIndexValue(),getTypeValue(),getTypeIndexValue());
    	} 	    
   		
		return resources;
	}

    private void sendResource(InstrumentId id) throws 
											 SchemaException,
											 MultipleValuesException,
											 IOException,											 
											 Exception {
		
		// Looks up the metadata for the one instrument; if no resource is found for it, a plain
		// Exception is thrown.
		GlobalMetadata globalMeta = ApolloServiceLocator.getServiceLocator().getMetadata();
		InstrumentMetadata imetaData=globalMeta.getInstrumentMetadata(id);		
		NmxField resource=getTheResource(imetaData);
		
		MetaBundle bundle=getBundle();
 		
		if (resource==null){
			throw new Exception();
		}else{
  			createResourceTriples(resource,id);
 		}
		
		try{
			writeResponseIntoFormatAndSend(bundle,getReturnFormat());
		}catch(IOException e){			
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not write resources to stream!");				
 		}
  	}
    
    /**
     * Without a parent type, exactly one match is required: two or more throw
     * MultipleValuesException and none throws a plain Exception. With a parent type, the result is
     * returned as is and may be null, which sendResource rejects.
     */
    private NmxField getTheResource(InstrumentMetadata imetaData ) throws 
    																	MultipleValuesException,
     																	Exception {
 		NmxField resource=null;
		Set resources=null;
 		
  		if (getParentTypeValue()==null){
			
			resources=imetaData.getResourcesOfType(getTypeValue(),getTypeIndexValue());
			if (resources.size()>1){
					throw new MultipleValuesException();
			}else if (resources.size()==1){
 					Object [] theResources=resources.toArray(); 	   	
					resource=(NmxField) theResources[0];
					return resource;			
 			}else{									
				throw new Exception();
				}
		}else{
 			resource=imetaData.getResource(getParentTypeValue(),getParentIndexValue(),getTypeValue(),getTypeIndexValue());
		} 
  		
  		return resource;
	}

  	/**
  	 * Checks the parent combination only when validReturnFormat() passes; otherwise it returns
  	 * null, which the servlet reads as a signal to stop.
  	 */
  	protected String checkInvalidParameterValues()
     throws Exception {
			String returnFormat=null;		
  		if (validReturnFormat()){
 		  					
		if (invalidParent()){
				ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Parent index without parent type!");		      			
	    		throw new Exception();
			}	
			returnFormat=getReturnFormat();
		}
	
		return returnFormat;
	}

	public String getInstrument() {
		return m_instrument;
	}

	public void setInstrument(String instrument) {
		m_instrument = instrument;
	}

	public int getParentIndexValue() {
		return m_parentIndexValue;
	}

	public void setParentIndexValue(int indexValue) {
		m_parentIndexValue = indexValue;
	}

	public ca.syberia.field.NmxField getParentTypeValue() {
		return m_parentTypeValue;
	}

	public void setParentTypeValue(ca.syberia.field.NmxField typeValue) {
		m_parentTypeValue = typeValue;
	}

	public int getTypeIndexValue() {
		return m_typeIndexValue;
	}

	public void setTypeIndexValue(int indexValue) {
		m_typeIndexValue = indexValue;
	}

	public ca.syberia.field.NmxField getTypeValue() {
		return m_typeValue;
	}

	public void setTypeValue(ca.syberia.field.NmxField value) {
		m_typeValue = value;
	}

	public MetaBundle getBundle() {
		return m_bundle;
	}

	public void setBundle(MetaBundle bundle) {
		m_bundle = bundle;
	}

 }
