/*
 * Keeps a retransmission request handler together with the DataRequestQueue it serves, and swaps
 * that queue when the configured strategy needs a different queue type. checkReTxQueue reads the
 * strategy from the helper and compares it with the class of the current queue. On a mismatch it
 * builds a new queue through createReTxRequestQueue, stores it here and hands it to the handler,
 * so getRequestQueue and the handler refer to the same queue.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.DataRequestQueue;
import ca.syberia.apollo.core.acq.FirstComeFirstServedDataRequestQueue;
import ca.syberia.apollo.core.acq.OrderedDataRequestQueue;
import ca.syberia.apollo.core.acq.streaming.np.NpReTxRequestHandler;
import ca.syberia.apollo.core.acq.streaming.np.NpStreamingResourceHelper;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Time;

/**
 * Pairs a retransmission request handler with the request queue it currently uses.
 */
public class ReTxHandlerHolder {
    private final NpReTxRequestHandler m_reTxRequestHandler; 
    /**
     * Not final, because checkReTxQueue replaces it whenever the strategy changes.
     */
    private DataRequestQueue m_reTxRequestQueue;
    

    public ReTxHandlerHolder(DataRequestQueue reTxRequestQueue, NpReTxRequestHandler reTxRequestHandler) {
        m_reTxRequestQueue = reTxRequestQueue;
        m_reTxRequestHandler = reTxRequestHandler;
    }


    public NpReTxRequestHandler getRequestHandler() {
        return m_reTxRequestHandler;
    }


    public DataRequestQueue getRequestQueue() {
        return m_reTxRequestQueue;
    }

    public void checkReTxQueue(NpStreamingResourceHelper helper) {
        NmxField reTxStrategy = helper.getReTxStrategy();

        if(isReTxQueueChanged(reTxStrategy)) {
            // The new queue is held in this object and given to the handler.
            m_reTxRequestQueue = createReTxRequestQueue(helper, reTxStrategy);
            // The handler must get the same instance stored above, or the holder and the handler
            // would work on different queues.
            getRequestHandler().replaceQueue(m_reTxRequestQueue);
        }
         
        
    }

    public static DataRequestQueue createReTxRequestQueue(NpStreamingResourceHelper helper, NmxField strategy) {
        DataRequestQueue reTxRequestQueue;
        if (strategy.equals(PredefinedTokens.NMX_STREAMINGDATA_RETX_STRATEGY_FIRSTCOMEFIRSTSERVED)) {
            reTxRequestQueue = new FirstComeFirstServedDataRequestQueue();
        } else if (strategy.equals(PredefinedTokens.NMX_STREAMINGDATA_RETX_STRATEGY_ORDEREDSHORTERMCOMPLETE)) {
            // The helper's threshold is in minutes and is converted to nanoseconds before the
            // queue receives it.
            reTxRequestQueue = new OrderedDataRequestQueue(Time.minutesToNanos(helper.getReTxShortTermCompleteThreshold()));
        } else {
            // Only the two known strategy tokens are accepted. Through checkReTxQueue an unknown
            // token never gets here, because isReTxQueueChanged returns false for it.
            throw new IllegalStateException("Unknown ReTx Strategy: " + strategy);
        }
        return reTxRequestQueue;
    }


    private boolean isReTxQueueChanged(NmxField reTxStrategy) {
        // With no current queue this reports no change, so checkReTxQueue never creates a first
        // queue; the initial queue can come only from the constructor.
        if(m_reTxRequestQueue != null) {
            if (reTxStrategy.equals(PredefinedTokens.NMX_STREAMINGDATA_RETX_STRATEGY_FIRSTCOMEFIRSTSERVED)) {
                return ! (m_reTxRequestQueue instanceof FirstComeFirstServedDataRequestQueue);
            } else if (reTxStrategy.equals(PredefinedTokens.NMX_STREAMINGDATA_RETX_STRATEGY_ORDEREDSHORTERMCOMPLETE)) {
                return ! (m_reTxRequestQueue instanceof OrderedDataRequestQueue);
            }
        }
        return false;
    }
}
