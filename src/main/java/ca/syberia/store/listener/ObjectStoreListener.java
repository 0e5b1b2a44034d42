package ca.syberia.store.listener;

import ca.syberia.np.NPPacket;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.Log;

import java.util.Collection;

abstract public class ObjectStoreListener extends BufferedConsumer {

	public ObjectStoreListener(String name) {
		super(name);
	}

	public ObjectStoreListener(String name, int queueLength) {
		super(name, queueLength);
	}

	@Override
	public void put(Object msg) {
		if (msg instanceof ObjectNotification) {
			append(msg);
		}
	}

	@Override
	protected void process(Object obj) {
		if (obj instanceof ObjectRejectedNotification) {
			ObjectRejectedNotification msg = (ObjectRejectedNotification) obj;
			objectRejectedNotify(msg.getObject(), msg.getStatusCode());
		} else if (obj instanceof ObjectFailedNotification) {
			ObjectFailedNotification msg = (ObjectFailedNotification) obj;
			objectFailedNotify(msg.getObject(), msg.getMessage());
		} else if (obj instanceof ObjectsDeletedNotification) {
			ObjectsDeletedNotification msg = (ObjectsDeletedNotification) obj;
			objectsDeletedNotify(msg.getDeletedObjects());
		} else if (obj instanceof ObjectsDeletedInfoNotification) {
			ObjectsDeletedInfoNotification msg = (ObjectsDeletedInfoNotification) obj;
			objectsDeletedInfoNotify(msg.getDeletedObjectsInfo());
		} else if (obj instanceof ObjectAddedNotification) {
			ObjectAddedNotification msg = (ObjectAddedNotification) obj;
			objectAddedNotify(msg.getObject());
		} else {
			Log.report(this, 3, 0, "Unknown message type for notification: " + obj.getClass());
		}
	}

	/**
	 * Listen for notification that an object was rejected.
	 */
	protected void objectRejectedNotify(NPPacket obj, int statusCode) {
	};

	/**
	 * Listen for notification that an object failed.
	 */
	protected void objectFailedNotify(NPPacket obj, String message) {
	};

	/**
	 * Listen for notification that objects were deleted.
	 */
	protected void objectsDeletedNotify(Collection deletedObjects) {
	};

	/**
	 * Listen for notification that objects were deleted, providing
	 * information about the deleted objects.
	 * 
	 * @param deletedObjectsInfo
	 */
	protected void objectsDeletedInfoNotify(Collection deletedObjectsInfo) {
	};

	/**
	 * Listen for notification that a new object was added.
	 */
	protected void objectAddedNotify(NPPacket obj) {
	};

}
