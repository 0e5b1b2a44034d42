/*
 * Lets a service locator hand out the file location service.
 */
package ca.syberia.apollo.server;

public interface FileLocationServiceLocator {
	public FileLocationService getFileLocationService();
}
