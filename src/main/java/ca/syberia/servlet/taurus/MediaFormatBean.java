/*
 * Starts formatting one of the two storage media and exposes the progress monitor that a page can
 * poll while the format runs. If no media was set, the target falls back to the inactive media
 * from StoreToolsBean, so the medium the store is on is not the default choice. formatMedia must
 * run before getMonitor returns anything.
 */
package ca.syberia.servlet.taurus;

import ca.syberia.apollo.tasks.Taurus;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

public class MediaFormatBean extends StoreToolsBean {

    private String           m_media   = null;
    private ProgressMonitor  m_monitor;

    public MediaFormatBean() {
        setMessage(null);
    }

    public void setMedia(String media) {
        m_media = media;
    }

    public String getMedia() {
        return m_media;
    }

    /**
     * Only the exact labels "IDE" and "Compact Flash" start a format; any other non-null value
     * leaves the message and monitor unchanged.
     */
    public void formatMedia() {
        String media = getMedia();
        if (media == null) {
            media = getInactiveMedia();
        }
        Log.error(this, 1, "User requested to format media: " + media);

        if (media == null) {
            setMessage("Choose media type.");
        } else if (media.equals("IDE")) {
            m_monitor = Taurus.startMediaFormat("IDE");
            setMessage("Formatting IDE...");
        } else if (media.equals("Compact Flash")) {
            m_monitor = Taurus.startMediaFormat("Compact Flash");
            setMessage("Formatting Compact Flash...");
        }
    }

    /**
     * Stays null until formatMedia has started a format.
     */
    public ProgressMonitor getMonitor() {
        return m_monitor;
    }

}// End of class    MediaFormatBean
