package ca.syberia.cfg;

import ca.syberia.cfg.notification.ProposeObserver;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.cfg.saver.ConfigValueSaver;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.TriplesBundle;

import java.io.InputStream;
import java.util.Collection;

/**
 * The configuration service of one instrument. It owns the tree of resource owners, takes changes
 * through propose, check and accept, commits (saves) them and tells observers about them.
 * <p>
 * Resources are named either by their device-specific uri or by their name, the uri relative to
 * the instrument ("ByName" methods).
 */
public interface InstrumentConfigService extends ConfigService {

    InstrumentId getInstrumentId();

    String getServiceName();

    /**
     * The prefix of the instrument's resource uris.
     */
    String getUriBase();

    /**
     * Builds the resource owners and loads the saved configuration.
     */
    void init();

    /**
     * True once init has built the resource owners.
     */
    boolean isReady();

    InstrumentResourceRegistry getResourceRegistry();

    ResourceOwnerFactory getResourceOwnerFactory();

    Collection getAllResourceOwners();

    ResourceOwner getRoot();

    ViewGuru getViewGuru();

    ConfigSaver getSaver();

    /**
     * Applies changes given as triples about the device-specific resource uris.
     *
     * @return the messages of the resources, one a line
     */
    String submitChanges(TriplesBundle theChanges) throws ValidationException;

    /**
     * Applies externally expressed changes (resources found by type and index).
     */
    String submitEquivalentChanges(ResourceInfo theChanges) throws ValidationException;

    /**
     * Applies externally expressed changes read as Turtle from stream.
     */
    String submitEquivalentChanges(InputStream stream) throws ValidationException;

    /**
     * Commits (saves) the whole configuration.
     */
    String commitChanges() throws CommitException;

    /**
     * Commits (saves) the configuration of the given resource.
     */
    String commitChanges(Resource root) throws CommitException;

    /**
     * Commits (saves) the whole configuration.
     */
    void commit() throws CommitException;

    /**
     * Applies the proposed triples.
     */
    void apply(RdfModelReadOnly proposal) throws ProposeException, AcceptException;

    /**
     * The current value of the resource, or null.
     */
    NmxField getValue(NmxField resource);

    NmxField getValueByName(NmxField name);

    /**
     * The device-specific uri of the resource with the given name.
     */
    NmxField getResourceByName(NmxField name);

    void setValue(NmxField resource, NmxField value) throws ProposeException, AcceptException;

    void setValueByName(NmxField name, NmxField value) throws ProposeException, AcceptException;

    /**
     * Adds an entry to the template owner (a library table), named itself or by its template.
     *
     * @return the uri of the new entry
     */
    NmxField addEntry(NmxField templateOwner) throws ConfigurationException;

    /**
     * Deletes an entry from the template owner that holds it.
     */
    void deleteEntry(NmxField entry) throws ConfigurationException;

    /**
     * Adds an RDF document to the configuration RDF; it is not saved.
     */
    void addRdf(ConfigurationRdfModelReadOnly document);

    /**
     * Removes the documents added with addRdf that describe the given subject.
     */
    void removeDocument(NmxField subject);

    /**
     * True if changes were applied since the last commit.
     */
    boolean isUncommitted();

    void addConfigEventListener(ConfigEventListener listener);

    /**
     * The observer is told, on the notification thread, when the value of the resource or of one
     * of its parts is accepted.
     */
    void addAsynchronousAcceptObserver(NmxField resource, ResourceValueObserver observer);

    void addAsynchronousAcceptObserverByName(NmxField name, ResourceValueObserver observer);

    /**
     * The observer is told on the accepting thread, as part of the change.
     */
    void addSynchronousAcceptObserver(NmxField resource, ResourceValueObserver observer);

    void removeObserver(NmxField resource, ResourceValueObserver observer);

    void addProposeObserver(NmxField resource, ProposeObserver observer);

    /**
     * @param owner a template owner or the library holding one
     * @param notifyExisting true to be told at once of the entries already there
     */
    void addTemplateOwnerObserver(NmxField owner, TemplateOwnerObserver observer, boolean notifyExisting);

    /**
     * Adds a saver that saves some values itself; the configuration file leaves them out.
     */
    void addConfigSaver(ConfigValueSaver saver);
}
