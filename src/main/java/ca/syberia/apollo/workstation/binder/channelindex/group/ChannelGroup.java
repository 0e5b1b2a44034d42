/*
 * Abstract named group of channels from one instrument, the unit for which available positions are
 * looked up. equals and hashCode use both name and instrument, while compareTo and toString use
 * only the name. Subclasses supply the channels and the band sets. Static helpers resolve each
 * channel's band from instrument metadata, falling back to a legacy layout in which the band sits
 * on the channel's grandparent group.
 */
package ca.syberia.apollo.workstation.binder.channelindex.group;

import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.MetadataCache;
import ca.syberia.rdf.Metadata;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.util.CompareHelper;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ChannelGroup implements Comparable<ChannelGroup> {
	private static final String CLASS_NAME = ChannelGroup.class.getSimpleName();
	
	private final NmxField m_name;
	private final InstrumentId m_instrumentId;

	public ChannelGroup(NmxField name, InstrumentId instrumentId) {
		super();
		// The name is required because equals, hashCode and toString dereference it; the
		// instrument id may be null.
		if (name == null) {
			throw new IllegalArgumentException("ChannelGroup 'name' cannot be null.");
		}
		this.m_name = name;
		this.m_instrumentId = instrumentId;
	}

	public abstract Set<BandId> getBandIdsToDeterminePositions(Collection<StoreSpecification> specifications) throws BinderChannelIndexUpdaterException;
	
	public abstract Set<BandId> getBandIdsForData();
	
	/**
	 * Gets the instrument associated to this channel group
	 *
	 * @return an instance of {@link InstrumentId}
	 */
	public InstrumentId getDataSource() {
		return m_instrumentId;
	}
	
	public abstract int getChannelIndex();
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ChannelGroup) {
			ChannelGroup that = (ChannelGroup)obj;
			// Two groups with null instrument ids count as equal when their names match.
			return m_name.equals(that.m_name) && EqualsHelper.equalsCheckingNull(m_instrumentId, that.m_instrumentId);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, with a null instrument contributing 0, so equal
		// groups hash alike.
		int result = 17;
		result = 31 * result + m_name.hashCode();
		result = 31 * result + (m_instrumentId == null ? 0 : m_instrumentId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return m_name.toString();
	}

	/**
	 * Allow sorting based on alphabetic name.
	 */
	@Override
	public int compareTo(ChannelGroup that) {
		return CompareHelper.compareCheckingNull(this.getName(), that.getName());
	}

	public abstract List<NmxField> getChannels();
	
	public final NmxField getName() {
		return m_name;
	}
	
	public final InstrumentId getInstrumentId() {
		return m_instrumentId;
	}
	
	public boolean isSoh() {
		return false;
	}
	
	public int getIndex(MetadataCache metadata) {
		NmxRdfModelReadOnly model = metadata.getRdfModel();
		// The index is looked up by the group's name in the metadata's RDF model.
		return model.getIndex(m_name);
	}
	
	public static Set<BandId> getBandIds(Metadata instrumentMetadata, List<NmxField> channelList) {
		// A set collapses channels that share a band; channels whose band cannot be found are
		// skipped rather than failing.
		Set<BandId> uniqueBands = new HashSet<BandId>();
		
		for (NmxField channel: channelList) {
			BandId bandId = getBandId(instrumentMetadata, channel);
			
			if ((bandId == null) || uniqueBands.contains(bandId)) continue;
			
			uniqueBands.add(bandId);
		}
		
		return uniqueBands;
	}

	public static BandId getBandId(Metadata instrumentMetadata, NmxField channel) {
		// Precondition: the channel must be a subject in the instrument metadata, otherwise
		// IllegalArgumentException.
		if (!instrumentMetadata.getSubjects().contains(channel)) {
			throw new IllegalArgumentException("Channel " + channel + " must be a resource!");
		}
		
		NmxField bandField = instrumentMetadata.getBandIdForChannel(channel);
		if (bandField == null) {
			// support old-style metadata, where the band should be under HAS_PART -> HAS_GROUP -> HAS_BAND
			bandField = determineBandForLegacyMetadataChannel(instrumentMetadata, channel);
		}

		BandId bandId;
		// When neither the direct nor the legacy lookup finds a band, this logs a warning and
		// returns null instead of throwing.
		if (bandField == null) {
			Log.warning(CLASS_NAME, 2, "Unable to determine the band for channel "+channel.toString());
			bandId = null;
		} else{
			bandId = BandId.get(bandField);
		}
		
		return bandId;
	}
	
	/**
	 * make some assumptions about the "normal" old-style band zero meta data
	 * 
	 * @param channel
	 * @return the band of the channel's grandparent group, or null if not found
	 */
	public static NmxField determineBandForLegacyMetadataChannel(Metadata instrumentMetadata, NmxField channel){
		NmxField result = null;
		
		// The walk is channel, then the subject that HAS_PART the channel, then the subject that
		// HASGROUP that parent; the band is read from the last, and a failed step yields null.
		NmxField parent = getParent(instrumentMetadata, PredefinedTokens.DC_HAS_PART, channel);
		if (parent != null) {
			NmxField grandParent = getParent(instrumentMetadata, PredefinedTokens.NMX_TERMS_HASGROUP, parent);
			if (grandParent != null) {
				result = instrumentMetadata.getBandIdForChannel(grandParent);
			}
		}
		
		return result;
	}

	public static NmxField getParent(Metadata metadata, NmxField parentType, NmxField startingPoint) {
		NmxField result = null;
		Collection<Triple> triples = metadata.getCollectionWithPredicateObject(parentType, startingPoint);
		// Zero or several matching triples both count as no parent, so ambiguous metadata yields
		// null.
		if ((triples != null) && (triples.size() == 1)) {
			Triple triple = triples.iterator().next();
			result = triple.getSubjectField();
		}
		return result;
	}
	
}
