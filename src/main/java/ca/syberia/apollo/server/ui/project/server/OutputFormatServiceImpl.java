/*
 * Reads and replaces the output format of the session's current project. The getter asks the
 * existing format for its UI adapter, while the setter has the factory build a new format from the
 * submitted settings and installs it.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.server.project.OutputFormatFactory;
import ca.syberia.apollo.server.ui.project.client.OutputFormatService;
import ca.syberia.apollo.server.ui.project.client.OutputFormatUiAdapter;

public class OutputFormatServiceImpl

    extends ProjectGeneralServiceImpl

    implements OutputFormatService

{

    public OutputFormatUiAdapter getOutputFormatSettings()
    {
        return getProject().getDataFormat().getOutputFormatUiAdapter();
    }


    public void setOutputFormatSettings(OutputFormatUiAdapter ofSettings) 
    {
        getProject().setDataFormat(OutputFormatFactory.createOutputFormatFromUiSettings(ofSettings));
    }

}
