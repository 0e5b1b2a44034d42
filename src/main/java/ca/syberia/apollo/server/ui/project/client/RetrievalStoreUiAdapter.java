/*
 * Serializable GWT RPC value that pairs an integer object id with a string id; the no-argument
 * constructor is there for RPC deserialization.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class RetrievalStoreUiAdapter implements IsSerializable
{
    int m_objectId;
    String m_id;

    public RetrievalStoreUiAdapter()
    {
    }

    public RetrievalStoreUiAdapter(int objectId, String id)
    {
        m_objectId = objectId;
        m_id = id;
    }

    public int getObjectId()
    {
        return m_objectId;
    }

    public String getId()
    {
        return m_id;
    }
}
