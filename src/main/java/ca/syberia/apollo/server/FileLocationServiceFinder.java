/*
 * Fetches the file location service from the global service locator; the cast fails unless that
 * locator implements FileLocationServiceLocator.
 */
package ca.syberia.apollo.server;

import ca.syberia.util.GlobalServiceLocator;

public class FileLocationServiceFinder {
	public static FileLocationService get() {
		FileLocationServiceLocator fileServiceLocator = (FileLocationServiceLocator)GlobalServiceLocator.getServiceLocator();
		
		return fileServiceLocator.getFileLocationService();
	}
}
