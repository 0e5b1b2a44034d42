/*
 * Base for the store-maintenance page beans: it tries to open the store singleton and turns any
 * failure into a message for the page. It also works out which of the two media, IDE or Compact
 * Flash, holds the open store and which is the other one, and whether each is installed and
 * formatted as ext3. The active media comes from the open store's directory; the inactive media is
 * simply the other label. Subclasses report their own results through the same message field.
 */
package ca.syberia.servlet.taurus;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.MissionControlTaurus;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.configuration.TaurusStoreResourceOwner;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.IncompatibleVersionStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

public class StoreToolsBean {

    /**
     * Null means no error; init, subclasses and their actions overwrite it with text the page
     * shows.
     */
    private String m_message;

    public StoreToolsBean() {
        init();
    }

    /**
     * The message is cleared first so that an error from an earlier attempt does not survive a
     * successful reopen.
     */
    private void init() {
        setMessage(null);
        try {
            NPStore.instance();
        } catch (IncompatibleVersionStoreException e) {
            setMessage("Incompatible Store Version.");
        } catch (Exception e) {
            setMessage(e.getMessage());
            // An exception with a null or empty message still gets a readable fallback.
            if (getMessage() == null || getMessage().length() == 0) {
                setMessage("Undefined Store Error.");
            }
        }
    }

    public void reset() {
        init();
    }

    public void resetStore() {
        if (Log.isVerbose()) {
            Log.verbose(this, 1, "Resetting Store...");
        }

        ((MissionControlTaurus) MissionControl.instance()).resetStore();
        // Runs init after the reset so the message reflects the store as it is after the reset.
        reset();
    }

    /**
     * True whenever NPStore.instance() returns without throwing, whatever the exception type would
     * have been.
     */
    public boolean doesStoreExist() {
        try {
            NPStore.instance();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getMessage() {
        return m_message;
    }

    protected void setMessage(String message) {
        m_message = message;
    }
    
    
    /**
     * Only StoreException is turned into 0; other exceptions from opening the store propagate.
     */
    public long getActiveStoreSize(){
        try {
            return NPStore.instance().getSize();
        } catch (StoreException e) {
            return 0;
        }
    }

    public long getActiveStoreUsedSpace(){
        try {
            return NPStore.instance().getUsedSpace();
        } catch (StoreException e) {
            return 0;
        }
    }

    /**
     * Unlike getActiveMedia, this does not catch failures, so an exception from opening the store
     * reaches the caller.
     */
    public String getActiveDirectory() {
        return NPStore.instance().getStoreDirectory();
    }

    /**
     * Null when the store cannot be opened or its directory cannot be mapped to a media.
     */
    public String getActiveMedia() {
        try {
            return TaurusStoreResourceOwner.getMediaForStoreDirectory(NPStore.instance().getStoreDirectory());
        } catch (Exception e) {
            return null;
        }
    }

    public String getCurrentConfiguredDirectory() {
        return StoreResourceOwner.instance().getStoreDirectory();
        
    }

    public String getCurrentConfiguredMedia() {
        return StoreResourceOwner.instance().getStoreLocationLabel();
    }

    public String getInactiveDirectory() {
        return TaurusStoreResourceOwner.getStoreDirectoryForMedia(getInactiveMedia());
    }

    /**
     * Example: with the store open on IDE this returns "Compact Flash"; with no store open and
     * "Compact Flash" configured it returns "IDE"; any other label gives null.
     */
    public String getInactiveMedia() {
        String activeMedia = getActiveMedia();
        // if no store is open, take the currently configured one as active
        if (activeMedia == null) {
            activeMedia = StoreResourceOwner.instance().getStoreLocationLabel();
        }

        if ("IDE".equals(activeMedia)) {
            return "Compact Flash";
        } else if ("Compact Flash"
                .equals(activeMedia)) {
            return "IDE";
        } else {
            return null;
        }
    }

    public boolean inactiveMediaExists() {
        String media = getInactiveMedia();
        return mediaExists(media);
    }

    public boolean activeMediaExists() {
        String media = getActiveMedia();
        return mediaExists(media);
    }

    public boolean isInactiveMediaExt3() {
        String media = getInactiveMedia();
        return isMediaExt3(media);
    }

    public boolean isActiveMediaExt3() {
        String media = getActiveMedia();
        return isMediaExt3(media);
    }

    /**
     * Null or unrecognised labels count as missing; installation is then asked of the Taurus
     * mission control.
     */
    public boolean mediaExists(String media) {
        if (media == null) {
            return false;
        } else if (TaurusStoreResourceOwner.isMediaIDE(media)) {
            return ((MissionControlTaurus) MissionControl.instance()).isIDEInstalled();
        } else if (TaurusStoreResourceOwner.isMediaCompactFlash(media)) {
            return ((MissionControlTaurus) MissionControl.instance())
                    .isCompactFlashInstalled();
        } else {
            return false;
        }
    }

    private boolean isMediaExt3(String media) {
        if (media == null) {
            return false;
        } else if (TaurusStoreResourceOwner.isMediaIDE(media)) {
            return ((MissionControlTaurus) MissionControl.instance()).isIDEExt3();
        } else if (TaurusStoreResourceOwner.isMediaCompactFlash(media)) {
            return ((MissionControlTaurus) MissionControl.instance()).isCompactFlashExt3();
        } else {
            return false;
        }
    }
    
    /**
     * init runs after the retry so the message shows whether the store now opens.
     */
    public void retryOpen(){
       MissionControl.instance().retryOpenStore();
        init();
    }

}// End of class
