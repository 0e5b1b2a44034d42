/*
 * Passes each packet to the base handler after counting it, and touches the shared UI timeout
 * timer every so often during long retrievals.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.handler.BasicNpPacketHandler;
import ca.syberia.web.UITimeoutTimer;

public class UIStreamer extends BasicNpPacketHandler {
    private static final int TOUCH_COUNT_LIMIT = 100;
    private int m_touchCount = 0;
    
    
    
    public UIStreamer() {
    }
    
    public void processPacket(NPPacket packet) {
        keepUIAlive();
        super.processPacket(packet);
    }
    
    protected void keepUIAlive() {
        m_touchCount++;
        // The check is greater-than, so packets 1 to 100 only count and the 101st touches the
        // timer and resets the count to zero. A touch then happens once in every 101 packets.
        if (m_touchCount > TOUCH_COUNT_LIMIT) {
            UITimeoutTimer.instance().touch();
            m_touchCount = 0;
        }
    }


    public void setDone(boolean done) {
        super.setDone(done);
    }
    
    public boolean isDone() {
        return super.isDone();
    }
}
