/*
 * Resolves the server's directories under a root taken from the APOLLO_LOCATION environment
 * variable. The constructor throws FileNotFoundException when the variable is unset or the root
 * path does not exist. After that, each getter returns a new File for a fixed subdirectory name.
 * For example, root /opt/apollo gives /opt/apollo/logs, and no getter checks that the subdirectory
 * exists.
 */
package ca.syberia.apollo.server;

import java.io.File;
import java.io.FileNotFoundException;

public class FileSystemLocationService implements FileLocationService {
	private static final String CONFIG_DIRECTORY_NAME = "config";
	private static final String LOGS_DIRECTORY_NAME = "logs";
	private static final String STATUS_DIRECTORY_NAME = "status";
	private static final String SCNL_DIRECTORY_NAME = "scnl";
	
	private static final String ENVIRONMENT_VARIABLE_NAME = "APOLLO_LOCATION";
	
	private final File rootDirectory;
	
	public FileSystemLocationService() throws FileNotFoundException {
		String rootDirectoryPath = System.getenv( ENVIRONMENT_VARIABLE_NAME );
		if( rootDirectoryPath == null ) {
			throw new FileNotFoundException( "The environment variable " + ENVIRONMENT_VARIABLE_NAME + " has not been set" );
		}
		
		rootDirectory = new File(rootDirectoryPath);
		checkIfDirectoriesExist();
	}
	
	/**
	 * Only the root is checked, and File.exists accepts a plain file as well as a directory.
	 */
	private void checkIfDirectoriesExist() throws FileNotFoundException {
		if( !rootDirectory.exists() ) {
			throw new FileNotFoundException( ENVIRONMENT_VARIABLE_NAME + " " + rootDirectory.getAbsolutePath() + " does not exist" );
		}
	}

	public String getServiceName() {
		return "Filesystem Location Service";
	}

	/**
	 * Nothing to set up, because all paths are derived from the root fixed in the constructor.
	 */
	public void init() {
		
	}

	public File getConfigDirectory() {
		return new File( rootDirectory , CONFIG_DIRECTORY_NAME );
	}

	public File getLogDirectory() {
		return new File( rootDirectory , LOGS_DIRECTORY_NAME );
	}

	public File getStatusDirectory() {
		return new File( rootDirectory , STATUS_DIRECTORY_NAME );
	}
	
	public File getScnlDirectory() {
		return new File( rootDirectory , SCNL_DIRECTORY_NAME );
	}

}
