/*
 * Resolves a root directory from an environment variable whose name is passed in, and derives the
 * config and logs directories as fixed subdirectories of it. Construction fails with
 * FileNotFoundException when the variable is unset or its path does not exist. The lifecycle
 * methods do nothing.
 */
package ca.syberia.apollo.workstation.services;

import ca.syberia.workstation.services.WorkstationFileSystemLocationService;

import java.io.File;
import java.io.FileNotFoundException;

public class FileSystemLocationServiceImpl implements FileSystemLocationService, WorkstationFileSystemLocationService {

	private static final String CONFIG_DIR = "config";

	private static final String LOGS_DIR = "logs";

	private final File m_apolloLocation;

	public FileSystemLocationServiceImpl(String apolloLocationEnv) throws FileNotFoundException {
		String envLocation = System.getenv(apolloLocationEnv);

		if(envLocation == null) {
			throw new FileNotFoundException("The environment variable " + apolloLocationEnv + " has not been set");
		}

		m_apolloLocation = new File(envLocation);

		// Existence is checked only here; later calls do not recheck the root or its
		// subdirectories.
		if(!m_apolloLocation.exists()) {
			throw new FileNotFoundException(apolloLocationEnv + " " + m_apolloLocation.getAbsolutePath() + " does not exist");
		}
	}

	@Override
	public String getServiceName() {
		return "Filesystem Location Service";
	}

	@Override
	public void init() {
	}

	@Override
	public void initAfterSystemStartupComplete() {

	}

	@Override
	public File getConfigLocation() {
		// With the variable set to /opt/app this gives /opt/app/config; whether the directory
		// exists is not checked.
		return new File(getApolloLocation(), CONFIG_DIR);
	}

	@Override
	public File getLogLocation() {
		return new File(getApolloLocation(), LOGS_DIR);
	}

	/**
	 * The root itself, which holds the user's configuration and logs.
	 */
	@Override
	public File getUserDirectory() {
		return getApolloLocation();
	}

	protected File getApolloLocation() {
		return this.m_apolloLocation;
	}

}
