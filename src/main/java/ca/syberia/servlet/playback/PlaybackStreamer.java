package ca.syberia.servlet.playback;

import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;

/**
 * Superclass of the streaming classes used by the UI Playback.
 */
public class PlaybackStreamer extends UIStreamer {

  private TimeRange m_timeRange; // for getting data from Store

  public PlaybackStreamer() {
  }
  /**
   * The TimeRange for getting data from the Store.
   * @param tr The TimeRange for getting data from the Store.
   */
  protected void setTimeRange (TimeRange tr) {
    m_timeRange = tr;
	}

  /**
   * The TimeRange for getting data from the Store.
   * @return The TimeRange for getting data from the Store.
   */
  public TimeRange getTimeRange () {
    return m_timeRange;
  }

  /**
   * Set the PlaybackSettings object.
   * @param settings The PlaybackSettings object.
   * @throws PlaybackException If no channels are selected.
   */
  public final void setPlaybackSettings (PlaybackSettings settings) throws
      PlaybackException {
    // The time range is stored before the channel check, so it stays set even when the settings
    // are rejected.
    setTimeRange (settings.getTimeRange ());
    // A null or empty channel list is rejected. PlaybackManager sends this exception's message to
    // the client as the error text.
    if (settings.getSelectedChannels () == null || settings.getSelectedChannels ().isEmpty()) {
      if (Log.isError())
        Log.error("PlaybackManager", 1, "No channels selected or available");
      throw new PlaybackException(
          "No channels were selected or they are not available.");
    }
    setBandNames (settings.getSelectedChannels ());
    // The subclass hook runs last, so it sees the time range and band names already set.
    setSettings (settings);
  }

  /**
   * Hook for subclasses that need the settings; does nothing here.
   * @param settings The PlaybackSettings object.
   */
  protected void setSettings (PlaybackSettings settings)
  {
    /* Empty Method */
  }

  /**
   * Called before the Store streams its data; subclasses may write headers here.
   */
  public void beforeRecevingStreamingStoreData () {  }

}
