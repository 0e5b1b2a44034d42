package ca.syberia.cfg;

import ca.syberia.cfg.notification.ConfigurationNotification;
import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;
import java.util.List;

/**
 * The application's configuration service. It keeps the configuration service of each instrument
 * and acts itself as the service of this instrument (the one it was created with).
 */
public interface GlobalConfigService extends InstrumentConfigService {

    void addConfigService(InstrumentConfigService service);

    /**
     * The service of the instrument, or null if it has none.
     */
    InstrumentConfigService getConfigService(InstrumentId id);

    InstrumentResourceRegistry getResourceRegistry(InstrumentId id);

    ConfigSaver getSaver(InstrumentId id);

    ResourceOwnerFactory getResourceOwnerFactory(InstrumentId id);

    /**
     * The view guru of every instrument.
     */
    Collection getViewGurus();

    /**
     * The registry of every resource of every instrument.
     */
    ResourceRegistry getGlobalResourceRegistry();

    /**
     * The instrument whose configuration the resource belongs to, or null.
     */
    InstrumentId getInstrument(NmxField resource);

    void init(ProgressMonitor monitor);

    void addRule(AbstractConfigRule rule);

    /**
     * Runs every consistency rule over the proposed changes.
     *
     * @throws ValidationException if a rule finds the configuration inconsistent
     */
    void doConsistencyCheck(TriplesBundle theChanges, List messages) throws ValidationException;

    /**
     * Queues the notification for delivery on the notification thread.
     */
    void addConfigurationNotification(ConfigurationNotification notification);
}
