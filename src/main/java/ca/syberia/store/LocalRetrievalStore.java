package ca.syberia.store;

/**
 * A retrieval store kept in files on this machine.
 */
public interface LocalRetrievalStore extends RetrievalStore
{
    /**
     * The directory holding the store's files.
     */
    String getStoreDirectory();

    /**
     * The prefix that every file of the store starts with, inside its directory.
     */
    String getFilePrefix();
}
