/*
 * Interface the global locator must implement for FileSystemLocationServiceFinder's cast.
 */
package ca.syberia.apollo.workstation.services;

public interface FileSystemLocationServiceLocator {

	public FileSystemLocationService getFileSystemLocationService();

}
