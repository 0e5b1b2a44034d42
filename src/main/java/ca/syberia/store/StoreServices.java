/*
 * Bundles a store's notifier, activity monitor and space manager so they can be passed around as
 * one object. The notifier and activity monitor are fixed at construction, either newly created or
 * supplied by the caller. The space manager is attached later through setSpace and is null until
 * then.
 */
package ca.syberia.store;

import ca.syberia.store.listener.ObjectStoreNotifier;

public class StoreServices
{
    private final ObjectStoreNotifier m_notifier;
    private final ActivityMonitor m_activity;
    /**
     * Not final, unlike the other two fields: it is set after construction and can be replaced.
     */
    private StoreSpaceManager m_space;

    //-----------------------------------------------------------------------------------------------
    StoreServices()
    {
        m_notifier = new ObjectStoreNotifier();
        m_activity = new ActivityMonitor();
    }

    //-----------------------------------------------------------------------------------------------
    StoreServices(ObjectStoreNotifier notifier, ActivityMonitor activity)
    {
        // Shares the objects it is given and creates nothing, so passing null leaves that service
        // null.
        m_notifier = notifier;
        m_activity = activity;
    }

    //-----------------------------------------------------------------------------------------------
    protected void setSpace(StoreSpaceManager space)
    {
        m_space = space;
    }


    //-----------------------------------------------------------------------------------------------
    protected StoreSpaceManager getSpace()
    {
        return m_space;
    }

    //-----------------------------------------------------------------------------------------------
    protected ObjectStoreNotifier getNotifier()
    {
        return m_notifier;
    }


    //-----------------------------------------------------------------------------------------------
    protected ActivityMonitor getActivity()
    {
        return m_activity;
    }
}
