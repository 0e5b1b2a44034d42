package ca.syberia.cfg.saver;

import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.NmxField;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Saves and loads the values of some resources itself, in place of the configuration's own file.
 */
public interface ConfigValueSaver {

    /**
     * The values this saver holds, by resource uri.
     */
    Map<NmxField, NmxField> loadData() throws IOException;

    /**
     * Saves the values it is responsible for out of rdf.
     *
     * @param responses receives any problem met while saving
     * @return the uris of the resources it took care of; the configuration file leaves them out
     */
    Collection<NmxField> save(ConfigurationRdfModelReadOnly rdf, ConfigResponseList responses);
}
