/*
 * Channel group of exactly one channel tied to one band: the channel list is just the group name,
 * and both band sets are that band alone. Each constructor derives what is missing, either the
 * time-series band from the name or the time-series channel and instrument from the band.
 */
package ca.syberia.apollo.workstation.binder.channelindex.group;

import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SingleChannelGroup extends ChannelGroup {
	
	private final BandId m_bandId;
	
	public SingleChannelGroup(NmxField name, InstrumentId instrumentId) {
		this(name, instrumentId, BandId.getTimeSeriesBandId(name));
	}
	public SingleChannelGroup(NmxField name, InstrumentId instrumentId, BandId bandId) {
		super(name, instrumentId);
		m_bandId = bandId;
	}
	public SingleChannelGroup(BandId bandId) {
		// The instrument is taken from the band's data source, so name, band and instrument stay
		// consistent.
		this(BandId.getTimeSeriesChannel(bandId), bandId.getDataSource(), bandId);
	}

	@Override
	public List<NmxField> getChannels() {
		return Collections.singletonList(getName());
	}
	
	@Override
	public int getChannelIndex() {
		// The index is derived from the band's time-series channel index.
		return BandId.getTimeSeriesChannelIndex(getBandId());
	}
	
	@Override
	public Set<BandId> getBandIdsToDeterminePositions(Collection<StoreSpecification> specifications) {
		return Collections.singleton(m_bandId);
	}
	
	@Override
	public Set<BandId> getBandIdsForData() {
		return Collections.singleton(m_bandId);
	}
	
	public BandId getBandId() {
		return m_bandId;
	}

}
