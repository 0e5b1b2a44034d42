package ca.syberia.cfg;

/**
 * Notified when entries are added to or deleted from a TemplateOwner.
 */
public interface TemplateOwnerObserver
{
	/**
	 * Called after the entry is in the owner's list and resource groups.
	 */
	void entryAdded(TemplatedEntry aNewEntry);
	
	/**
	 * Called after the entry has been removed.
	 */
	void entryDeleted(TemplatedEntry anOldEntry);
}
