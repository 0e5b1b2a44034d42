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

//Client-side example call to ApolloServletStoreInfo.
//http://192.168.1.104:2031/AvailableBandOrChannel?bandId=EHZ-ETH-.-BRU&returnFormat=terse.
//In case there are parameters, they can be appended to the line above.
//This request handler can return store info in any
//format (terse and pretty) supported by the MetaBundle class.
public abstract class AbstractRequestHandlerTriples extends AbstractRequestHandler
{
    /**
     * Request parameter naming the output format. When it is absent the value is null, and
     * validReturnFormat checks it during parameter validation.
     */
    public static final String   RETURN_FORMAT_PARAM = "returnFormat";

    // this is to be the center person in the triple bundle
    private MetaBundle           m_bundle;

    public AbstractRequestHandlerTriples (HttpServletRequest request,
                                          HttpServletResponse response)
    {
        super (request, response);
        // The bundle must exist before createTriples adds anything to it.
        setBundle (new MetaBundle ());
        setReturnFormat (request.getParameter (RETURN_FORMAT_PARAM));
    }// AbstractRequestHandlerTriples constructor

    // this gets called even when the actual message is not to be send.
    // the actual message is to be send only if isStoreInfoFound
    // returns true
    public void createAndSendStoreInfo (HttpServletRequest request)
            throws Exception
    {
        // The base handler always calls this, but nothing is written unless isStoreInfoFound
        // returns true. Any exception while building or writing becomes a 500 carrying the
        // exception message.
        try
        {
            if (isStoreInfoFound ())
            {
                createTriples (request, getRootType (), getRootResource ());
                writeResponseIntoFormatAndSend (getBundle (),
                                                getReturnFormat ());
            }
        }
        catch (Exception e)
        {
            ErrorResponse.sendErrorMessage (getResponse (),
                                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                            e.getMessage ());
        }
    }

    protected boolean isStoreInfoFound()
    {
        return true;
    }

    protected boolean areSpecificParamsValid() throws Exception
    {
       // This replaces the base check, so only the return format is validated here.
       return validReturnFormat ();
    }

    protected void createTriples (HttpServletRequest request,
                                  NmxField rootType,
                                  NmxField rootResource) throws Exception
    {
        NmxField rootMultiField = addRootTriple (rootResource, rootType);

        NmxField bandMultiField = null;

        // Band ids come from getBands, which were parsed in the base constructor, and each band
        // gets its own part with the asked-number triple beneath it. Without bandId parameters a
        // single data triple hangs off the root, and getAskedNumber receives a null band.
        if (isBandGiven (request))
        {
            for (int i = 0; i < getBands ().length; i++)
            {
                BandId bandId = new BandId (getBands ()[i]);
				bandMultiField = addBandTriples (rootMultiField, bandId);
                addStoreDataTriples (bandMultiField, bandId);
            }
        }
        else
        // no bands were specified
        // create non-band triples only one
        {
            addStoreDataTriples (rootMultiField, null);
        }
    }// createTriples

    /**
     * Checks if AvailableBandsRequest servlet has any bandId parameters.
     * By default, information about ALL bands currently available in
     * the server is returned.
     */
    public boolean isBandGiven (HttpServletRequest request)
    {
        String[] bandStrings = request.getParameterValues ("bandId");
        if (bandStrings == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }// isBandGiven

    /**
     * Adds a MultiField of the parent and the asked-number resource as a part, types it, and gives
     * it the asked number as its RDF value. bandId is null when no band was requested.
     */
    protected void addStoreDataTriples (NmxField aMultiField, BandId bandId)
    {
        // get the center-person
        MetaBundle bundle = getBundle ();

        // add the part
        NmxField askedInfoMultiField = new MultiField (aMultiField,
                                                       getAskedNumberResource ());
        bundle.addPart (aMultiField, askedInfoMultiField);

        // add the asked info type field
        bundle.setType (askedInfoMultiField, getAskedNumberType ());

        // add the asked info triple
        NmxNumber askedNumber = getAskedNumber (bandId);
        bundle.addTriple (new Triple (askedInfoMultiField,
                                      PredefinedTokens.RDF_VALUE,
                                      askedNumber,
                                      false));
    }// addStoreDataTriples

    /**
     * These defaults return null. Subclasses that rely on addStoreDataTriples supply the number,
     * its resource and its type.
     */
    protected NmxNumber getAskedNumber (BandId bandId)
    {
        return null;
    }

    protected NmxField getAskedNumberResource()
    {
        return null;
    }

    protected NmxField getAskedNumberType()
    {
        return null;
    }

    // do the triples for the band.
    // create a singleton field of the bandId. The field's type will
    // be band ; the value of the field will be the bandId field.
    protected NmxField addBandTriples (NmxField rootMultiField, BandId bandId)
    {

        // get the center-person
        MetaBundle bundle = getBundle ();

        // create a singleton field of the bandId.toField() and
        // add the field as a part
        NmxField bandField = bandId.toField ();
        // The band field is both subject and object of its bandId triple, so the band names itself
        // as its own id.
        bundle.addPart (rootMultiField, bandField);

        // set the type as band
        bundle.setType (bandField, PredefinedTokens.NMX_TYPE_BAND);

        // create a triple bandId has a (value or resource) bandId
        bundle.addTriple (new Triple (bandField,
                                      PredefinedTokens.NMX_TERMS_BANDID,
                                      bandField,
                                      true));

        return bandField;
    }// addBandTriples

    /**
     * Scopes the root resource under this instrument's id. Only the type is recorded here, and the
     * returned field is the parent for all later parts.
     */
    protected NmxField addRootTriple (NmxField root, NmxField type)
    {
        // get the center-person
        MetaBundle bundle = getBundle ();
        InstrumentId instrumentId = MyInstrumentId.get ();
        NmxField rootMultiField = new MultiField (NmxFieldFactory.load (instrumentId.toString ()),
                                                  root);
        bundle.setType (rootMultiField, type);

        return rootMultiField;
    }// addRootTriple

    public abstract NmxField getRootType();

    public abstract NmxField getRootResource();

    public MetaBundle getBundle()
    {
        return m_bundle;
    }

    public void setBundle (MetaBundle bundle)
    {
        this.m_bundle = bundle;
    }
}// AbstractRequestHandlerTriples
