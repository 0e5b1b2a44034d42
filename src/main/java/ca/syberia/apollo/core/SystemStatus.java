/*
 * Read-only view of the system's startup progress, start time and uptime, and of whether its
 * subsystems have started.
 */
package ca.syberia.apollo.core;

import ca.syberia.util.progress.ProgressMonitor;

public interface SystemStatus {
    boolean isSubSystemsStarted();
    long getStartTime();
    long getUptimeMillis();
    boolean isSystemStarting();
    ProgressMonitor getStartupMonitor();
}
