package ca.syberia.apollo.server.scheduling;

import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.store.b.b;
import ca.syberia.apollo.server.store.b.h;
import ca.syberia.util.Log;

import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * A class that implements a <code>StatefulJob</code> to provide the
 * Quartz scheduling ecosystem a means of knowing what to execute when
 * a trigger fires.
 * <p>
 * This class takes the project provided to it in the job data map and
 * then retrieves the data associated with that project.
 * <p>
 * A {@link StatefulJob} is used to ensure the jobs don't overlap.
 */
public class RetrievalProjectJob implements StatefulJob {
    /**
     * scheduleProject stores the project under this key in the job data map.
     */
    static final String PROJECTSPEC_KEY = "ProjectSpecKey";
    private ProjectSpec m_projectSpec;

    public void execute(JobExecutionContext jobContext) {
        try {
            // The merged map combines job and trigger data. The value was put there by
            // QuartzProjectScheduler.scheduleProject.
            m_projectSpec = (ProjectSpec) jobContext.getMergedJobDataMap().get(PROJECTSPEC_KEY);
            h bh = h.b();
            bh.b(m_projectSpec);
        } catch (b e) {
            Log.error(this,1,"Unable to run scheduled project " + m_projectSpec.getName() + ": " + e.getMessage(), e);  
        }
    }
    
    
}
