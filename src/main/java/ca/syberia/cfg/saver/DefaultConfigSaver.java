package ca.syberia.cfg.saver;

import ca.syberia.cfg.ConfigSaver;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Saves the configuration as a Turtle file, "name.ttl" in the given directory. Only what is
 * needed to rebuild the values is saved: the values themselves and, for each owner, its parts
 * with their types and type indexes.
 * <p>
 * A save first writes a temporary file beside the real one and then renames it, so a failed
 * save leaves the previous configuration in place.
 */
public class DefaultConfigSaver implements ConfigSaver {

    private static final String TURTLE_SUFFIX = ".ttl";

    private final File m_directory;
    private final File m_file;
    private MetaBundle m_config;

    /**
     * @param directory the directory of the configuration file; created on the first save
     * @param fileName the file name, with or without the ".ttl" suffix
     */
    public DefaultConfigSaver(File directory, String fileName) {
        m_directory = directory;
        m_file = new File(directory, fileName.endsWith(TURTLE_SUFFIX) ? fileName : fileName + TURTLE_SUFFIX);
    }

    public File getDirectory() {
        return m_directory;
    }

    public synchronized void load() throws IOException {
        if (!m_file.exists()) {
            throw new FileNotFoundException(m_file.getAbsolutePath());
        }
        InputStream in = new FileInputStream(m_file);
        try {
            TriplesBundle triples = new TurtleReader().read(in);
            m_config = new MetaBundle(triples.getTriples());
        } finally {
            in.close();
        }
        if (Log.isVerbose()) {
            Log.verbose(this, 1, "Loaded configuration from " + m_file.getAbsolutePath());
        }
    }

    public synchronized void save() throws IOException {
        if (m_config == null) {
            return;
        }
        if (!m_directory.exists() && !m_directory.mkdirs()) {
            throw new IOException("Cannot create configuration directory " + m_directory.getAbsolutePath());
        }
        byte[] turtle = new TurtleWriter().write(m_config);
        File temporary = new File(m_directory, m_file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(temporary);
        try {
            out.write(turtle);
        } finally {
            out.close();
        }
        if (m_file.exists() && !m_file.delete()) {
            throw new IOException("Cannot replace configuration file " + m_file.getAbsolutePath());
        }
        if (!temporary.renameTo(m_file)) {
            throw new IOException("Cannot rename " + temporary.getAbsolutePath() + " to " + m_file.getAbsolutePath());
        }
        if (Log.isVerbose()) {
            Log.verbose(this, 2, "Saved configuration to " + m_file.getAbsolutePath());
        }
    }

    public synchronized void reset() {
        m_config = new MetaBundle();
    }

    public synchronized TriplesBundle getConfig() {
        return m_config;
    }

    /**
     * The owner's values and its structure (types, type indexes and parts) replace what the
     * configuration held for the same subjects and predicates.
     */
    public synchronized void addConfig(ResourceOwner owner) {
        if (m_config == null) {
            m_config = new MetaBundle();
        }
        Collection triples = new ArrayList(owner.getData().getTriples());
        for (Iterator it = owner.getMetadata().iterator(); it.hasNext();) {
            Triple triple = (Triple) it.next();
            if (isStructure(triple.getPredicateField())) {
                triples.add(triple);
            }
        }
        Set replaced = new HashSet();
        for (Iterator it = triples.iterator(); it.hasNext();) {
            Triple triple = (Triple) it.next();
            if (isParts(triple.getPredicateField())) {
                continue;
            }
            SubjectPredicate key = new SubjectPredicate(triple.getSubjectField(), triple.getPredicateField());
            if (replaced.add(key)) {
                m_config.removeTriples(m_config.getWithSubjectPredicate(triple.getSubjectField(),
                        triple.getPredicateField()));
            }
        }
        m_config.addTriples(triples);
    }

    /**
     * Removes the resource's own triples, those of its parts (recursively) and the links to it.
     */
    public synchronized void removeConfig(NmxField resource) {
        if (m_config == null) {
            return;
        }
        Collection parts = new ArrayList(m_config.getObjectsWithSubjectPredicate(resource, NmxSchema.DC_HASPART));
        for (Iterator it = parts.iterator(); it.hasNext();) {
            removeConfig((NmxField) it.next());
        }
        m_config.removeSubject(resource);
        m_config.removeTriples(m_config.getWithPredicateObject(NmxSchema.DC_HASPART, resource));
    }

    private static boolean isStructure(NmxField predicate) {
        return RdfSchema.RDF_TYPE.equals(predicate) || NmxSchema.TERMS_TYPEINDEX.equals(predicate)
                || isParts(predicate);
    }

    private static boolean isParts(NmxField predicate) {
        return NmxSchema.DC_HASPART.equals(predicate);
    }

    /**
     * Subject and predicate of a triple, as one key.
     */
    private static final class SubjectPredicate {
        private final NmxField m_subject;
        private final NmxField m_predicate;

        SubjectPredicate(NmxField subject, NmxField predicate) {
            m_subject = subject;
            m_predicate = predicate;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof SubjectPredicate)) {
                return false;
            }
            SubjectPredicate that = (SubjectPredicate) obj;
            return m_subject.equals(that.m_subject) && m_predicate.equals(that.m_predicate);
        }

        public int hashCode() {
            return 31 * m_subject.hashCode() + m_predicate.hashCode();
        }
    }
}
