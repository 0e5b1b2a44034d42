/*
 * Answers a data-availability request by collecting, for each requested band, the packet ranges
 * the store holds and turning them into an RDF bundle. getStoreInfo fills an insertion-ordered map
 * from band name to its range list. createTriples then walks that map and emits a band node with
 * numbered packet-range children. Each child carries a contiguous or separate type, a time range
 * and a sequence range. The map is the only state the two phases share, so createTriples sees only
 * what getStoreInfo stored.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.range.PacketRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.store.RetrievalStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataAvailabilityForBandsRequestHandler extends AbstractRequestHandlerTriples
{
	/**
	 * Band name to a list of PacketRange; the LinkedHashMap set in the constructor keeps bands in
	 * request order in the output.
	 */
	private Map m_bandWithPacketRanges = null;

	public DataAvailabilityForBandsRequestHandler(HttpServletRequest request, HttpServletResponse response)
	{
		super(request, response);
		setBandWithPacketRanges(new LinkedHashMap());
	}

	protected boolean areSpecificParamsValid() throws Exception
	{
		return super.areSpecificParamsValid() && areBandsValid(true);
	}

	protected boolean getStoreInfo(RetrievalStore store) throws Exception
	{
		BandId band = null;
		List list = null;
		String[] bands = getBands();
		boolean dataWasFound = false;
		
		// With no bands there is nothing to look up, and false reports that no data was found.
		if(bands == null || bands.length == 0)
		{
			return false;
		}
		
		for(int i = 0; i < bands.length; i++)
		{
			band = new BandId(bands[i]);
			// get packet ranges, which the store contains, for each band id.
			list = store.getAvailableRangesClone(band);
			
			// A band counts as having data only when its list is non-null and non-empty.
			if(list != null && !list.isEmpty())
			{
				dataWasFound = true;
			}
			
			// Every band is stored even when its list is null or empty, so it still gets a band
			// node in the output.
			getBandWithPacketRanges().put(bands[i], list);
		}
		
		// True if at least one band had a range: bands A with two ranges and B with none give
		// true.
		if(dataWasFound)
			return true;
		
		return false;
	}

	protected void createTriples(HttpServletRequest request, NmxField rootType, NmxField rootResource) throws Exception
	{
		// The map is empty here when getStoreInfo stored no band, for example because no bands
		// were given; in that case a 500 error is sent instead of triples.
		if(getBandWithPacketRanges() != null && getBandWithPacketRanges().size() > 0)
		{
			MetaBundle bundle = getBundle();
			Set bandSet = getBandWithPacketRanges().keySet();

			NmxField availableDataMultiField = addRootTriple(rootResource, rootType);

			Iterator iterator = bandSet.iterator();

			while(iterator.hasNext())
			{
				String band = (String)iterator.next();
				addPacketRangesForEachBand(bundle, availableDataMultiField, band);
			}
		}
		else
		{
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No packetRanges found!");
		}
	}

	private void addPacketRangesForEachBand(MetaBundle bundle, NmxField availableDataMultiField, String band)
	{
		BandId bandId = new BandId(band);
		NmxField bandMultiField = addBandTriples(availableDataMultiField, bandId);
		List packetRangeList = (List) getBandWithPacketRanges().get(band);

		// A null list from the store leaves the band node with no packet-range children.
		if(packetRangeList != null)
		{
			// Packet ranges are numbered from 1 in list order, and that number indexes the
			// packet-range, time-range and sequence-range nodes; two ranges give indices 1 and 2.
			int i = 1;
			Iterator it = packetRangeList.iterator();

			while(it.hasNext())
			{
				addTimeAndSequenceTriples(bundle, bandMultiField, i, (PacketRange) it.next());
				i++;
			}
		}
	}

	private void addTimeAndSequenceTriples(MetaBundle bundle, NmxField bandResource, int i, PacketRange nextPacketRange)
	{
		boolean isContiguousRange = checkIfPacketRangeContiguous(nextPacketRange);

		long startNanos = nextPacketRange.getStartTime();
		long endNanos = nextPacketRange.getEndTime();

		int startSeqNum = nextPacketRange.getFirstSeqNo();
		int endSeqNum = nextPacketRange.getLastSeqNo();

		NmxField packetRangeResource = addPacketRangeTriple(bundle, bandResource, i);
		addPacketRangeTypeTriple(bundle, isContiguousRange, packetRangeResource);

		addStartAndEndTimes(bundle, startNanos, endNanos, bandResource, i, packetRangeResource);
		addStartAndEndSeqNums(bundle, startSeqNum, endSeqNum, bandResource, i, packetRangeResource);
	}

	private void addStartAndEndSeqNums(MetaBundle bundle, int startSeqNum, int endSeqNum, NmxField bandResource, int i, NmxField packetRangeRangeResource)
	{
		NmxField multiFieldSequenceRange = addSequenceRangeTriples(bundle, bandResource, i, packetRangeRangeResource);
		addStartAndEndSequenceNumsTriples(bundle, multiFieldSequenceRange, startSeqNum, endSeqNum);
	}

	private void addStartAndEndTimes(MetaBundle bundle, long startNanos, long endNanos, NmxField bandResource, int i, NmxField packetRangeResource)
	{
		NmxField multiFieldTimeRange = addTimeRangeTriples(bundle, bandResource, i, packetRangeResource);
		addStartAndEndTimeTriples(bundle, multiFieldTimeRange, startNanos, endNanos);
	}

	/**
	 * Instantaneous ranges are typed as separate packet ranges, all others as contiguous.
	 */
	private boolean checkIfPacketRangeContiguous(PacketRange packetRange)
	{
		boolean isContiguousRange;

		if(packetRange.isInstantaneous())
		{
			isContiguousRange = false;
		}
		else
		{
			isContiguousRange = true;
		}

		return isContiguousRange;
	}

	private NmxField addPacketRangeTriple(MetaBundle bundle, NmxField bandResource, int i)
	{
		NmxField packetRangeResource = new MultiField(bandResource, new IndexedToken(PredefinedTokens.RESOURCE_PACKET_RANGE, i));
		bundle.addPart(bandResource, packetRangeResource);
		return packetRangeResource;
	}

	private NmxField addTimeRangeTriples(MetaBundle bundle, NmxField bandResource, int i, NmxField packetRangeResource)
	{
		// The time-range and sequence-range nodes are named from the band, the packet-range token
		// and an indexed token, then attached as parts of the packet-range node.
		NmxField timeRangeResource = new MultiField(new NmxField[] { bandResource, PredefinedTokens.RESOURCE_PACKET_RANGE, new IndexedToken(PredefinedTokens.RESOURCE_TIME_RANGE, i) });
		bundle.addPart(packetRangeResource, timeRangeResource);
		bundle.setType(timeRangeResource, PredefinedTokens.NMX_TYPE_TIME);
		return timeRangeResource;
	}

	private NmxField addSequenceRangeTriples(MetaBundle bundle, NmxField bandResource, int i, NmxField packetRangeResource)
	{
		NmxField seqRangeResource = new MultiField(new NmxField[] { bandResource, PredefinedTokens.RESOURCE_PACKET_RANGE, new IndexedToken(PredefinedTokens.RESOURCE_SEQUENCE_RANGE, i) });
		bundle.addPart(packetRangeResource, seqRangeResource);
		bundle.setType(seqRangeResource, PredefinedTokens.NMX_TYPE_SEQNUM);
		return seqRangeResource;
	}

	private void addStartAndEndSequenceNumsTriples(MetaBundle bundle, NmxField multiFieldSequenceRange, int startSeqNum, int endSeqNum)
	{
		// Sequence numbers use an inclusive end, unlike the time range, whose end is exclusive:
		// sequence 5 to 9 covers five packets.
		bundle.addTriple(new Triple(multiFieldSequenceRange, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, new NmxNumber(startSeqNum), true));
		bundle.addTriple(new Triple(multiFieldSequenceRange, PredefinedTokens.NMX_TERMS_END_INCLUSIVE, new NmxNumber(endSeqNum), true));
	}

	private void addStartAndEndTimeTriples(MetaBundle bundle, NmxField multiFieldTimeRange, long startNanos, long endNanos)
	{
		bundle.addTriple(new Triple(multiFieldTimeRange, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, new NmxTime(startNanos), true));
		bundle.addTriple(new Triple(multiFieldTimeRange, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, new NmxTime(endNanos), true));
	}

	private void addPacketRangeTypeTriple(MetaBundle bundle, boolean contiguousRange, NmxField packetRangeResource)
	{
		if(contiguousRange)
		{
			bundle.addTriple(new Triple(packetRangeResource, RdfSchema.RDF_TYPE, PredefinedTokens.NMX_TYPE_CONTIGUOUS_PACKET_RANGE, false));
		}
		else
		{
			bundle.addTriple(new Triple(packetRangeResource, RdfSchema.RDF_TYPE, PredefinedTokens.NMX_TYPE_SEPARATE_PACKET_RANGE, false));
		}
	}

	protected boolean isStoreInfoFound()
	{
		// True whenever any band was stored, even if every stored list was empty or null.
		return getBandWithPacketRanges()!= null && !getBandWithPacketRanges().isEmpty();
	}

	public Map getBandWithPacketRanges()
	{
		return m_bandWithPacketRanges;
	}

	public void setBandWithPacketRanges(Map packetRanges)
	{
		m_bandWithPacketRanges = packetRanges;
	}

	public NmxField getRootType()
	{
		return PredefinedTokens.NMX_TYPE_DATA_AVAILABILITY;
	}

	public NmxField getRootResource()
	{
		return PredefinedTokens.RESOURCE_DATA_AVAILABILITY;
	}
}
