/*
 * Runs network discovery announcements that follow the discovery settings held in the
 * configuration service. init subscribes a TransportResetter to the discovery resource, and to any
 * further resources a subclass adds through registerObserverToMoreResources, then applies the
 * current settings once. Each change notification and that first call go through
 * resetTransportFromConfig. It either restarts discovery on freshly created transports or shuts
 * discovery down, depending on the enable flag and isNetworkingEnabled.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.apollo.discovery.AnnouncingNetworkDiscovery;
import ca.syberia.apollo.discovery.DiscoveryFilter;
import ca.syberia.apollo.discovery.transport.DiscoveryTransportFactory;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Log;

/**
 * Extends AnnouncingNetworkDiscovery to react to configuration changes for its address/port.
 */
public class ConfigurableAnnouncingNetworkDiscovery extends AnnouncingNetworkDiscovery {

    /**
     * Passes a null start time straight to the four-argument parent constructor, with no discovery
     * filters.
     */
    @Deprecated
    public ConfigurableAnnouncingNetworkDiscovery(DiscoveryTransportFactory transportFactory,
            InstrumentId instrumentId, int httpPort) {
        super(transportFactory, instrumentId, httpPort, null);
    }

    public ConfigurableAnnouncingNetworkDiscovery(DiscoveryTransportFactory transportFactory,
            InstrumentId instrumentId, int httpPort, NmxTime startTime) {
        // The cast selects the varargs constructor and passes a null filter array rather than an
        // empty one.
        this(transportFactory, instrumentId, httpPort, startTime, (DiscoveryFilter[]) null);
    }

    public ConfigurableAnnouncingNetworkDiscovery(DiscoveryTransportFactory transportFactory,
            InstrumentId instrumentId, int httpPort, NmxTime startTime,
            DiscoveryFilter... discoveryFilters) {
        super(transportFactory, instrumentId, httpPort, startTime, discoveryFilters);

    }

    public void init() {
        registerConfigObserver();
        resetTransportFromConfig();
    }

    /**
     * Final, so subclasses can extend the registration only through
     * registerObserverToMoreResources, which receives this same observer instance.
     */
    protected final void registerConfigObserver() {
        TransportResetter observer = new TransportResetter();
        ConfigServiceFinder.get().addAsynchronousAcceptObserverByName(
                PredefinedTokens.RESOURCE_DISCOVERY,
                observer);
        registerObserverToMoreResources(observer);
    }

    protected void registerObserverToMoreResources(ResourceValueObserver observer) {
        // Hook for subclasses to register the observer on further resources
    }

    /** Is called whenever the discovery configuration changes. */
    class TransportResetter implements ResourceValueObserver {
        public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue) {
            resetTransportFromConfig();
        }
    }

    void resetTransportFromConfig() {
        // Discovery runs only when the enable flag exists, is a boolean, is true and
        // isNetworkingEnabled agrees. A missing or non-boolean flag falls into the shutdown
        // branch. Any exception is logged rather than thrown, so a bad configuration value does
        // not propagate to init or to the observer caller.
        try {
            NmxField enableDiscovery = ConfigServiceFinder
                    .getValueByName(PredefinedTokens.RESOURCE_DISCOVERY_ENABLEDISCOVERY);
            if (enableDiscovery != null && enableDiscovery.isBoolean()
                    && ((NmxBoolean) enableDiscovery).booleanValue()
                    && isNetworkingEnabled()) {
                // A running instance is shut down before its transports are recreated, so start
                // always begins on the new transports.
                if (this.isAlive()) {
                    shutdown();
                }
                recreateAllTransports();
                start();
            } else {
                if (!isNetworkingEnabled() && Log.isDebug()) {
                    Log.debug(this, 1, "Networking is disabled, shutting down discovery");
                }
                if (isAlive()) {
                    shutdown();
                }
            }
        } catch (Exception e) {
            Log.error(this, 2, "Error trying to recreate transports for Apollo Discovery", e);
        }
    }

    /**
     * @return true if networking is enabled; otherwise discovery is shut down.
     */
    protected boolean isNetworkingEnabled() {
        // Always true here, so only the enable flag decides; subclasses can override it to force
        // discovery off.
        return true;
    }
}
