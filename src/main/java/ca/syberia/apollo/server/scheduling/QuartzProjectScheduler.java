package ca.syberia.apollo.server.scheduling;

import ca.syberia.apollo.server.project.ScheduledProject;
import ca.syberia.field.NmxField;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * An implementation that uses the Quartz open source scheduling library.
 */
public class QuartzProjectScheduler implements ProjectScheduler {
    
    /** 
     * The name that will be the trigger group for all <code>Trigger</code>
     * instances in the Apollo scheduler ecosystem. 
     */
    public static final String TRIGGER_GROUP = "ApolloProject";
    
    /**
     * Created lazily by getInstance; synchronized there, so only one instance is built.
     */
    private static QuartzProjectScheduler m_instance;
    
    /**
     * Gets the <code>Scheduler</code> instance to provide the scheduling capability for 
     * projects. 
     * <p>
     * This singleton pattern implementation is a convenience so that 
     * applications can provide access to their collection of the scheduling interfaces
     * without passing around a reference to the underlying Quartz scheduler. 
     * @return The <code>ProjectScheduler</code> to use to schedule projects
     * for automated retrieval.
     * @throws SchedulingException Thrown if a problem occurs when instantiating
     * the scheduler.
     */
    public static synchronized QuartzProjectScheduler getInstance() throws SchedulingException {
        // If the constructor throws, m_instance stays null and the next call tries again.
        if (m_instance == null) 
            m_instance = new QuartzProjectScheduler();
        return m_instance;
    }
    
    private Scheduler m_scheduler;



    
    /**
     * Creates an instance of <code>QuartzProjectScheduler</code> and starts
     * the underlying Quartz scheduler.
     * @throws SchedulingException Thrown if a problem occurs when instantiating
     * the scheduler.
     */
    private QuartzProjectScheduler() throws SchedulingException {
        try {
            
            // Grab the Scheduler instance from the Factory 
                SchedulerFactory schedFactory = new StdSchedulerFactory();
                // StdSchedulerFactory builds the scheduler from Quartz's standard properties
                // configuration.
                m_scheduler = schedFactory.getScheduler();
           
            // and start it off
            m_scheduler.start();
        } catch (SchedulerException e) {
            throw new SchedulingException("A problem occurred when instantiating the scheduler",e);
        }
    }

    public void scheduleProject(ScheduledProject project) throws SchedulingException {
        // The job is named by project name in Quartz's default group, since the group is null.
        // Quartz creates a new RetrievalProjectJob each time the trigger fires.
        JobDetail retrieveProjectJob = new JobDetail(project.getProjectName(), null, RetrievalProjectJob.class);
        // RetrievalProjectJob reads this entry back under the same key and casts it to
        // ProjectSpec.
        retrieveProjectJob.getJobDataMap().put(RetrievalProjectJob.PROJECTSPEC_KEY, project);
        // A disabled project returns here; nothing already scheduled for it is removed.
        if (!project.isScheduleEnabled()) {
            return ;
        }
        SchedulingInfo schedulingInfo = project.getSchedulingInfo();
        // Missing scheduling info is logged, not thrown, so callers see success.
        if (schedulingInfo == null) {
            Log.error(this,4,"Project " + project.getName() + " indicates that scheduling is enabled but has no scheduling information");
            return ;
        }
        // unScheduleProject and getNextRunTime find this trigger by
        // SchedulingInfo.getTriggerName(projectId) in TRIGGER_GROUP, so they depend on
        // createTrigger using that name.
        Trigger trigger = schedulingInfo.createTrigger(project.getProjectId());
        try {
            // Quartz refuses a job or trigger whose name already exists, so scheduling the same
            // project twice without unscheduling fails with SchedulingException.
            m_scheduler.scheduleJob(retrieveProjectJob, trigger);
            if (Log.isDebug()) 
                Log.debug(this,1,"Trigger's next fire time = " + DateFormats.getISO8601().format(trigger.getNextFireTime()));
        } catch (SchedulerException e) {
            throw new SchedulingException("A problem occurred when attempting to schedule project " + project.getProjectName(), e);
        }
    }

    
    public void unScheduleProject(NmxField projectId) throws SchedulingException {
        try { 
            // A false result means no such trigger; this is treated as normal and only logged at
            // debug.
            if (!m_scheduler.unscheduleJob(SchedulingInfo.getTriggerName(projectId),TRIGGER_GROUP)) {
                if (Log.isDebug())
                    Log.debug(this,2,"Attempted to unschedule project with id " + projectId + " but no corresponding trigger was found");
            }
        } catch (SchedulerException e) {
            throw new SchedulingException("A problem occurred when attempting to unschedule project with id " + projectId ,e);
        }
    }

    
    public Date getNextRunTime(NmxField projectId) throws SchedulingException {
        try {
            Trigger trigger = m_scheduler.getTrigger(SchedulingInfo.getTriggerName(projectId), TRIGGER_GROUP);    
            // Returns null for a project with no trigger; callers must handle null.
            if (trigger == null)
                return null;
            else
                return trigger.getNextFireTime();
        } catch (SchedulerException e) {
            throw new SchedulingException("A problem occurred when trying to get the trigger for project id " + projectId, e);
        }
    }
    
    public List<String> listScheduledProjects() throws SchedulingException {
        try {
            // Returns trigger names derived from project ids, not project names. Arrays.asList
            // gives a fixed-size list.
            return Arrays.asList( m_scheduler.getTriggerNames(TRIGGER_GROUP) );
        } catch (SchedulerException e) {
            throw new SchedulingException("A problem occurred when attempting to list scheduled projects",e);
        }
    }
    
    public void shutdown() throws SchedulingException {
        try {
            // getInstance keeps returning this same instance after shutdown.
            m_scheduler.shutdown();
        } catch (SchedulerException e) {
            throw new SchedulingException("A problem occurred when attempting to shut down the scheduler",e);            
        }
    }
}
