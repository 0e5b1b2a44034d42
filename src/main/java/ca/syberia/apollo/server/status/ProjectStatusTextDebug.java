/*
 * Produces the same text report without the project registry or scheduler, always showing an
 * unknown name and run status; StatusReader uses it for standalone files.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.field.NmxField;

public class ProjectStatusTextDebug extends ProjectStatusText
{
    public ProjectSpec getProject(NmxField projectId)
    {
        return null;
    }

    public String getProjectRunStatus(NmxField projectId)
    {
        return "(Unknown)";
    }
}
