/*
 * Keeps a list of ObjectStoreListener instances, broadcasts each notification to all of them, and
 * records which kinds of notification have been asked for. registerListener sets the flag for its
 * type code, adds the listener and starts it. notifyListeners then puts the same message into
 * every listener, and each listener's own queue filters and dispatches it. stop and removeListener
 * stop listeners.
 */
package ca.syberia.store.listener;

import java.util.ArrayList;
import java.util.Iterator;

public class ObjectStoreNotifier {
    public static final int OBJECT_ADDED = 1; // ObjectAddedNotification = 1;
    public static final int OBJECT_REJECTED = 2; // ObjectRejectedNotification
                                                    // = 2;
    public static final int OBJECT_FAILED = 3; // ObjectFailedNotification = 3;
    public static final int OBJECTS_DELETED = 4; // ObjectsDeletedNotification =
                                                    // 4;
    public static final int OBJECTS_DELETED_INFO = 5; // ObjectsDeletedInfoNotification
                                                        // = 5;

    private ArrayList m_objectListeners;
    /**
     * Each flag becomes true once any listener registers with the matching type code and stays
     * true even after that listener is removed.
     */
    private boolean m_addedListening;
    private boolean m_rejectedListening;
    private boolean m_failedListening;
    private boolean m_deletedListening;
    private boolean m_deletedInfoListening;

    public ObjectStoreNotifier() {
        m_objectListeners = new ArrayList();

        m_addedListening = false;
        m_rejectedListening = false;
        m_failedListening = false;
        m_deletedListening = false;
        m_deletedInfoListening = false;
    }

    /**
     * Every listener gets msg whatever type it registered with, so the type code only affects the
     * flags, not delivery.
     */
    public void notifyListeners(ObjectNotification msg) {
        Iterator it;

        it = getListeners().iterator();
        while (it.hasNext()) {
            ((ObjectStoreListener) it.next()).put(msg);
        }
    }

    /**
     * Listeners are stopped but stay in the list, so later notifyListeners calls still reach them.
     */
    public void stop() {
        Iterator it;

        it = getListeners().iterator();
        while (it.hasNext()) {
            ((ObjectStoreListener) it.next()).stop();
        }

    }

    /**
     * An unknown code, for example 7, matches no case: no flag changes, but the listener is still
     * added and started.
     */
    public void registerListener(ObjectStoreListener listener, int listenerType) {
        switch (listenerType) {
        case OBJECT_ADDED:
            m_addedListening = true;
            break;
        case OBJECT_REJECTED:
            m_rejectedListening = true;
            break;
        case OBJECT_FAILED:
            m_failedListening = true;
            break;
        case OBJECTS_DELETED:
            m_deletedListening = true;
            break;
        case OBJECTS_DELETED_INFO:
            m_deletedInfoListening = true;
            break;
        }

        getListeners().add(listener);
        listener.start();
    }

    /**
     * The result of remove is ignored, so a listener that was never registered is still stopped.
     */
    public void removeListener(ObjectStoreListener listener) {
        getListeners().remove(listener);
        listener.stop();
    }

    public boolean isAddedListening() {
        return m_addedListening;
    }

    public boolean isDeletedInfoListening() {
        return m_deletedInfoListening;
    }

    public boolean isDeletedListening() {
        return m_deletedListening;
    }

    public boolean isFailedListening() {
        return m_failedListening;
    }

    public boolean isRejectedListening() {
        return m_rejectedListening;
    }

    private ArrayList getListeners() {
        return m_objectListeners;
    }

}
