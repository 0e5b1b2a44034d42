/*
 * Carries a collection describing deleted objects to listeners, which pass it to
 * objectsDeletedInfoNotify; the collection is kept by reference.
 */
package ca.syberia.store.listener;

import java.util.Collection;

public class ObjectsDeletedInfoNotification extends ObjectNotification {
    Collection m_deletedObjectsInfo;

    public ObjectsDeletedInfoNotification(Collection info) {
        m_deletedObjectsInfo = info;
    }

    public Collection getDeletedObjectsInfo() {
        return m_deletedObjectsInfo;
    }
}
