package ca.syberia.workstation.services;

/**
 * The global service locator implements this to give out the workstation's file system location
 * service.
 */
public interface WorkstationFileSystemLocationServiceLocator {

    WorkstationFileSystemLocationService getFileSystemLocationService();

}
