/*
 * Watches state-of-health packet-stream packets, keeps the latest one per instrument, and later
 * compares the most-recent-packet times they report against the local store to queue gaps.
 * processPacket fills a shared map under its lock, and processQueue drains it through
 * getAndClearPackets. For each drained packet, processQueue looks up resource descriptions through
 * a per-instrument metadata cache and hands every band whose remote time is ahead of the store's
 * to the GapProcessor. Packets are observed only after initAfterSystemStartupComplete registers
 * this object with the data monitor, which relies on create having registered it for init.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.AddressablePacketObserver;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.filter.AddressableNpPacketFilter;
import ca.syberia.apollo.core.acq.packetstreams.SohPacketStreamsPacketSource;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GenericMetadataQuery;
import ca.syberia.meta.GenericMetadataResultCache;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataCache;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModel;
import ca.syberia.store.Store;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks at the MostRecentPacketTime resource in PacketStreams.
 * Looks in the local store to see whether data is available for 
 * the remote MostRecentPacketTime. Adds to a GapProcessor if it is not. 
 *
 */
public class MissingInPacketStreamsFinder implements AddressablePacketObserver, Service
{
	
	//instrument to last packet from that instrument
	private final Map<InstrumentId, NPPacket> m_packets = new HashMap<InstrumentId, NPPacket>();
	/**
	 * One result cache per instrument, built on the first lookup and reused by later calls to
	 * getMostRecentPacketTimeResources.
	 */
	private final Map<InstrumentId, GenericMetadataResultCache<MostRecentPacketResourceQuery, InstrumentId, MostRecentPacketDescription[]>> m_cache =
		new HashMap<InstrumentId, GenericMetadataResultCache<MostRecentPacketResourceQuery, InstrumentId, MostRecentPacketDescription[]>>();
	
	private final AddressableNpPacketFilter m_packetFilter;
	
	static MissingInPacketStreamsFinder create(AddressableNpPacketFilter packetFilter)
	{
		MissingInPacketStreamsFinder finder = new MissingInPacketStreamsFinder(packetFilter);
		// Registering for init is what later triggers initAfterSystemStartupComplete, the point
		// where packet observation begins.
		GlobalServiceLocator.registerServiceForInit(finder);
		
		return finder;
	}

	private MissingInPacketStreamsFinder(AddressableNpPacketFilter packetFilter)
	{
		m_packetFilter = packetFilter;
	}
	
	public String getServiceName() {
		return Log.getSimpleName(MissingInPacketStreamsFinder.class);
	}
	
	public void init() {}
	
	public void initAfterSystemStartupComplete()
	{
		DataAcquisitionFinder.getDataMonitor().registerAllDataObserver(this);
	}

	public void processPacket(AddressableNPPacket unfilteredAddressablePacket)
	{
		// Only packets on the packet-streams band carry the most-recent-time triples this class
		// reads; every other band is ignored before filtering.
		if(unfilteredAddressablePacket.getPacket().getBandId().getBandName().equals(SohPacketStreamsPacketSource.BAND_NAME)) {
			AddressableNPPacket addressablePacket = m_packetFilter.filter(unfilteredAddressablePacket);
			// The filter may return null, and then the packet is dropped.
			if(addressablePacket != null) {
				NPPacket npPacket = addressablePacket.getPacket();
				synchronized(m_packets) {
					// Keyed by data source, so a newer packet from the same instrument replaces
					// the older one until the next drain.
					m_packets.put(npPacket.getBandId().getDataSource(), npPacket);	
				}
			}
		}
	}
	
	/**
	 * Copies and clears under the same lock processPacket uses, so a packet arriving while
	 * processQueue runs goes to the next pass instead of being lost.
	 */
	private NPPacket[] getAndClearPackets()
	{
		NPPacket[] packets;
		synchronized(m_packets) {
			Collection<NPPacket> values = m_packets.values();
			packets = values.toArray(new NPPacket[values.size()]);
			m_packets.clear();
		}
		return packets;
	}

	/**
	 * Returns the number of gaps added. With no store or a store that is not ready it returns zero
	 * before draining, so pending packets wait for a later call.
	 */
	int processQueue(GapProcessor gapProcessor)
	{
		int numGaps = 0;
		Store store = DefaultStoreFinder.get();
		if((store == null) || (!store.isReady())) {
			return 0;
		}
		for(NPPacket packet: getAndClearPackets()) {
			BandId sourceBand = packet.getBandId();
			MostRecentPacketDescription[] descriptions = getMostRecentPacketTimeResources(sourceBand);
			if((descriptions != null) && (descriptions.length > 0)) {
				RdfModel soh = packet.getTriples();
				for(MostRecentPacketDescription description : descriptions) {
					if(description == null) {
						continue;
					}
					// Metadata bands are skipped here, so no gap is queued for them.
					if(description.getBandId().isMeta()) {
						continue;
					}
					// The description's resource picks out which triple in this packet holds the
					// remote most-recent time, and that value is read as an NmxTime.
					NmxField value = soh.getValue(description.getResource());
					if(value != null) {
						long theirMostRecentPacketNanos = ((NmxTime)value).getNanoseconds();
						long myMostRecentPacketNanos = store.getMostRecentTime(description.getBandId());
						// A store time of zero counts as no local data, and no gap is raised.
						// Example: a local time of 1000 and a remote time of 1500 give a gap from
						// 1000 to 1500, with both sequence numbers set to -1.
						if(myMostRecentPacketNanos != 0) {
							if(theirMostRecentPacketNanos > myMostRecentPacketNanos) {
								GapRange gapRange = new GapRangeImpl(myMostRecentPacketNanos, theirMostRecentPacketNanos, -1, -1);
								gapProcessor.addGap(description.getBandId(), gapRange);
								numGaps++;
								if(Log.isDebug()) {
									Log.debug(this, 5, "Found gap "+gapRange);
								}
							}
						}
					}
				}
			}
		}
		return numGaps;
	}

	private MostRecentPacketDescription[] getMostRecentPacketTimeResources(BandId bandId)
	{
		InstrumentId key = bandId.getDataSource();
		GenericMetadataResultCache<MostRecentPacketResourceQuery, InstrumentId, MostRecentPacketDescription[]> cache = m_cache.get(key);
		if(cache == null) {
			InstrumentMetadata metadata = MetadataFinder.getGlobal().getInstrumentMetadata(key);
			// Returning null makes processQueue skip this packet, and since no cache is stored,
			// the metadata lookup is repeated on the next pass.
			if(metadata == null) {
				// the instrument has no metadata
				return null;
			}
			cache = new GenericMetadataResultCache<MostRecentPacketResourceQuery, InstrumentId, MostRecentPacketDescription[]>(metadata, new MostRecentPacketResourceQuery());
			m_cache.put(key, cache);
		}
		
		return cache.get(key);
	}

	private static class MostRecentPacketResourceQuery 
		implements GenericMetadataQuery<InstrumentId, MostRecentPacketDescription[]>
	{
		MostRecentPacketResourceQuery() {
		}
	
		/**
		 * Builds one description per most-recent-packet-time resource, taking the band from the
		 * name part of the resource's parent. A slot stays null when the parent is missing or the
		 * name lookup throws, so the array can end in nulls, which processQueue skips.
		 */
		public MostRecentPacketDescription[] get(MetadataCache meta, InstrumentId ignore)
		{
			Collection<NmxField> resources = meta.getResourcesOfType(PredefinedTokens.NMX_TYPE_PACKETSTREAM_MOSTRECENTPACKETTIME, -1);
			NmxRdfModelReadOnly model = meta.getRdfModel();
			if((resources != null) && (model != null)) {
				MostRecentPacketDescription[] result = new MostRecentPacketDescription[resources.size()];
				int i = 0;
				for(NmxField resource: resources) {
					NmxField parent = model.getParent(resource);
					if(parent == null) {
						continue;
					}
					try {
						NmxField part = model.getPartOfType(parent, PredefinedTokens.NMX_TYPE_NAME);
						NmxField packetStreamName = model.getValue(part);
						result[i] = new MostRecentPacketDescription(resource, BandId.get(packetStreamName));
						i++;
					} catch(MultipleValuesException e) {
						Log.warning(this, 1, "Could not determine bandId for "+resource);
					} catch(Exception e) {
						Log.error(this, 2, "Error while determining bandId for "+resource, e);
					}
				}
				
				return result;
			}
			
			// Empty rather than null when the metadata has no such resources or no RDF model.
			return new MostRecentPacketDescription[0];
		}
	}

	/**
	 * Pairs the triple resource that holds a remote time with the band that time describes.
	 */
	private static class MostRecentPacketDescription
	{
		private final NmxField m_resource;
		private final BandId m_bandId;
		
		MostRecentPacketDescription(NmxField resource, BandId bandId)
		{
			m_resource = resource;
			m_bandId = bandId;
		}

		public NmxField getResource()
		{
			return m_resource;
		}

		public BandId getBandId()
		{
			return m_bandId;
		}
	}
}
