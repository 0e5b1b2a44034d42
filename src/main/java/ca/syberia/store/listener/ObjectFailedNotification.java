/*
 * Bundles a failed packet with a text message so a listener's process method can pass both to
 * objectFailedNotify.
 */
package ca.syberia.store.listener;

import ca.syberia.np.NPPacket;

public class ObjectFailedNotification extends ObjectNotification
{
    private NPPacket        m_obj;
    /**
     * Held exactly as given to the constructor, so it may be null.
     */
    private String          m_message;

    public ObjectFailedNotification( NPPacket obj, String message )
    {
        m_obj = obj;
        m_message = message;
    }

    public NPPacket getObject()
    {
        return m_obj;
    }

    public String getMessage()
    {
        return m_message;
    }

}
