package ca.syberia.workstation.services;

import ca.syberia.util.Service;

import java.io.File;

/**
 * Tells where the workstation keeps the files of its user.
 */
public interface WorkstationFileSystemLocationService extends Service {

    /**
     * @return the directory for the user's own files, such as caches
     */
    File getUserDirectory();

}
