package ca.syberia.servlet.playback;

import ca.syberia.np.NPPacket;
import ca.syberia.store.handler.BasicNPPacketHandler;
import ca.syberia.web.UITimeoutTimer;

/**
 * Superclass of Streamer classes used by UI to keep UI from timing out when streaming data.
 */
public class UIStreamer extends BasicNPPacketHandler {

  private static final int TOUCH_COUNT_LIMIT = 100;
  private int m_touchCount = 0;

  /**
   * Touches the UI after TOUCH_COUNT_LIMIT packets are processed
	 * @param packet The packet being processed.
	 */
  public void processPacket(NPPacket packet) {
    // Every packet counts toward the keep-alive, before the parent handles it.
    keepUIAlive();
    super.processPacket(packet);
  }


  /**
   * Increments touchCount and calles the touch method of the UITimeoutTimer
   * if the limit is exceeded.
   */
  protected void keepUIAlive() {
    m_touchCount++;
    // The count must exceed the limit and is then reset to 0, so the UI is touched once every 101
    // packets.
    if (m_touchCount > TOUCH_COUNT_LIMIT) {
      UITimeoutTimer.instance().touch();
      m_touchCount = 0;
    }
  }

  /**
   * Sets the done flag.
	 * @param isDone  True to stop, false otherwise.
	 */
  public void setDone(boolean isDone) {
    m_done = isDone;
	}

  /**
	 * Returns the done flag.
	 * @return The done flag.
	 */
  public boolean isDone() {
    return m_done;
  }
}
