package ca.syberia.apollo.server.scheduling;

/**
 * Represents an error or problem encounter during the scheduling process.
 */
public class SchedulingException extends Exception {
    
    /**
     * Creates a <code>SchedulingException</code> to indicate that a problem
     * occurred when creating or interacting with an {@link ProjectScheduler}.
     * 
     * @param msg The description of the scheduling problem.
     */
    public SchedulingException(String msg) {
        // Checked exception, so every ProjectScheduler method declares it.
        super(msg);
    }
    
    /**
     * Creates a <code>SchedulingException</code> to indicate that a problem
     * occurred when creating or interacting with an {@link ProjectScheduler}.  
     * A reference to a {@link Throwable}
     * must be passed so that the cause of the error can be properly captured.
     * 
     * @param msg The description of the scheduling problem.
     * @param e The {@link Throwable} that is the cause of the error.
     */
    public SchedulingException(String msg, Throwable e) {
        // Keeps the Quartz SchedulerException or other cause, so its stack trace is not lost.
        super(msg, e);
    }

}
