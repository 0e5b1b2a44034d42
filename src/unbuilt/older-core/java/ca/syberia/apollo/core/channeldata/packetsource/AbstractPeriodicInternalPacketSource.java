/*
 * Builds periodic packets from a set of channel servers. Each data packet gets the next number
 * from a per-band PacketSequencer, the current metadata sequence number, a timestamp, and triples
 * from every channel server that is not on demand. A MetadataSequencer, given this object in three
 * roles, is run before each data packet is built. Metadata packets gather common metadata and then
 * each server's metadata. Both sequencers and the channel table are created in storeOpenedEvent,
 * either from the constructor when a default store exists or lazily before the first packet.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.internal.InternalBandServer;
import ca.syberia.apollo.core.acq.internal.InternalPacketGenerator;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.CommonMetadata;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.apollo.core.meta.MetadataSequencer;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;

/**
 * 
 * Some implementation notes : <br>
 * <ol>
 * <li> Use {@link #addToMetadataPacket(NPPacket)} to create a metadata
 * packet</li>
 * </ol>
 * 
 */
public abstract class AbstractPeriodicInternalPacketSource extends
		AbstractPseudoPacketSourceForChannel implements StoreEventListener, MetadataGenerator,
		PacketGenerator, InternalPacketGenerator {
	/* Default period : Frequency of metadata 1000 packets */
	private static final int DEFAULT_META_FREQUENCY = 1000;
	private BandId m_bandId;
	private PacketSequencer m_dataSequencer;
	private MetadataSequencer m_metaSequencer;
	private CommonMetadata m_commonMetadata;
	/**
	 * Becomes true once doInit succeeds. A false result leaves it unset, so the next initialize
	 * call retries doInit.
	 */
	private boolean m_initialized = false;

	/**
	 * Sets up the sequencers and channel table if a default store already
	 * exists. Override {@link #getMetaFrequency()} to change the metadata
	 * frequency.
	 */
	protected AbstractPeriodicInternalPacketSource() {
        // With no default store yet, the sequencers stay null until processMetaPacketIfNecessary
        // calls storeOpenedEvent before the first packet.
        if (StoreRegistryFinder.get() != null && StoreRegistryFinder.get().defaultStoreExists()) {
		storeOpenedEvent();
        }
	}

	/**
	 * @return true if successfully initialized, false otherwise
	 */
	protected abstract boolean doInit();

	protected abstract NmxField getBandName();

	protected abstract NmxField getMetaBandName();

	/**
	 * Return the metadata that gets placed into every metadata packet.
	 */
	protected abstract CommonMetadata createCommonMetadata();

	/**
	 * Create the channel table for this source.
	 */
	protected abstract void createChannelTable();

	protected boolean canGeneratePacket() {
		return true;
	}

	protected int getMetaFrequency() {
		return DEFAULT_META_FREQUENCY;
	}

	private CommonMetadata getCommonMetadata() {
		if (m_commonMetadata == null) {
			m_commonMetadata = createCommonMetadata();
		}
		return m_commonMetadata;
	}

	/**
	 * Scales milliseconds by one million, so a clock reading of 2,000 ms yields 2,000,000,000.
	 */
	protected final long getCurrentTime() {
		return System.currentTimeMillis() * 1000000;
	}

	public final void storeOpenedEvent() {
		clearMap();
		m_metaSequencer = new MetadataSequencer(this, this, this, getMetaFrequency());
		// The new data sequencer resumes its numbering from the newest stored packet for this
		// band, if the store has one.
		m_dataSequencer = new PacketSequencer(getBandId());
		createChannelTable();
	}

	public final boolean initialize() {
		if (!isInitialized()) {
			m_initialized = doInit();
		}
		return m_initialized;
	}

	protected final boolean isInitialized() {
		return m_initialized;
	}

	private int getMetaSeqNo() {
		return m_metaSequencer.getSeqNo();
	}

	public final NPPacket getMostRecentMetadataPacket() {
		return m_metaSequencer.getMostRecentPacket();
	}

	private boolean processMetaPacketIfNecessary() {
		// first we need to make sure we have a sequencer..
		if (m_metaSequencer == null) {
			// the store has been reset
			storeOpenedEvent();
		}
		// generatePacket ignores this result; the call matters for its side effects on the
		// metadata sequencer.
		return m_metaSequencer.process();
	}

	private void incrementFrequencyCounter() {
		m_metaSequencer.incrementFrequencyCounter();
	}

	public PacketSequencer getDataSequencer() {
		return m_dataSequencer;
	}

	public NPPacket generateAndProcessPacket() {
		// The conditions short-circuit in this order. Because of that, doInit is never attempted
		// while reporting is off or canGeneratePacket returns false.
		if (isReportingEnabled() && canGeneratePacket() && initialize()) {
			try {
				NPPacket sohPacket = generatePacket();
				if (sohPacket == null) {
					return null;
				}
				// The counter advances only for packets actually built. A null packet, from no
				// triples or a failing server, does not count toward the next metadata packet.
				incrementFrequencyCounter();
				super.processPacket(sohPacket);
				return sohPacket;
			} catch (StoreException e) {
				Log.error(this, 88, "Store Exception, Process Apollo Soh packets failed", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the channel server's BandId.
	 */
	public BandId getBandId() {
		if (m_bandId == null) {
			m_bandId = new BandId(MyInstrumentId.get(), getBandName());
		}
		return m_bandId;
	}

	public BandId getMetaBandId() {
		// this isnt cached because we use it when the name has
		// changed
		return new BandId(MyInstrumentId.get(), getMetaBandName());
	}

	public NPPacket generateSohPacket() {
		if (canGeneratePacket()) {
			return generatePacket();
		}
		return null;
	}

	private NPPacket generatePacket() {
		// Runs the metadata check first, which also recreates the sequencers if they are null.
		// generateStorablePacket then reads the data sequencer.
		processMetaPacketIfNecessary();
		return generateStorablePacket();
	}

	public final NPPacket generateStorablePacket() {
		// The data sequence number is taken here, before triples are gathered. A packet that
		// createPacket later discards still uses up its number.
		NPPacket packet = NpPacketFactory.instance().create(getDataSequencer().getNextSeqNo(),
				getMetaSeqNo(), getCurrentTime(), getBandId(), getMetaBandName());
		return createPacket(packet);
	}

	private final NPPacket createPacket(NPPacket packet) {
		try {
			Collection values = super.getAllChannelServers();
			Iterator it = values.iterator();
			while (it.hasNext()) {
				ChannelServer channelServer = (ChannelServer) it.next();
				// A null entry in the server collection abandons the whole packet instead of
				// skipping that server.
				if (channelServer == null) {
					return null;
				}
				// On-demand servers are left out of periodic packets. They contribute only through
				// generatePacket(NmxField), which uses the named server whatever its on-demand
				// setting.
				if (!channelServer.isOnDemand()) {
					channelServer.addDataTriples(packet);
				}
			}
		} catch (ChannelServerException e) {
			Log.warning(this, 2,
					"The resource is either temporarily unavailable or is an incorrect URI", e);
			return null;
		}
		// An empty packet is treated as no packet, so the caller gets null rather than a packet
		// without triples.
		if (packet.getTriples() == null || packet.getTriples().size() == 0) {
			return null;
		}
		return packet;
	}

	public final NPPacket generatePacket(NmxField channel) {
		if (channel == null) {
			return null;
		}
		// Single-channel packets carry -1 for both sequence numbers. They are addressed to the
		// meta band id with no meta band name, so they do not take numbers from the data
		// sequencer.
		NPPacket packet = NpPacketFactory.instance().create(-1, -1, getCurrentTime(),
				getMetaBandId(), null);
		return createPacket(packet, channel);
	}

	private NPPacket createPacket(NPPacket packet, NmxField channel) {
		try {
			ChannelServer channelServer = super.getChannelServer(channel);
			if (channelServer == null) {
				return null;
			}
			channelServer.addDataTriples(packet);
		} catch (ChannelServerException e) {
			Log.warning(this, 1,
					"The resource is either temporarily unavailable or it is not a corrected resource URI");
			return null;
		}
		if (packet.getTriples() == null || packet.getTriples().size() == 0) {
			return null;
		}
		return packet;
	}

	public final NPPacket generateMetaPacket() {
		if (canGeneratePacket()) {
			// Both band ids are registered with the internal band server before the metadata
			// packet is built.
			addSelfToBandServerMap();
			NPPacket packet = NpPacketFactory.instance().create(-1, -1, getCurrentTime(),
					getMetaBandId(), null);
			return addToMetadataPacket(packet);
		}
		return null;
	}

	protected final NPPacket addToMetadataPacket(NPPacket packet) {
		Collection channelServers = super.getAllChannelServers();
		try {
			NmxField payloadName = PredefinedTokens.PAYLOAD_META;
			// Common metadata goes in first, under the metadata payload name, ahead of each
			// server's own metadata.
			getCommonMetadata().addMetadata(packet, payloadName);
			Iterator it = channelServers.iterator();
			while (it.hasNext()) {
				ChannelServer channelServer = (ChannelServer) it.next();
				if (channelServer == null) {
					return null;
				}
				channelServer.addMetaDataTriples(packet);
			}
		} catch (ChannelServerException e) {
			Log.warning(this, 4, "Problem getting metadata : " + e.getMessage());
			return null;
		}
		if (packet.getTriples() == null || packet.getTriples().size() == 0) {
			return null;
		}
		// Changed flags are cleared only when a non-empty metadata packet is returned. After an
		// exception or an empty result they stay set, so needsNewMetadata keeps returning true.
		resetMetadataChangedFlags(channelServers);
		return packet;
	}

	private void resetMetadataChangedFlags(Collection channelServers) {
		Iterator it = channelServers.iterator();
		while (it.hasNext()) {
			ChannelServer channelServer = (ChannelServer) it.next();
			channelServer.setServerMetaChanged(false);
		}
	}

	private void addSelfToBandServerMap() {
		DataAcquisitionFinder.get().updateBandServer(getBandId(), InternalBandServer.get());
		DataAcquisitionFinder.get().updateBandServer(getMetaBandId(), InternalBandServer.get());
		// Convoluted method call to put the SOH band into the map
		getBandAcquisitionMap().getPacketStreamIndex(getBandId());
		getBandAcquisitionMap().getPacketStreamIndex(getMetaBandId());
	}

	private BandAcquisitionMap getBandAcquisitionMap() {
		return StoreAcquisitionFinder.get().getBandAcquisitionMap();
	}

	public boolean needsNewMetadata() {
		// True as soon as any channel server reports changed metadata. An empty server collection
		// gives false.
		return isServerMetaChanged();
	}

	private boolean isServerMetaChanged() {
		Iterator it = super.getAllChannelServers().iterator();
		while (it.hasNext()) {
			ChannelServer server = (ChannelServer) it.next();
			if (server.isChannelServerMetaChanged()) {
				return true;
			}
		}
		return false;
	}
}
