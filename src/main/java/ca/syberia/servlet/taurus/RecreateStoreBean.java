/*
 * Rebuilds the store on the media it is open on, optionally with a new size in MB. The constructor
 * pre-fills the size from configuration and checks that the active media is installed and reports
 * usable space, putting any problem into the shared message. recreateStore writes the location and
 * size into the configuration, rebuilds through MissionControl, commits only when something
 * differed, and sets the done flag on success. Failures become page messages joined with <BR>
 * tags.
 */
package ca.syberia.servlet.taurus;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigData;
import ca.syberia.cfg.ValidationException;
import ca.syberia.util.Log;

public class RecreateStoreBean extends StoreToolsBean {

    private String  m_newStoreSize;
    private long    m_maxSpaceAvailable;
    private boolean m_done = false;

    public RecreateStoreBean() {
        m_newStoreSize = StoreResourceOwner.instance().getStoreSizeInMBAsString();

        String media = getActiveMedia();

        if (media == null && getMessage() != null) {
            // No store is open; keep the message already set during initialisation.
        } else if (!activeMediaExists()) {
            setMessage(media + " does not currently exist.");
        } else {
            try {
                m_maxSpaceAvailable = StoreResourceOwner.instance().getMaxSpaceAvailableToUse(media);
                // A space of zero or less is reported the same way as a failed lookup.
                if (m_maxSpaceAvailable <= 0) {
                    setMessage("Could not determine available space of media: "
                               + media);
                }
            } catch (Exception e) {
                setMessage("Could not determine available space of media: "
                           + media);
            }
        }

    }

    public String getNewStoreSize() {
        return m_newStoreSize;
    }

    public void setNewStoreSize(String size) {
        m_newStoreSize = size;
    }

    /**
     * Queries the space again on every call instead of returning the value read in the
     * constructor; any exception yields 0.
     */
    public long getMaxSpaceAvailable() {
        try {
            return StoreResourceOwner.instance().getMaxSpaceAvailableToUse(
                    getActiveMedia());
        } catch (Exception e) {
            return 0;
        }
    }


    public void recreateStore() {
        try {
            // With no store open this is null, and the equals call on it below throws, which lands
            // in the generic catch.
            String media = getActiveMedia();
            Log.info(this, 1, "User requested to recreate Store on: " + media);
            // Read before any setter runs, so the commit check below still compares against the
            // old size.
            String currentStoreSize = StoreResourceOwner.instance().getStoreSizeInMBAsString();

            // need to change config settings
            boolean locationChanged = !media.equals(StoreResourceOwner.instance().getStoreLocationLabel());
            if (locationChanged) {
                StoreResourceOwner.instance().setStoreLocation(media);
            }
            // need to change config settings
            if (!getNewStoreSize().equals(currentStoreSize)) {
                StoreResourceOwner.instance().setStoreSizeInMBAsString(
                    getNewStoreSize());
            }

            // The rebuild follows the setters, and the commit comes only after the rebuild, so a
            // failing rebuild leaves the changes uncommitted.
            StoreResourceOwner.instance()
                .setStoreSizeInMBAsString(getNewStoreSize());
            MissionControl.instance().rebuildStore();

            // Settings are committed when the location or the size changed.
            if (locationChanged || !getNewStoreSize().equals(currentStoreSize)) {
                ConfigData.commitChanges();
            }

            setMessage("Store created and is now running on " + media);
            // Set only on this success path; isDone lets the page tell success from an error
            // message.
            m_done = true;

        } catch (ValidationException e) {
            // Uses toString when the exception has no message, so the page never shows a bare
            // "null".
            setMessage("Could not recreate store<BR>"
                    + ((e.getMessage() == null) ? e.toString()
                                                : e.getMessage())
                    + "<BR>No Changes have been made");
        } catch (CommitException e) {
            // Only the commit follows the rebuild, so this message assumes the store itself was
            // already rebuilt.
            setMessage("The Store was recreated, but Configuration Settings could not be saved<BR>"
                    + ((e.getMessage() == null) ? e.toString()
                                                : e.getMessage()));
        } catch (Exception e) {
            setMessage("Could not switch media<BR>"
                    + ((e.getMessage() == null) ? e.toString()
                                                : e.getMessage()));
        }
    }

    public boolean isDone() {
        return m_done;
    }
}
