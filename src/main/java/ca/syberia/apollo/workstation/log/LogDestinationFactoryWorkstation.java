/*
 * Workstation log factory that sends normal logging to the same destination and file as initial
 * logging, so the log never moves to a second location after startup.
 */
package ca.syberia.apollo.workstation.log;

import ca.syberia.apollo.core.log.LogDestinationFactoryImpl;
import ca.syberia.util.logging.AppLog;

import java.io.File;

public class LogDestinationFactoryWorkstation extends LogDestinationFactoryImpl {

    public LogDestinationFactoryWorkstation (File initLogDirectory, File errorLogPath) {
        super(initLogDirectory, errorLogPath);
    }

    @Override
    public AppLog createNormalLogDestination() {
        // Delegates to the initial destination built from the directory passed to the constructor;
        // no separate normal destination is created.
        return super.createInitialLogDestination();
    }

    @Override
    public File getFile() {
        // Matches createNormalLogDestination, so callers asking for the current log file get the
        // initial one.
        return getInitialFile();
    }

}
