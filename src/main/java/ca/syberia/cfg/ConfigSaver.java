package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.TriplesBundle;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the saved configuration of one instrument: it loads it at start-up, collects the values
 * of the owners that commit and writes them out on save.
 */
public interface ConfigSaver {

    /**
     * Reads the saved configuration.
     *
     * @throws java.io.FileNotFoundException if there is no saved configuration yet
     */
    void load() throws IOException;

    /**
     * Writes the configuration collected so far.
     */
    void save() throws IOException;

    /**
     * Starts a new, empty configuration to which the committing owners add themselves.
     */
    void reset();

    /**
     * The configuration loaded or collected so far, or null if there is none.
     */
    TriplesBundle getConfig();

    /**
     * Puts the current values of the owner's own resources into the configuration, in place of
     * any it held for them.
     */
    void addConfig(ResourceOwner owner);

    /**
     * Removes everything the configuration holds about the resource and its parts.
     */
    void removeConfig(NmxField resource);

    /**
     * The directory the configuration is saved in.
     */
    File getDirectory();
}
