/*
 * Serves data-availability queries for a set of bands and returns the answer as RDF triples. The
 * per-request handler checks the bands, reads the time range from the request, and asks the
 * retrieval store for each band's available packet ranges. It records the results in a map that
 * createTriples later walks. For each band, createTriples builds a node with numbered packet-range
 * children, and each child gets a contiguous or separate type, a time range and a sequence range.
 * The map is the only state the two phases share, so getStoreInfo must run before createTriples or
 * only the error response is produced.
 */
package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRetrievalServlet;
import ca.syberia.field.BandId;
import ca.syberia.field.IntegerField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.range.PacketRange;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.RetrievalStore;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class to handle requests for data availability by bands.
 */
public class DataAvailabilityForBandsServlet extends AbstractTriplesRetrievalServlet
{
    public static final String BASE_URI = "/retrieval/availability/bands";

    /**
     * Builds a new handler on each call, so the band map inside it belongs to a single request; a
     * ParseException from the request's time parameters propagates to the caller.
     */
    protected AbstractTriplesRequestHandler createRequestHandler(HttpServletRequest req, HttpServletResponse resp)
        throws ParseException
    {
        return new DataAvailabilityForBandsRequestHandler(req, resp);
    }

    static class DataAvailabilityForBandsRequestHandler extends AbstractTriplesRequestHandler
    {
        /**
         * A LinkedHashMap, so bands are emitted in the order getBandIds yielded them; a value may
         * be null or empty when the store had nothing for that band.
         */
        private Map<BandId, List<PacketRange>> m_bandWithPacketRanges = null;

        public DataAvailabilityForBandsRequestHandler(HttpServletRequest request, HttpServletResponse response)
            throws ParseException
        {
            super(request, response);
            // Time bounds are parsed here, before getStoreInfo passes getTimeRange to the store.
            setStartAndEndTimes(request);
            m_bandWithPacketRanges = new LinkedHashMap<BandId, List<PacketRange>>();
        }

        @Override
        public boolean areParametersValid()
        {
            // Short-circuits, so band validation runs only after the base parameters pass.
            return super.areParametersValid() && areBandsValid(true);
        }

        protected boolean getStoreInfo(RetrievalStore store, HttpServletRequest request) throws Exception
        {
            Set<BandId> bands = getBandIds();
            boolean dataWasFound = false;
            // A null or empty band set returns false without querying the store and leaves the map
            // empty.
            if (bands != null && !bands.isEmpty())
            {
                for (BandId band : bands)
                {
                    List<PacketRange> list = store.getAvailableRanges(band, getTimeRange());
                    if (list != null && !list.isEmpty())
                    {
                        dataWasFound = true;
                    }
                    // Every queried band is stored, even with a null or empty list. For example,
                    // with bands A and B, where A has two ranges and B none, the result is true
                    // and the map is {A: [r1, r2], B: []}, so B still gets a band node with no
                    // range children.
                    getBandWithPacketRanges().put(band, list);
                }

                // True only when at least one band returned a non-empty list.
                if (dataWasFound)
                    return true;
                else
                    return false;

            }

            return false;
        }

        protected void createTriples(HttpServletRequest request, NmxField rootType, NmxField rootResource)
        {
            // The map is created in the constructor, so it is empty here when getStoreInfo found
            // no bands or was not called; in that case a 500 error is sent and no triples are
            // built.
            if (getBandWithPacketRanges() != null && getBandWithPacketRanges().size() > 0)
            {
                NmxRdfModel bundle = getModel();

                Set<BandId> bandSet = getBandWithPacketRanges().keySet();

                NmxField availableDataMultiField = addRootTriple(rootResource, rootType);

                for (BandId band : bandSet)
                {
                    addPacketRangesForEachBand(bundle, availableDataMultiField, band);
                }

            }
            else
            {
                ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                               "No packet ranges found");
            }
        }

        /**
         * Adds the band node under the root node, then one numbered packet-range subtree for each
         * stored range; a null list leaves the band node with no children.
         */
        private void addPacketRangesForEachBand(NmxRdfModel bundle, NmxField availableDataMultiField, BandId bandId)
        {
            NmxField bandMultiField = addBandTriples(availableDataMultiField, bandId);
            List<PacketRange> packetRangeList = getBandWithPacketRanges().get(bandId);
            if (packetRangeList != null)
            {
                // Numbering starts at 1 and becomes part of each range's resource key, so a band's
                // ranges get distinct resources; the third range of a band uses index 3.
                int i = 1;
                for (PacketRange packetRange : packetRangeList)
                {
                    addTimeAndSequenceTriples(bundle, bandMultiField, i, packetRange);
                    i++;
                }
            }
        }

        /**
         * Order matters: the packet-range resource is created first because its type, time range
         * and sequence range are all attached to it.
         */
        private void addTimeAndSequenceTriples(NmxRdfModel bundle, NmxField bandResource, int i, PacketRange next)
        {
            boolean isContiguousRange = checkIfPacketRangeContiguous(next);
            long startNanos = next.getStartTime();
            long endNanos = next.getEndTime();
            int startSeqNum = next.getFirstSeqNo();
            int endSeqNum = next.getLastSeqNo();

            NmxField packetRangeRangeResource = addPacketRangeTriple(bundle, bandResource, i);

            addPacketRangeTypeTriple(bundle, isContiguousRange, packetRangeRangeResource);

            addStartAndEndTimes(bundle, startNanos, endNanos, bandResource, i, packetRangeRangeResource);

            addStartAndEndSeqNums(bundle, startSeqNum, endSeqNum, bandResource, i, packetRangeRangeResource);
        }

        private void addStartAndEndSeqNums(NmxRdfModel bundle, int startSeqNum, int endSeqNum,
                                           NmxField bandResource, int i, NmxField packetRangeRangeResource)
        {
            NmxField multiFieldSequenceRange = addSequenceRangeTriples(bundle, bandResource, i,
                                                                       packetRangeRangeResource);

            addStartAndEndSequenceNumsTriples(bundle, multiFieldSequenceRange, startSeqNum, endSeqNum);
        }

        private void addStartAndEndTimes(NmxRdfModel bundle, long startNanos, long endNanos, NmxField bandResource,
                                         int i, NmxField packetRangeRangeResource)
        {
            NmxField multiFieldTimeRange = addTimeRangeTriples(bundle, bandResource, i,
                                                               packetRangeRangeResource);

            addStartAndEndTimeTriples(bundle, multiFieldTimeRange, startNanos, endNanos);

        }

        /**
         * A range counts as contiguous exactly when it is not instantaneous.
         */
        private boolean checkIfPacketRangeContiguous(PacketRange next)
        {
            boolean isContiguousRange;
            if (next.isInstantaneous())
                isContiguousRange = false;
            else
                isContiguousRange = true;
            return isContiguousRange;
        }

        private NmxField addPacketRangeTriple(NmxRdfModel bundle, NmxField bandResource, int i)
        {
            // The key combines the band resource, the packet-range token and the index, so the
            // same index under different bands gives different keys.
            NmxField packetRangeRangeResource = NmxFieldFactory.loadResource(new NmxField[] {
                bandResource, PredefinedTokens.RESOURCE_PACKET_RANGE, IntegerField.get(i)});

            bundle.addPart(bandResource, packetRangeRangeResource);
            return packetRangeRangeResource;
        }

        private NmxField addTimeRangeTriples(NmxRdfModel bundle, NmxField bandResource, int i, NmxField packetRangeRangeResource)
        {
            // The time-range token in the key keeps this resource apart from the sequence-range
            // resource built for the same band and index.
            NmxField multiFieldTimeRange = NmxFieldFactory.loadResource(new NmxField[] {
                bandResource, PredefinedTokens.RESOURCE_PACKET_RANGE,
                PredefinedTokens.RESOURCE_TIME_RANGE, IntegerField.get(i)});

            // The time range is linked as a part of the packet-range node, not of the band node,
            // even though the band resource appears in its key.
            bundle.addPart(packetRangeRangeResource, multiFieldTimeRange);
            bundle.setType(multiFieldTimeRange, PredefinedTokens.NMX_TYPE_TIME);

            return multiFieldTimeRange;
        }


        /**
         * Mirrors addTimeRangeTriples, but with the sequence-range token and the seqnum type.
         */
        private NmxField addSequenceRangeTriples(NmxRdfModel bundle, NmxField bandResource, int i, NmxField packetRangeRangeResource)
        {
            NmxField multiFieldSequenceRange = NmxFieldFactory.loadResource(new NmxField[] {
                bandResource, PredefinedTokens.RESOURCE_PACKET_RANGE,
                PredefinedTokens.RESOURCE_SEQUENCE_RANGE, IntegerField.get(i)});

            bundle.addPart(packetRangeRangeResource, multiFieldSequenceRange);
            bundle.setType(multiFieldSequenceRange, PredefinedTokens.NMX_TYPE_SEQNUM);

            return multiFieldSequenceRange;
        }

        /**
         * Both sequence bounds are inclusive, so a range from 5 to 9 covers five packets.
         */
        private void addStartAndEndSequenceNumsTriples(NmxRdfModel bundle, NmxField multiFieldSequenceRange, int startSeqNum, int endSeqNum)
        {
            bundle.addTriple(TripleFactory.triple(multiFieldSequenceRange, PredefinedTokens.NMX_TERMS_START_INCLUSIVE,
                                                  NmxNumber.get(startSeqNum), true));
            bundle.addTriple(TripleFactory.triple(multiFieldSequenceRange, PredefinedTokens.NMX_TERMS_END_INCLUSIVE,
                                                  NmxNumber.get(endSeqNum), true));
        }

        /**
         * The time start is inclusive but the end is exclusive, unlike the sequence bounds. For a
         * range from 1000 to 2000 ns, the instant 2000 falls outside it.
         */
        private void addStartAndEndTimeTriples(NmxRdfModel bundle, NmxField multiFieldTimeRange, long startNanos, long endNanos)
        {
            bundle.addTriple(TripleFactory.triple(multiFieldTimeRange, PredefinedTokens.NMX_TERMS_START_INCLUSIVE,
                                                  NmxTime.get(startNanos), true));

            bundle.addTriple(TripleFactory.triple(multiFieldTimeRange, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE,
                                                  NmxTime.get(endNanos), true));
        }

        /**
         * Sets the rdf:type of the range node to one of two types, chosen from the flag computed
         * in checkIfPacketRangeContiguous.
         */
        private void addPacketRangeTypeTriple(NmxRdfModel bundle, boolean isContiguousRange, NmxField packetRangeRangeResource)
        {
            if (isContiguousRange)
            {
                bundle.addTriple(TripleFactory.triple(packetRangeRangeResource, RdfSchema.RDF_TYPE,
                                                      PredefinedTokens.NMX_TYPE_CONTIGUOUS_PACKET_RANGE, false));
            }
            else
            {
                bundle.addTriple(TripleFactory.triple(packetRangeRangeResource, RdfSchema.RDF_TYPE,
                                                      PredefinedTokens.NMX_TYPE_SEPARATE_PACKET_RANGE, false));
            }
        }

        /**
         * True as soon as any band has an entry, even if every list is empty, whereas getStoreInfo
         * returns true only when at least one list is non-empty.
         */
        protected boolean isStoreInfoFound()
        {
            return getBandWithPacketRanges() != null && !getBandWithPacketRanges().isEmpty();
        }

        /**
         * Returns the live map rather than a copy, so callers that modify it change what
         * createTriples emits.
         */
        public Map<BandId, List<PacketRange>> getBandWithPacketRanges()
        {
            return m_bandWithPacketRanges;
        }

        /**
         * The type used for the root node of the availability response.
         */
        @Override
        public NmxField getRootType()
        {
            return PredefinedTokens.NMX_TYPE_DATA_AVAILABILITY;
        }

        /**
         * The resource used as the root node; every band node hangs below it.
         */
        @Override
        public NmxField getRootResource()
        {
            return PredefinedTokens.RESOURCE_DATA_AVAILABILITY;
        }
    }
}
