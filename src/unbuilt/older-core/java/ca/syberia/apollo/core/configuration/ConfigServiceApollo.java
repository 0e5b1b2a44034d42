/*
 * Instrument configuration service that builds a TurtleConfigSaver from a directory and file name
 * and forwards store-opened, apply and commit events to listeners. Unless a subclass sets its own,
 * the store and config listeners both fall back to one shared ConfigPacketSource. That source is
 * created lazily on first use, with the packet source registry taken from the global service
 * locator.
 */
package ca.syberia.apollo.core.configuration;

import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistryLocator;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.cfg.AbstractInstrumentConfigService;
import ca.syberia.cfg.ConfigSaver;
import ca.syberia.cfg.InstrumentResourceRegistry;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.TurtleConfigSaver;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.GlobalServiceLocator;

public abstract class ConfigServiceApollo extends AbstractInstrumentConfigService implements StoreEventListener
{
	private static final String CONFIG_FILENAME = "apollo.ttl";
	private ConfigEventListener m_cfgBandServer;
	private StoreEventListener m_storeListener;
	private ConfigPacketSource m_configPacketSource;

	public ConfigServiceApollo(InstrumentId id, InstrumentResourceRegistry registry, ResourceOwnerFactory factory)
	{
		this(id, registry, factory, CONFIG_FILENAME);
	}

	public ConfigServiceApollo(InstrumentId id, InstrumentResourceRegistry registry, ResourceOwnerFactory factory, String configFileName)
	{
		// Uses the "config" directory, the same one ConfigPacketSource uses for its
		// sequence-number file, and turns the default view on.
		this(id, registry, factory, "config", configFileName, true);
	}

	public ConfigServiceApollo(InstrumentId id, InstrumentResourceRegistry registry, ResourceOwnerFactory factory, String directoryName, String configFileName, boolean enableDefaultView)
	{
		super(id, registry, factory, createConfigSaver(directoryName, configFileName), enableDefaultView);
	}
	
	private static ConfigSaver createConfigSaver(String directoryName, String configFileName) {
		return new TurtleConfigSaver(directoryName, configFileName, true);
	}

	public void storeOpenedEvent()
	{
		// The first event can construct the packet source, which loads sequence numbers from file
		// and registers itself before the event is handled.
		getStoreEventListener().storeOpenedEvent();
	}

	protected void applyEvent()
	{
		getConfigEventListener().configApplyEvent();
	}

	protected void commitEvent()
	{
		getConfigEventListener().configCommitEvent();
	}

	/**
	 * Creates the config packet source registered with the given registry.
	 */
	private ConfigPacketSource createConfigPacketSource(PacketSourceRegistry registry)
	{
		ConfigPacketSource configPacketSource = new ConfigPacketSource(registry);
		return configPacketSource;
	}

	/**
	 * A listener set here replaces the packet-source default at any time; setting null makes the
	 * next getter fall back to the shared source again.
	 */
	protected final void setConfigEventListener(ConfigEventListener configListener)
	{
		m_cfgBandServer = configListener;
	}

	protected final void setStoreEventListener(StoreEventListener storeListener)
	{
		m_storeListener = storeListener;
	}

	/**
	 * get - lazy initialization
	 */
	final protected ConfigPacketSource getConfigPacketSource()
	{
		// Built only on the first call, so both listener getters share one instance and its data
		// and metadata sequence counters.
		if(m_configPacketSource == null) {
			// TODO: it's a very early time to start calling the GlobalServiceLocator?
			// because it will try to create it?
			m_configPacketSource = createConfigPacketSource(((PacketSourceRegistryLocator)GlobalServiceLocator.getServiceLocator()).getPacketSourceRegistry());
		}
		return m_configPacketSource;
	}

	final protected StoreEventListener getStoreEventListener()
	{
		if(m_storeListener == null)
		{
			m_storeListener = getConfigPacketSource();
		}
		return m_storeListener;
	}

	protected ConfigEventListener getConfigEventListener()
	{
		if(m_cfgBandServer == null)
		{
			m_cfgBandServer = getConfigPacketSource();
		}
		return m_cfgBandServer;
	}
}
