/*
 * Lists the two MiniSEED grouping formats, each tied to a metadata resource and a file name
 * builder. valueOf(NmxField) maps a resource back to its format. Both name builders take the
 * network, station and location from the SCNL entry of a selected channel and fall back to the
 * names in the settings. The per-channel builder also appends the channel name and rejects
 * settings with more than one channel.
 */
package ca.syberia.apollo.retrieval.store.archive.timeseries;

import ca.syberia.apollo.retrieval.store.archive.AbstractArchiveFileNameBuilder;
import ca.syberia.apollo.retrieval.store.archive.ArchiveFileNameBuilder;
import ca.syberia.apollo.retrieval.store.archive.ArchiveFormat;
import ca.syberia.apollo.retrieval.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.apollo.retrieval.store.retrieval.ScnlTable;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

import java.util.Collection;
import java.util.Set;

/**
 * Specifies the different formats that time-series files can take.<br>
 * The resource of each format is returned by the {@link #getResource()} function.<br>
 */
public enum ArchiveTimeSeriesFormat implements ArchiveFormat {

	/**
	 * Each constant holds a single builder instance, shared by every use of that format.
	 */
	PER_CHANNEL(PredefinedTokens.NMX_MINISEED_GROUPING_PERCHANNEL, new PerChannelTimeSeriesArchiveFileNameBuilder()),
	ALL_INSTRUMENTS(PredefinedTokens.NMX_MINISEED_GROUPING_ALLINSTRUMENTS, new TimeSeriesArchiveFileNameBuilder());

	public static final ArchiveTimeSeriesFormat DEFAULT = PER_CHANNEL;
	private final NmxField m_resource;
	private final ArchiveFileNameBuilder m_fileNameBuilder;

	/**
	 * Passed by TimeSeriesArchiveFileNameBuilder to its superclass as the file extension.
	 */
	public static final String EXTENSION_MINISEED = ".miniseed";

	private ArchiveTimeSeriesFormat(NmxField resource, ArchiveFileNameBuilder builder) {
		m_resource = resource;
		m_fileNameBuilder = builder;
	}

	/**
	 * Returns the Nmx resource associated with this MiniSEED format type
	 * 
	 * @return the Nmx resource associated with this MiniSEED format type
	 */
	public NmxField getResource() {
		return m_resource;
	}

	public ArchiveFileNameBuilder getFileNameBuilder() {
		return m_fileNameBuilder;
	}

	/**
	 * Overloads the enum's built-in valueOf(String); it checks the constants in declaration order
	 * and throws IllegalArgumentException when no resource matches.
	 */
	public static ArchiveTimeSeriesFormat valueOf(NmxField resource) {
		for (ArchiveTimeSeriesFormat format : values()) {
			if (format.getResource().equals(resource))
				return format;
		}
		throw new IllegalArgumentException("Unknown Archive MiniSEED Format: " + resource);
	}

	static class TimeSeriesArchiveFileNameBuilder extends AbstractArchiveFileNameBuilder {

		TimeSeriesArchiveFileNameBuilder() {
			super(ArchiveTimeSeriesFormat.EXTENSION_MINISEED);
		}
		@Override
		public String getFilePrefix(RetrievalSettings settings) {
			StringBuilder filename = getNetworkStationLocation(settings);			
			return filename.toString();
		}

		private StringBuilder getNetworkStationLocation(RetrievalSettings settings) {

			// Only the first selected channel, in the set's iteration order, is consulted, so with
			// channels from several stations the name follows whichever comes first.
			Collection<NmxField> channels = settings.getSelectedChannels();
			String networkName = null;
			String stationName = null;
			String locationName = null;

			if (channels != null && !channels.isEmpty()) {
				final ScnlTable scnlTable = settings.getScnlTable();
				final ChannelMapItem channelMapItem = scnlTable.get(channels.iterator().next());
				if (channelMapItem != null) {
					networkName = channelMapItem.getNetwork();
					stationName = channelMapItem.getStation();
					locationName = channelMapItem.getLocation();
				}
			}
			// Falls back to the settings' names when there are no channels, when the first channel
			// has no SCNL entry, or when that entry's network is null.
			if (networkName == null) {
				networkName = settings.getNetworkName();
				stationName = settings.getStationName();
				locationName = settings.getLocationName();
			}
			return getNetworkStationLocation(networkName, stationName , locationName); 
		}	
	}
	
	static class PerChannelTimeSeriesArchiveFileNameBuilder extends TimeSeriesArchiveFileNameBuilder {

		@Override
		public String getFilePrefix(RetrievalSettings settings) {
			
			Set<NmxField> selectedChannels = settings.getSelectedChannels();
			// An empty selection passes this check but then fails at iterator().next() with
			// NoSuchElementException.
			if (selectedChannels.size() > 1)
				throw new IllegalArgumentException("Can only process one-channel at a time");			
			
			NmxField channel = selectedChannels.iterator().next();
			// The channel needs an SCNL entry; the prefix is the base prefix, a dot, then that
			// entry's channel name.
			String channelName = settings.getScnlTable().get(channel).getChannel();
			return super.getFilePrefix(settings) + '.'+ channelName; 
		}		
	}
}
