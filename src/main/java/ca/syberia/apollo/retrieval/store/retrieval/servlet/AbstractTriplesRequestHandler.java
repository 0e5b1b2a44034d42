package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.RetrievalStore;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract superclass for RequestParser classes that collect results in an NmxRdfModel (little triple stores!) and
 * write the model out once filled.  Many of those used in retrieval servlets need similar functionality, which is provided
 * here as non-final default implementations - including creating and filling the main model, and sending responses.
 */
public abstract class AbstractTriplesRequestHandler
	extends
		BandAndTimeRequestHandler
{

	/**
	 * A single model object to use.  Guess a size that ought to be big enough for most requests.
	 */
	private final NmxRdfModel m_model = RdfModelFactory.loadNmxRdfModel(50);


	
	
	/**
	 * Constructor
	 */
	public AbstractTriplesRequestHandler(final HttpServletRequest request, final HttpServletResponse aResponse)
	{
		// This runs before any subclass constructor body, so bands are already parsed when
		// subclasses read their own parameters.
		super(request, aResponse);
		
		setBandsOrChannels(request);
	} // AbstractTriplesRequestHandler
	
	
	
	/**
	 * Root type of model to create.
	 * @return
	 */
	protected abstract NmxField getRootType();



	/**
	 * Root element to create.
	 * @return
	 */
	protected abstract NmxField getRootResource();



	/**
	 * Collect the store info, then build and send the model.
	 */
	protected final void handleRequest(final HttpServletRequest request)
		throws Exception
	{
		// Store info is gathered before any triples are built or sent.
		getStoreInfo(getStore(), request);
		
		createAndSendStoreInfo(request);
	} // handleRequest




	/**
	 * Default implementation collects nothing and reports results as found.
	 * @param request 
	 * @param store 
	 * @return whether any results were found
	 * @throws Exception if there is a problem
	 */
	protected boolean getStoreInfo(final RetrievalStore store, final HttpServletRequest request)
	throws Exception
	{
		// The default has nothing to collect, so it always reports data as found.
		return true;
	} // getStoreInfo



	/**
	 * Behave like normal iterator.
	 * @param isStoreDataFound 
	 * @return
	 */
	protected boolean stopStoreIteration(final boolean isStoreDataFound)
	{
		// The default never stops iteration early.
		return false;
	}
	
	/**
	 * Sanity check on results, create a full model and write it into the
	 * outputstream.
	 */
	public void createAndSendStoreInfo(final HttpServletRequest request)
	{
		try
		{
			// When this is false, nothing is written to the response from here.
			if (isStoreInfoFound())
			{
				final NmxField rootType = getRootType();
					
				final NmxField rootResource = getRootResource();
					
				createTriples(request, rootType, rootResource);
				// Triples accumulate in the single model owned by this handler. That model is then
				// written in the requested return format.
				writeResponseIntoFormatAndSend(getModel(), getReturnFormat());
			}
		} // try
		catch (final IOException e)
		{
			// An IO failure while building or writing becomes a 500.
			ErrorResponse.sendErrorMessage(this, getResponse(), 500, null, e);
		} // catch
	}// createAndSendStoreInfo
	
	
	/**
	 * Decide if results found.
	 * @return
	 */
	protected boolean isStoreInfoFound()
	{
		return true;
	}	
	

	
	protected abstract void createTriples(final HttpServletRequest request, NmxField rootType, NmxField rootResource);

	
	
	

	public boolean isBandGiven(final HttpServletRequest request)
	{
		// Under the servlet API, getParameterValues is null only when the parameter is absent, so
		// an empty "bandId=" still counts as given.
		return request.getParameterValues("bandId") != null;
	} // isBandGiven
	
	
	
	
	protected NmxField addBandTriples(final NmxField resource, final BandId aBand)
	{
		final NmxRdfModel bundle = getModel();
		
		// The band field serves as its own resource and is also the object of its own bandId
		// triple.
		final NmxField bandField = aBand.toField();
		
		bundle.addPart(resource, bandField);
		bundle.setType(bandField, PredefinedTokens.NMX_TYPE_BAND);
		bundle.addTriple(TripleFactory.triple(bandField, PredefinedTokens.NMX_TERMS_BANDID, bandField, true));
		
		return bandField;
	} // addBandTriples
	
	
	protected NmxField addRootTriple(final NmxField root, final NmxField type)
	{
		final NmxRdfModel bundle = getModel();
		
		// The root is keyed by this instrument's id. Only its type is set here, and callers attach
		// children to it with addPart.
		final InstrumentId instrumentId = MyInstrumentId.get();
		final NmxField rootMultiField = MultiField.get(instrumentId, root);
		bundle.setType(rootMultiField, type);
		return rootMultiField;
	} // addRootTriple
	
	
	
	

    /**
     * Returns the same instance for the whole life of the handler.
     */
    public final NmxRdfModel getModel()
    {
		return m_model;
	} // getModel
} // AbstractTriplesRequestHandler
