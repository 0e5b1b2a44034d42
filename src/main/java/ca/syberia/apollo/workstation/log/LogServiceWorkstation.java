/*
 * Workstation log service that places logs in the directory containing the store location, falling
 * back to the relative "logs" directory when that cannot be resolved.
 */
package ca.syberia.apollo.workstation.log;

import ca.syberia.apollo.core.log.AbstractLogService;
import ca.syberia.apollo.workstation.store.StoreCreationResourceOwnerWorkstation;

import java.io.File;

public class LogServiceWorkstation extends AbstractLogService {
    public static final String DEFAULT_LOG_DIRECTORY = "logs";

    @Override
    public String getLogDirectory() {
        String result = "logs";
        try {
            // For a store at /data/store.db the result is /data; a missing store location or a
            // path without a parent throws and is caught below.
            result = new File( StoreCreationResourceOwnerWorkstation.getStoreLocation().toString()).getParentFile().getAbsolutePath();
        }
        catch (Exception e) {
            //fall through to default
        }

        return result;
    }
}
