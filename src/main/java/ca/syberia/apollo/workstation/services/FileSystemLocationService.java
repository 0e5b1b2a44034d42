/*
 * Deprecated service giving the configuration and log directories as files.
 */
package ca.syberia.apollo.workstation.services;

import ca.syberia.util.Service;

import java.io.File;

@Deprecated
public interface FileSystemLocationService extends
		Service {

	public File getConfigLocation();

	public File getLogLocation();

}
