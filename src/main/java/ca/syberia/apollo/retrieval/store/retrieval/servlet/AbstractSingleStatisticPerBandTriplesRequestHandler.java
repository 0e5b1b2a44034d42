/*
 * Builds the triple model for a handler that reports one number. It adds a root node typed by the
 * subclass. When a bandId parameter is sent, it adds one band node per requested band, each
 * holding the statistic; otherwise it puts the statistic directly under the root. Subclasses
 * supply the statistic's value, resource and type, and createTriples runs after the store info
 * step in handleRequest.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.field.BandId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.rdf.NmxRdfModel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Triples request handler that reports a single statistic, either per requested band or for the whole store.
 */
public abstract class AbstractSingleStatisticPerBandTriplesRequestHandler 
	extends
		AbstractTriplesRequestHandler
{

	/**
	 * Constructor
	 */
	public AbstractSingleStatisticPerBandTriplesRequestHandler(final HttpServletRequest request, final HttpServletResponse aResponse)
	{
		super(request, aResponse);
	} // AbstractSingleStatisticPerBandTriplesRequestHandler
	
	
	
	@Override
	protected void createTriples(final HttpServletRequest request, final NmxField rootType, final NmxField rootResource)
	{
		final NmxField rootMultiField = addRootTriple(rootResource, rootType);

		// Only the presence of a bandId parameter decides the shape; with none, the statistic
		// hangs straight off the root node.
		if (isBandGiven(request))
		{
			for (final String bandString : getBands())
			{
				final BandId band = BandId.get(bandString);
				final NmxField bandMultiField = addBandTriples(rootMultiField, band);
				addStoreDataTriples(bandMultiField, band);
			} // for
		}
		else
		{
			 // A null band is what getStatistic receives in the store-wide case, so
			 // implementations must accept null.
			 final	BandId band = null;
			 addStoreDataTriples(rootMultiField, band);
		} // if
	}
	
	
	
	
	
	protected void addStoreDataTriples(final NmxField aMultiField, final BandId bandId)
	{
		final NmxRdfModel bundle = getModel();

		// The statistic node is derived from its parent node, so each band gets its own statistic
		// node rather than sharing one.
		final NmxField askedInfoMultiField = MultiField.get(aMultiField, getStatisticResource());
	
		bundle.addPart(aMultiField, askedInfoMultiField);
		bundle.setType(askedInfoMultiField, getStatisticType());
		
		final NmxNumber askedNumber = getStatistic(bandId);
		bundle.setValue(askedInfoMultiField, askedNumber, true);
	} // addStoreDataTriples

	
	/**
	 * Subclasses must implement this.
	 *
	 * @param bandId
	 * @return
	 */
	protected abstract NmxNumber getStatistic(BandId bandId);



	/**
	 * Subclasses must implement this.
	 *
	 * @return
	 */
	protected abstract NmxField getStatisticResource();



	/**
	 * Subclasses must implement this
	 *
	 * @return
	 */
	protected abstract NmxField getStatisticType();
} // AbstractSingleStatisticPerBandTriplesRequestHandler
