package ca.syberia.apollo.core.store.registry;

import ca.syberia.io.SegmentAllocationException;
import ca.syberia.store.FileStore;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.io.IOException;

/**
 * Opens a FileStore from a directory and file id.
 */
public class FileStoreOpener extends AbstractStoreOpener
{
    private final String m_directory;
    private final String m_fileId;
    
    public FileStoreOpener( String storeId, String dir, String fileId )
    {
        super( storeId );
        m_directory = dir;
        m_fileId = fileId;
    }
    
    public String getDirectory()
    {
        return m_directory;
    }
    
    public String getFileId()
    {
        return m_fileId;
    }
    
    /**
     * Any exception is logged and turned into a null return, so callers must check for null
     * instead of catching.
     */
    public RetrievalStore openRetrievalStore()
    {
        RetrievalStore store = null;
        try
        {
            store = createFileStore();
            return store;
        }
        catch( Exception e )
        {
            Log.warning( this, 1, "Could not open Store " + getStoreId(), e );

            if( store != null )
            {
                store.close();
            }
            return null;
        }
    }
    
    /**
     * Returns an open file store.  Caller must close this file store.  
     * This method is overriden  if a different type of file store is required.
     * 
     * @return open file store
     * 
     * @throws IOException if there is problem accessing the file
     * @throws StoreException if there is a problem with the integrity of the data in the volume of the store opened
     * @throws SegmentAllocationException if there is a problem opening a specific volume of the file store  
     */
    protected RetrievalStore createFileStore() throws IOException, StoreException, SegmentAllocationException
    {
       return new FileStore( getDirectory(), getFileId(), true );
    }
}
