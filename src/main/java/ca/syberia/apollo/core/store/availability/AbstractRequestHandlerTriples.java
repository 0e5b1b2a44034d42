/*
 * Builds the reply as a MetaBundle of RDF triples and writes it in the requested return format.
 * The root node is keyed by this instrument's id. Under it sits either one branch per requested
 * band, each with its own data node, or a single data node directly under the root. Each data node
 * carries the number from getAskedNumber as its value. Subclasses supply the root type and
 * resource, and the asked number with its resource and type. One bundle is created per handler and
 * gathers every triple until it is written.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractRequestHandlerTriples extends AbstractRequestHandler {

	/**
	 * Created in the constructor and filled by the add methods; it is written only after
	 * createTriples completes.
	 */
	private MetaBundle m_bundle;
	
	public AbstractRequestHandlerTriples (HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
		setBundle(new MetaBundle());
	}

	public void createAndSendStoreInfo(HttpServletRequest request) throws Exception {
		try {
			// Default is true; a subclass can return false when nothing was found, and then no
			// reply body is written here.
			if (isStoreInfoFound()){
				createTriples(request, getRootType(), getRootResource());
				writeResponseIntoFormatAndSend(getBundle(), getReturnFormat());
			}	
			
		}
		catch(Exception e) {
			// Any failure while building or writing becomes a 500 carrying the exception message.
			ErrorResponse.sendErrorMessage(getResponse(), 500, e.getMessage());
		}
	}
	
	protected boolean isStoreInfoFound(){
		return true;
	}
	
	protected boolean areSpecificParamsValid() throws Exception {
		return validReturnFormat();
	}

	protected void createTriples(HttpServletRequest request, NmxField rootType, NmxField rootResource) throws Exception {
		
		NmxField rootMultiField = addRootTriple(rootResource, rootType);
		if (isBandGiven(request)){
			// Walks the inherited band list set from the request in the parent constructor, adding
			// one band branch and one data node per band.
			for (int i = 0; i < getBands().length; i++) {
				BandId bandId = BandId.get(getBands()[i]);
				NmxField bandMultiField = addBandTriples(rootMultiField, bandId);
				addStoreDataTriples(bandMultiField, bandId);
			}	
		}
		else {
			// Without bands the data node hangs off the root and getAskedNumber receives null.
			addStoreDataTriples(rootMultiField, null);
		}
	}
	
	

	public boolean isBandGiven(HttpServletRequest request) {
		return request.getParameterValues("bandId") != null;
	}

	
	
	protected void addStoreDataTriples(NmxField aMultiField, BandId bandId) {
		MetaBundle bundle = getBundle();
		// The data node is scoped under its parent, so each band gets its own distinct node for
		// the same resource.
		NmxField askedInfoMultiField = MultiField.get(aMultiField, getAskedNumberResource());
		bundle.addPart(aMultiField, askedInfoMultiField);
		bundle.setType(askedInfoMultiField, getAskedNumberType());
		NmxNumber askedNumber = getAskedNumber(bandId);
		// The asked number is attached as the node's RDF value; if the subclass returns null, that
		// null goes into the triple.
		Triple aTriple = new Triple(askedInfoMultiField, PredefinedTokens.RDF_VALUE , askedNumber, false);
		bundle.addTriple(aTriple);
	}
	
	protected NmxNumber getAskedNumber(BandId bandId){
		return null;
	}
	
	protected NmxField getAskedNumberResource(){
		return null;
	}
	
	protected NmxField getAskedNumberType(){
		return null;
	}
	
	protected NmxField addBandTriples(NmxField rootMultiField, BandId bandId){
		MetaBundle bundle = getBundle();
		NmxField bandField = bandId.toField();
		bundle.addPart(rootMultiField, bandField);
		bundle.setType(bandField, PredefinedTokens.NMX_TYPE_BAND);
		// The band field is both the subject and the object of its band-id triple.
		Triple aTriple = new Triple(bandField, PredefinedTokens.NMX_TERMS_BANDID , bandField, true);
		bundle.addTriple(aTriple);
		return bandField;
	}
	
	protected NmxField addRootTriple(NmxField root, NmxField type){
		MetaBundle bundle = getBundle();
		InstrumentId instrumentId = MyInstrumentId.get();
		// Combines the instrument id with the given root resource into one multi-field that every
		// later triple hangs from.
		NmxField rootMultiField = MultiField.get(NmxFieldFactory.load(instrumentId.toString()), root);
		bundle.setType(rootMultiField, type);
		return rootMultiField;
	}

	public abstract NmxField getRootType();
	
	public abstract NmxField getRootResource();	
	
	public MetaBundle getBundle() {
		return m_bundle;
	}

	public void setBundle(MetaBundle bundle) {
		m_bundle = bundle;
	}
	
}
