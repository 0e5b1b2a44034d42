/*
 * Carries the list of deleted objects to listeners, which pass it to objectsDeletedNotify; the
 * list is held by reference.
 */
package ca.syberia.store.listener;

import java.util.List;

public class ObjectsDeletedNotification extends ObjectNotification {
    List m_deletedObjects;

    public ObjectsDeletedNotification(List deleted) {
        m_deletedObjects = deleted;
    }

    public List getDeletedObjects() {
        return m_deletedObjects;
    }
}
