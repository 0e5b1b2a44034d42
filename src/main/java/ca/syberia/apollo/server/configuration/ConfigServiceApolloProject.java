/*
 * Sets up the project's configuration service. The base class receives three things: a Java
 * configuration generator built on the project owner factory whose registry is a
 * ResourceRegistryApolloProject, a saver writing apolloProject.ttl into the file-system config
 * directory, and null as the third argument. createPrimaryRootOwner supplies the project root
 * owner. getViewGuru builds its display helper for this instrument on first use.
 */
package ca.syberia.apollo.server.configuration;

import ca.syberia.apollo.core.configuration.ConfigServiceApollo;
import ca.syberia.apollo.core.configuration.ViewGuruApollo;
import ca.syberia.apollo.server.FileSystemLocationService;
import ca.syberia.cfg.InstrumentResourceRegistry;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.JavaConfigurationGenerator;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.field.InstrumentId;

import java.io.FileNotFoundException;

public class ConfigServiceApolloProject extends ConfigServiceApollo {

    private static final String CONFIG_FILENAME = "apolloProject.ttl";

    private ViewGuruApollo m_display;

    public ConfigServiceApolloProject(InstrumentId id) throws FileNotFoundException {
        // The anonymous subclass makes the generator hand out ResourceRegistryApolloProject, the
        // type RootOwnerApolloProject casts its registry to when adding resources.
        super(id, new JavaConfigurationGenerator(new ResourceOwnerFactoryApolloProject()) {
                    public InstrumentResourceRegistry createResourceRegistry() { return new ResourceRegistryApolloProject(); } },
                new DefaultConfigSaver(new FileSystemLocationService().getConfigDirectory(), CONFIG_FILENAME),
                null);
    }

    protected ResourceOwnerLocal createPrimaryRootOwner() {
        return RootOwnerApolloProject.createProject();
    }

    public ViewGuru getViewGuru() {
        // Built on the first call and the same instance returned on every later call.
        if (m_display == null) {
            m_display = new ViewGuruApollo(getInstrumentId());
        }
        return m_display;
    }

}
