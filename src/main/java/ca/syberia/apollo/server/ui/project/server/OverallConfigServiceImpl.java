/*
 * Exposes the application-wide configuration to the UI and saves changes to it. Reading gathers
 * product identity, licence limits, logging, output-location defaults, retrieval and HTTP retry
 * settings, and default naming into one adapter. Writing copies the editable subset back and
 * persists it with saveConfiguration. The class extends the output-location service so it can
 * reuse the split and join of the subdirectory spec, applied here to the application's spec. The
 * configuration service holds the retry interval in milliseconds, while the UI works in whole
 * seconds.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.core.ApolloVersion;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationService;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceFinder;
import ca.syberia.apollo.server.configuration.application.LogVerbosity;
import ca.syberia.apollo.server.ui.project.client.OverallConfigService;
import ca.syberia.apollo.server.ui.project.client.OverallConfigUiAdapter;
import ca.syberia.util.Log;

import com.google.gwt.user.client.rpc.SerializableException;

public class OverallConfigServiceImpl

    extends OutputLocationServiceImpl

    implements OverallConfigService
{


    public OverallConfigUiAdapter getOverallConfig()
    {
        // The configuration service is looked up again on each call rather than kept between
        // calls.
        ApplicationConfigurationService m_appConfigSrvc = ApplicationConfigurationServiceFinder.get();
        // The stored subdirectory spec is split into its directory and file-name halves. The retry
        // interval uses integer division, so 2500 ms shows as 2 seconds. Arguments must follow the
        // adapter constructor's order exactly.
        return new OverallConfigUiAdapter(
                ApolloVersion.getProduct(),
                ApolloVersion.getVersion(),
                ApolloVersion.getCopyright(),
                m_appConfigSrvc.isLicensed(),
                m_appConfigSrvc.getMaxSavedProjects(),
                m_appConfigSrvc.getMaxChannelsPerProject(),
                m_appConfigSrvc.getMaxConcurrentProjectRuns(),
                m_appConfigSrvc.getLogVerbosity().name(),
                m_appConfigSrvc.getLogLocation(),
                m_appConfigSrvc.getBaseDirectory(),
                getSubDirectorySpec(m_appConfigSrvc.getSubdirSpec()),
                getFileNameSpec(m_appConfigSrvc.getSubdirSpec()),
                m_appConfigSrvc.getMaxRetrievals(),
                m_appConfigSrvc.getNumHttpRetries(),
                m_appConfigSrvc.getHttpRetryIntervalMillis() / 1000,
                m_appConfigSrvc.getDefaultNetworkName(),
                m_appConfigSrvc.getDefaultLocation(),
                m_appConfigSrvc.getDefaultChannel1Name(),
                m_appConfigSrvc.getDefaultChannel2Name(),
                m_appConfigSrvc.getDefaultChannel3Name(),
                m_appConfigSrvc.getDefaultScnlTableFileName());
    }


    /**
     * @throws SerializableException
     */
    public void setOverallConfig(OverallConfigUiAdapter config)
        throws SerializableException
    {
        ApplicationConfigurationService m_appConfigSrvc = ApplicationConfigurationServiceFinder.get();

        // Only the editable fields are written back; licensing and the saved-project, channel and
        // concurrent-run limits are not changed here.
        try
        {
            // The verbosity was sent out as the enum's name() string and is parsed back into the
            // enum here.
            m_appConfigSrvc.setLogVerbosity(
                    LogVerbosity.parseLogVerbosity(config.getLogVerbosity()));
            m_appConfigSrvc.setLogLocation(config.getLogLocation());
            m_appConfigSrvc.setBaseDirectory(config.getBaseDirectory());
            // The UI's two halves are joined with one slash between them, which reverses the split
            // done when reading.
            m_appConfigSrvc.setSubdirSpec(
                    generateFullSubDirectorySpec(
                            config.getSubdirSpec(), config.getFileNameSpec()));
            m_appConfigSrvc.setMaxRetrievals(config.getMaxRetrievals());
            m_appConfigSrvc.setNumHttpRetries(config.getNumRetries());
            // Seconds are converted back to milliseconds, so 2 becomes 2000; any sub-second part
            // dropped when reading is not restored.
            m_appConfigSrvc.setHttpRetryIntervalMillis(
                    config.getRetryIntervalSecs() * 1000);
            m_appConfigSrvc.setDefaultNetworkName(config.getNetworkName());
            m_appConfigSrvc.setDefaultLocation(config.getLocation());
            m_appConfigSrvc.setDefaultChannel1Name(config.getChannel1Name());
            m_appConfigSrvc.setDefaultChannel2Name(config.getChannel2Name());
            m_appConfigSrvc.setDefaultChannel3Name(config.getChannel3Name());
            m_appConfigSrvc.setScnlTableFileName(config.getScnlFileName());
            // If a setter throws, saveConfiguration is skipped, but setters that already ran are
            // not undone here.
            m_appConfigSrvc.saveConfiguration();
        }
        catch(Exception e)
        {
            // The full exception is logged on the server, and the client receives only its
            // message.
            Log.error(this, 6, e.getMessage(), e);
            throw new SerializableException(e.getMessage());
        }

    }

}
