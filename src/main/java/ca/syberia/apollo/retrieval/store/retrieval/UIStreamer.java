/*
 * Processes NP packets as the base handler does, but counts them and touches the user activity
 * monitor after each batch, so a long packet stream still registers as activity.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.handler.BasicNpPacketHandler;
import ca.syberia.web.UserActivityMonitor;

public class UIStreamer extends BasicNpPacketHandler{

    private static final int TOUCH_COUNT_LIMIT = 1000;
    private int m_touchCount = 0;

    @Override
    public void processPacket(NPPacket packet){
        keepUIAlive();
        super.processPacket(packet);
    }

    /**
     * Touches the user activity monitor once more than TOUCH_COUNT_LIMIT packets have been processed.
     */
    protected void keepUIAlive(){
        m_touchCount++;
        // The counter resets after each touch, so with a limit of 1000 the monitor is touched on
        // the 1001st packet, then every 1001 packets after.
        if(m_touchCount > TOUCH_COUNT_LIMIT){
            UserActivityMonitor.instance().touch();
            m_touchCount = 0;
        }
    }
    
    @Override
    public void setDone(boolean d){
        super.setDone(d);
    }
    
}
