package ca.syberia.store.listener;

import ca.syberia.np.NPPacket;

/**
 * Notification that an object was rejected, together with the status code
 * describing the rejection.
 */
public class ObjectRejectedNotification extends ObjectNotification
{
    private NPPacket        m_obj;
    private int             m_statusCode;

    public ObjectRejectedNotification( NPPacket obj, int statusCode )
    {
    	m_statusCode = 0;
    	
        m_obj = obj;
        m_statusCode = statusCode;
    }

    public NPPacket getObject()
    {
        return m_obj;
    }

    public int getStatusCode()
    {
        return m_statusCode;
    }

}
