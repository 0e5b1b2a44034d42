/*
 * Carries the packet of a newly added object to listeners, which hand it to their
 * objectAddedNotify hook.
 */
package ca.syberia.store.listener;

import ca.syberia.np.NPPacket;

public class ObjectAddedNotification extends ObjectNotification
{
    NPPacket        m_obj;

    public ObjectAddedNotification( NPPacket obj )
    {
        m_obj =     obj;
    }

    public NPPacket getObject()
    {
        return m_obj;
    }

}
