/*
 * Declares what a project spec must offer to run on a schedule: a manual flag, a schedule-enabled
 * switch, a name, an id field and attached scheduling info.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.scheduling.SchedulingInfo;
import ca.syberia.field.NmxField;

public interface ScheduledProject extends ProjectSpec {

    public boolean isManual();

    public boolean isScheduleEnabled();

    public boolean setScheduleEnabled(boolean flag);

    public String getProjectName();

    public NmxField getProjectId();

    public void setSchedulingInfo(SchedulingInfo info);

    public SchedulingInfo getSchedulingInfo();

}
