package ca.syberia.store.listener;

/**
 * Callback interface for classes to implement in order to get notified
 * when a waveform event occurs.  This is intended for an RPC call back 
 * method.
 */
public interface StoreNotification
{
    /**
     * Do what you need to do in order to handle a waveform event
     * notification.
     *
     * @param  listener The listener which needs to be notified of the RPC
     * call back so a proper response can be generated
     */
    public void invokeListener( StoreListener listener );
    
}
