/*
 * Moves the store to the other media, reusing a store already there or creating a new one. The
 * constructor checks that the inactive media is installed, records whether a store file already
 * exists on it and checks its usable space. switchMedia then checks that the media is installed
 * and ext3, writes the new location and size into configuration and resets the store. It commits
 * the settings only after confirming that the reopened store's directory maps to the target media.
 * Each outcome is reported through the shared message and the done flag.
 */
package ca.syberia.servlet.taurus;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.MissionControlTaurus;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.configuration.TaurusStoreResourceOwner;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigData;
import ca.syberia.cfg.ValidationException;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

public class SwitchMediaBean extends StoreToolsBean {

    private String  m_newStoreSize;
    /**
     * Snapshot taken once in the constructor, so the final message of switchMedia describes the
     * target media as it was before the switch.
     */
    private boolean m_inactiveStoreExists;
    private long    m_inactiveMaxSpaceAvailable;
    private boolean m_done = false;

    public SwitchMediaBean() {
        m_newStoreSize = StoreResourceOwner.instance().getStoreSizeInMBAsString();

        String media = getInactiveMedia();

        if (!inactiveMediaExists()) {
            setMessage(media + " does not currently exist.");
        } else {
            // The store file id is derived from the inactive media's directory, so the existence
            // check looks at the target location.
            m_inactiveStoreExists
                    = StoreResourceOwner.instance().storeExists(media,
                    MissionControl.instance().getStoreFileId(
                            getInactiveDirectory()));

            try {
                m_inactiveMaxSpaceAvailable
                        = StoreResourceOwner.instance().getMaxSpaceAvailableToUse(
                                media);
                if (m_inactiveMaxSpaceAvailable <= 0) {
                    setMessage("Could not determine available space of media: "
                            + media);
                }
            } catch (Exception e) {
                setMessage("Could not determine available space of media: "
                        + media);
            }
        }

    }

    public boolean doesInactiveStoreExist() {
        return m_inactiveStoreExists;
    }

    public String getNewStoreSize() {
        return m_newStoreSize;
    }

    public void setNewStoreSize(String size) {
        m_newStoreSize = size;
    }

    /**
     * Queries the space again on every call; any exception yields 0.
     */
    public long getInactiveMaxSpaceAvailable() {
        try {
            return StoreResourceOwner.instance().getMaxSpaceAvailableToUse(getInactiveMedia());
        } catch (Exception e) {
            return 0;
        }
    }

    public void switchMedia() {
        // Logged before anything changes, so it names the media as they are before the switch.
        Log.info(this, 1, "User requested to switch media from "
                + getActiveMedia() + " to " + getInactiveMedia());

        try {
            if (!inactiveMediaExists()) {
                setMessage("<A href=\"/pages/taurus/exit.page\"/> Shutdown, insert other media, and then try again.");
            } else if (!isInactiveMediaExt3()) {
                setMessage(
                        getInactiveMedia() + " is not formatted for Linux."
                        + "<BR>Please <A href=\"/pages/taurus/wizards/mediaFormat.page\">format</A>, then try again.");
            } else {
                // Captured once because after the reset the store is open on this media and
                // getInactiveMedia would return the other one.
                String newMedia = getInactiveMedia();

                // need to change config settings
                StoreResourceOwner.instance().setStoreLocation(newMedia);
                // need to change config settings
                StoreResourceOwner.instance()
                        .setStoreSizeInMBAsString(getNewStoreSize());

                ((MissionControlTaurus) MissionControl.instance()).resetStore();

                // have to make sure setStoreLocation worked properly
                String newActiveMedia = TaurusStoreResourceOwner.getMediaForStoreDirectory(NPStore.instance().getStoreDirectory());

                // On mismatch the method returns with the settings uncommitted and m_done still
                // false.
                if (newActiveMedia.equals(newMedia)) {
                    ConfigData.commitChanges();
                } else {
                    setMessage("Switching media failed!");
                    return;
                }

                // Uses the constructor's snapshot to tell a reused store from a newly created one.
                if (doesInactiveStoreExist()) {
                    setMessage("Existing Store on " + newActiveMedia
                            + " is now running.");
                } else {
                    setMessage("New Store created and is now running on "
                            + newActiveMedia);
                }
                m_done = true;
            }
        } catch (ValidationException e) {
            // Uses toString when the exception has no message, so the page never shows a bare
            // "null".
            setMessage("Could not switch media<BR>"
                    + ((e.getMessage() == null) ? e.toString()
                    : e.getMessage())
                    + "<BR>No Changes have been made");
        } catch (CommitException e) {
            // Only the commit follows the reset, so this message assumes the store already moved.
            setMessage("The Store was moved, but Configuration Settings could not be saved<BR>"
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
}// End of class
