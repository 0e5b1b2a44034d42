/*
 * Names the configuration, log, status and scnl directories the server uses, as a Service.
 */
package ca.syberia.apollo.server;

import ca.syberia.util.Service;

import java.io.File;

public interface FileLocationService extends Service {
	public File getConfigDirectory();
	public File getLogDirectory();
	public File getStatusDirectory();
	public File getScnlDirectory();
}
