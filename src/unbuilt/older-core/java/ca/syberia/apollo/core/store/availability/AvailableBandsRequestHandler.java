/*
 * Answers the available-bands request. It first collects band IDs from stores into a set, then
 * writes one band entry per collected band under an all-bands root in the triple bundle.
 * getStoreInfo runs once per visited store during the store walk. createTriples runs afterwards,
 * from createAndSendStoreInfo. The shared set is the only state linking the two, and bands the set
 * treats as equal are listed once.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.RetrievalStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AvailableBandsRequestHandler extends AbstractRequestHandlerTriples
{

    // bands from all stores combined
    private Set m_bandsFromAllStores;

    public AvailableBandsRequestHandler (final HttpServletRequest request,
                                         final HttpServletResponse response)
    {
        super (request, response);
        // The set must exist before the first getStoreInfo call; each request starts empty.
        setBandsFromAllStores (new HashSet ());
    }

    /**
     * see AbstractRequestHandler.getStoreInfo
     */
    @SuppressWarnings({"unchecked"})
    protected boolean getStoreInfo (final RetrievalStore store)
    {
        // A store with no bands returns false. The inherited stopStoreIteration ignores that
        // result, so the walk continues to the next store.
        final List bands = store.getBandIds ();

        // if the obtainedStore does not have bands
        if (bands == null || bands.isEmpty ())
            return false;
        // the store may have bands
        for (final Object band1 : bands)
        {
            final BandId band = (BandId) band1;
            if (band != null)
                getBandsFromAllStores ().add (band);
        }
        // data from the store is added to the answer
        return true;
    }// getStoreInfo

    /**
     * This replaces the inherited layout. It ignores any bandId request parameters and adds no
     * value triples, so every collected band becomes a band part under the root.
     */
    protected void createTriples (final HttpServletRequest request,
                                  final NmxField rootType,
                                  final NmxField rootResource) throws Exception
    {
        final Set bandSet = getBandsFromAllStores ();
        // The outer container
        final NmxField allBandsMultiField = addRootTriple (rootResource, rootType);

        // now add the bands info
        for (Object aSet : bandSet)
        {
            BandId bandId = (BandId) aSet;
            // Bands with a null name are skipped, so they are counted in the set but never
            // reported.
            if (bandId != null && bandId.getBandName () != null)
                addBandTriples (allBandsMultiField, bandId);
        }
    }// createTriples

    protected boolean areSpecificParamsValid() throws Exception
    {
        // The parent's return-format check runs first and short-circuits areBandsValid(true).
        return super.areSpecificParamsValid() && areBandsValid(true);
    }

    public Set getBandsFromAllStores()
    {
        return m_bandsFromAllStores;
    }

    public void setBandsFromAllStores (final Set fromAllStores)
    {
        this.m_bandsFromAllStores = fromAllStores;
    }

    public NmxField getRootType()
    {
        return PredefinedTokens.NMX_TYPE_ALL_BANDS;
    }

    public NmxField getRootResource()
    {
        return PredefinedTokens.RESOURCE_ALL_BANDS;
    }
}// AvailableBandsRequestHandler
