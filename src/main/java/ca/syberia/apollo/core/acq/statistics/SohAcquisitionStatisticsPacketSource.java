/*
 * Publishes per-data-source acquisition statistics as zipped state-of-health packets in their own
 * band. The static factory builds the source and hands its one statistics collector to data
 * acquisition as the data-request observer and to the data monitor as the all-data observer. That
 * collector's totals and time-series statistics then back the channel servers built for each data
 * source. Each generation pass lazily registers the collector with the store, produces nothing
 * until the collector reports itself initialized, lets the superclass build the packet, and then
 * resets min/max latencies. A map from data source to its channel server list records which
 * sources are already known and is cleared per source on removal.
 */
package ca.syberia.apollo.core.acq.statistics;

import ca.syberia.apollo.core.acq.AbstractDataSourceBasedPacketSource;
import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesAcquisitionStatistics;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesBytesReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesDataBytesReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesDuplicateRetxPacketsReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesGapsChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesMaximumLatencyNonRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesMaximumLatencyRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesMinimumLatencyNonRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesMinimumLatencyRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesPacketsMissedChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesPacketsReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesRetxPacketsReRequestedChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesRetxPacketsReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesRetxPacketsRequestedChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesRetxRequestsChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesTimeMissedChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesTotalLatencyNonRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesTotalLatencyRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.timeseries.TotalSamplesReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.AcquisitionStatistics;
import ca.syberia.apollo.core.acq.statistics.total.BytesReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.DuplicateRetxPacketsReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.GapsChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.MaximumLatencyNonRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.MaximumLatencyRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.MinimumLatencyNonRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.MinimumLatencyRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.PacketsMissedChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.PacketsReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.RetxPacketsReRequestedChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.RetxPacketsReceivedChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.RetxPacketsRequestedChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.RetxRequestsChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.TimeMissedChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.TotalLatencyNonRetxChannelServer;
import ca.syberia.apollo.core.acq.statistics.total.TotalLatencyRetxChannelServer;
import ca.syberia.apollo.core.channeldata.MetadataFactory;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.store.Store;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates acquisition statistics packets
 */
public class SohAcquisitionStatisticsPacketSource extends AbstractDataSourceBasedPacketSource {
	/**
	 * Public band token; getBandName returns this same value.
	 */
	public final static Token BAND_NAME = PredefinedTokens.BAND_SOH_ACQUISITION;
	/**
	 * Built at field initialization, so it already exists when create() passes it to the
	 * acquisition and the monitor. Every statistics getter and every channel server built here
	 * reads from this one instance.
	 */
	private final AcquisitionStatisticsCollector m_acquisitionStatisticsCollector = AcquisitionStatisticsCollector
			.createAcquisitionStatisticsCollector();
	/**
	 * Keyed by data source. Whether a key is present is exactly what isNewDataSource tests, and
	 * dataSourceRemoved deletes the key.
	 */
	private final Map<InstrumentId, List<ChannelServer>> m_allChannelServers;
	/**
	 * Volatile so that a value set during generateAndProcessPacket is seen by
	 * isRegisteredAsStorelistener called on another thread. It stays false while no store exists,
	 * so registration is retried on every pass.
	 */
	private volatile boolean m_registeredWithStore = false;

	/**
	 * Create an instance of this class. This method will ensure the object
	 * returned is properly registered with other components.
	 * 
	 * @param dataSource
	 *            the dataSource for this packet source
	 * @param registry
	 *            the packet source registry.
	 * @param dataMonitor
	 *            the data monitor
	 * @param dataAcquisition
	 *            the data acquisition
	 * @return the packet source.
	 */
	public static SohAcquisitionStatisticsPacketSource create(InstrumentId dataSource,
			PacketSourceRegistry registry, DataMonitor dataMonitor, DataAcquisition dataAcquisition) {
		// The instance is constructed before any wiring, so the collector field passed to the
		// acquisition and the monitor below is already set.
		SohAcquisitionStatisticsPacketSource packetSource = new SohAcquisitionStatisticsPacketSource(dataSource,
				registry);
		packetSource.registerAsStoreEventListener();
		// The same collector instance receives both data-request notifications here and all-data
		// notifications on the next line, so its statistics draw on both streams.
		dataAcquisition.setDataRequestObserver(packetSource.m_acquisitionStatisticsCollector);
		dataMonitor.registerAllDataObserver(packetSource.m_acquisitionStatisticsCollector);
		return packetSource;
	}

	/**
	 * Constructor
	 *
	 * @param dataSource
	 *            the dataSource for this packet source
	 * @param registry
	 *            the packet source registry.
	 */
	private SohAcquisitionStatisticsPacketSource(InstrumentId dataSource, PacketSourceRegistry registry) {
		super(dataSource, registry);
		// Starts empty, so every data source counts as new until channel servers have been created
		// for it.
		m_allChannelServers = new HashMap<InstrumentId, List<ChannelServer>>();
	}

	@Override
	protected boolean isDataZipped() {
		// Packets from this source are always reported as zipped.
		return true;
	}

	/**
	 * Reset the statistics of the acquisition statistics collector
	 */
	public void resetStatistics() {
		getAcquisitionStatisticsCollector().resetStatistics();
	}

	private void registerAsStorelistener() {
		// When no store exists, nothing is registered and the flag stays false, so the next
		// generateAndProcessPacket call tries again.
		if (StoreExists.is()) {
			Store store = DefaultStoreFinder.get();
			// The collector, not this packet source, is what gets registered as the store
			// listener.
			store.registerStoreListener(getAcquisitionStatisticsCollector());
			m_registeredWithStore = true;
		}
	}

	/**
	 * Query if this packet source is registered as a store listener.
	 * 
	 * @return true if registered
	 */
	boolean isRegisteredAsStorelistener() {
		return m_registeredWithStore;
	}

	/**
	 * Return the {@link AcquisitionStatisticsCollector} being used to generate
	 * this packet source
	 * 
	 * @return the {@link AcquisitionStatisticsCollector} being used to generate
	 *         this packet source
	 */
	public AcquisitionStatisticsCollector getAcquisitionStatisticsCollector() {
		return m_acquisitionStatisticsCollector;
	}

	/**
	 * Get the {@link AcquisitionStatistics} for a dataSource
	 * 
	 * @param dataSource
	 *            the dataSource id
	 * @return the total acquisition statistics for a dataSource
	 */
	public AcquisitionStatistics getTotalsAcquisitionStatistics(InstrumentId dataSource) {
		return getAcquisitionStatisticsCollector().getTotalStatistics(dataSource);
	}

	/**
	 * Get the {@link TimeSeriesAcquisitionStatistics} for a dataSource
	 *
	 * @param dataSource
	 *            the dataSource id
	 * @return the TimeSeriesAcquisitionStatistics for a dataSource
	 */
	public TimeSeriesAcquisitionStatistics getTimeSeriesAcquisitionStatistics(InstrumentId dataSource) {
		return getAcquisitionStatisticsCollector().getTimeSeriesStatistics(dataSource);
	}

	@Override
	public void generateAndProcessPacket() {
		// A progress monitor is created only when debug logging is on. Otherwise it stays null,
		// and the null check at the end skips it.
		ProgressMonitor monitor = null;

		if (Log.isDebug()) {
			monitor = new ProgressMonitor("Generate Acquisition Statistics Packet");
		}

		// Register with the store if not already registered
		if (!m_registeredWithStore) {
			registerAsStorelistener();
		}

		// Don't generate any packets until the collector is initialized
		if (!getAcquisitionStatisticsCollector().isInitialized()) {
			return;
		}

		super.generateAndProcessPacket();
		// This runs after the superclass call, so the packet just produced carries the min/max
		// values gathered since the last reset, and the next packet starts from fresh values.
		getAcquisitionStatisticsCollector().resetMinMaxLatencies();

		if (monitor != null) {
			monitor.setDone(this);
		}
	}

	/**
	 * Get-or-create. Creating a list also stores it in the map, which makes isNewDataSource return
	 * false for that source from then on.
	 */
	private List<ChannelServer> getChannelServerList(InstrumentId dataSource) {
		List<ChannelServer> list = m_allChannelServers.get(dataSource);
		if (list == null) {
			list = new ArrayList<ChannelServer>();
			m_allChannelServers.put(dataSource, list);
		}
		return list;
	}

	private void createTotalsChannelServers(InstrumentId describedDataSource,
			List<ChannelServer> channelServers, AcquisitionStatistics statistics, NmxField acqStatistics,
			int typeIndex) {
		// All sixteen totals servers share this parent name, which is acqStatistics prefixed with
		// the totals resource token. They also share the same typeIndex, which is the index given
		// to createDataSourceBasedChannelServers.
		NmxField parentName = NmxFieldFactory.makePrefixedField(acqStatistics,
				PredefinedTokens.RESOURCE_TOTALS);
		// The order of the adds fixes the order of the servers in the list.
		channelServers.add(new BytesReceivedChannelServer(describedDataSource, statistics, parentName,
				typeIndex));
		channelServers.add(new DuplicateRetxPacketsReceivedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(
				new GapsChannelServer(describedDataSource, statistics, parentName, typeIndex));
		channelServers.add(new MaximumLatencyNonRetxChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new MaximumLatencyRetxChannelServer(describedDataSource, statistics, parentName,
				typeIndex));
		channelServers.add(new MinimumLatencyNonRetxChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new MinimumLatencyRetxChannelServer(describedDataSource, statistics, parentName,
				typeIndex));
		channelServers.add(new TimeMissedChannelServer(describedDataSource, statistics, parentName,
				typeIndex));
		channelServers.add(new PacketsMissedChannelServer(describedDataSource, statistics, parentName,
				typeIndex));
		channelServers.add(new PacketsReceivedChannelServer(describedDataSource, statistics, parentName,
				typeIndex));
		channelServers.add(new RetxPacketsReceivedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new RetxPacketsRequestedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new RetxPacketsReRequestedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(
				new RetxRequestsChannelServer(describedDataSource, statistics, parentName, typeIndex));
		channelServers.add(new TotalLatencyNonRetxChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(
				new TotalLatencyRetxChannelServer(describedDataSource, statistics, parentName, typeIndex));
	}

	private void createTimeSeriesChannelServers(InstrumentId describedDataSource,
			List<ChannelServer> channelServers, TimeSeriesAcquisitionStatistics statistics,
			NmxField acqStatistics, int typeIndex) {
		// Follows the same pattern as the totals helper but under the time-series resource token.
		// It adds eighteen servers: the same sixteen metrics plus total samples received and data
		// bytes received.
		NmxField parentName = NmxFieldFactory.makePrefixedField(acqStatistics,
				PredefinedTokens.RESOURCE_TIME_SERIES);
		channelServers.add(new TimeSeriesBytesReceivedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesDuplicateRetxPacketsReceivedChannelServer(describedDataSource,
				statistics, parentName, typeIndex));
		channelServers.add(new TimeSeriesGapsChannelServer(describedDataSource, statistics, parentName,
				typeIndex));
		channelServers.add(new TimeSeriesMaximumLatencyNonRetxChannelServer(describedDataSource,
				statistics, parentName, typeIndex));
		channelServers.add(new TimeSeriesMaximumLatencyRetxChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesMinimumLatencyNonRetxChannelServer(describedDataSource,
				statistics, parentName, typeIndex));
		channelServers.add(new TimeSeriesMinimumLatencyRetxChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesTimeMissedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesPacketsMissedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesPacketsReceivedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesRetxPacketsReceivedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesRetxPacketsRequestedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesRetxPacketsReRequestedChannelServer(describedDataSource,
				statistics, parentName, typeIndex));
		channelServers.add(new TimeSeriesRetxRequestsChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesTotalLatencyNonRetxChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesTotalLatencyRetxChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		// These last two metrics exist only in the time-series set and have no totals counterpart.
		channelServers.add(new TotalSamplesReceivedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
		channelServers.add(new TimeSeriesDataBytesReceivedChannelServer(describedDataSource, statistics,
				parentName, typeIndex));
	}

	@Override
	protected MetadataFactory createMetadataFactory() {
		return new SohAcquisitionMetadataFactory();
	}

	@Override
	protected NmxField getBandName() {
		return SohAcquisitionStatisticsPacketSource.BAND_NAME;
	}

	@Override
	protected NmxField getMetaBandName() {
		return PredefinedTokens.BAND_SOH_ACQUISITION_META;
	}

	@Override
	protected Collection<ChannelServer> createDataSourceBasedChannelServers(int index,
			InstrumentId dataSource) {
		// Suffixing the statistics resource with the data source gives each source its own name
		// root. Both helpers then add their own prefix to it.
		NmxField acqStatistics = NmxFieldFactory.addSuffixToUri(
				PredefinedTokens.RESOURCE_ACQUISITION_STATISTICS, dataSource);

		// One call adds 16 totals and 18 time-series servers, 34 in all. If a list already exists
		// for this source, the new servers are appended after its existing entries.
		List<ChannelServer> servers = getChannelServerList(dataSource);
		createTotalsChannelServers(dataSource, servers, getTotalsAcquisitionStatistics(dataSource),
				acqStatistics, index);
		createTimeSeriesChannelServers(dataSource, servers,
				getTimeSeriesAcquisitionStatistics(dataSource), acqStatistics, index);

		// Fetches the same list object from the map again, which now holds the servers just added.
		return getChannelServerList(dataSource);
	}

	@Override
	public void dataSourceRemoved(InstrumentId dataSourceId) {
		// The superclass is notified first. The map entry is then dropped so that a later call for
		// the same id counts as new and gets fresh channel servers.
		super.dataSourceRemoved(dataSourceId);
		m_allChannelServers.remove(dataSourceId);
	}

	@Override
	protected boolean isNewDataSource(InstrumentId dataSource) {
		// True exactly when no list is stored for the source, which is before its first
		// createDataSourceBasedChannelServers call or after dataSourceRemoved.
		return m_allChannelServers.get(dataSource) == null;
	}

}
