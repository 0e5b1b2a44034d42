package ca.syberia.apollo.server.scheduling;

import ca.syberia.apollo.server.project.ScheduledProject;
import ca.syberia.field.NmxField;

import java.util.Date;

/**
 * An interface that is intended to provide support to a scheduling engine
 * that is capable of providing schedule-management support to a
 * set of schedule principals.
 */
public interface ProjectScheduler {
    
    /**
     * Schedules a project to execute when specified by the <code>RunTime</code> that this
     * project is associated with.  If no <code>RunTime</code> is associated
     * with the project then no action is performed.
     * 
     * @param project The project to be scheduled.
     * @throws SchedulingException Thrown if an error is encountered when scheduling the
     * project.
     */
    void scheduleProject(ScheduledProject project) throws SchedulingException;
    
    /**
     * Provides a simple mechanism to unschedule a project.
     * 
     * @param projectId The ID of the project is to be unscheduled.
     * @throws SchedulingException Thrown if an error occurs when attempting to
     * unschedule the project associated with <code>projectId</code>.
     */
    void unScheduleProject(NmxField projectId) throws SchedulingException;
    

    /**
     * Gets the next occurrence of the schedule for the project specified by <code>projectID</code>.
     * 
     * @param projectId The id of the project to get the schedule information from.
     * @return The next time the scheduler will execute the schedule associated with the provided
     * <code>projectId</code>.
     * @throws SchedulingException Thrown if the scheduling information cannot be retrieved for
     * any reason.
     */
    Date getNextRunTime(NmxField projectId) throws SchedulingException;
    
}
