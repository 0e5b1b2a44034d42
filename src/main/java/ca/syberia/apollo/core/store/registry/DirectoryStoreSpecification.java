/*
 * Describes the stores found by recursively scanning a local directory for files ending in
 * ".store". getStoreOpeners checks that the expression names an existing directory, then
 * findStoreOpeners walks it depth-first. Each store file becomes a FileStoreOpener through the
 * overridable createStoreOpener. A set of seen keys, shared across the recursion, keeps one opener
 * when several files map to the same store and file id. A missing path or a plain file yields an
 * empty list and a logged warning.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.FileStore;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DirectoryStoreSpecification extends AbstractStoreSpecification
{
    private static final String PARAMETER_DESCRIPTION = "directory that is searched recursively for file stores";
    private static final String DEFAULT_NAME_PREFIX = "Directory: ";

    
    public static final NmxField TYPE = PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_DIRECTORY;
    
    public DirectoryStoreSpecification( String expression )
    {
        this( expression, new Date(), new DefaultDirectoryStoreSpecExpressionValidator() );
    }
    
    public DirectoryStoreSpecification( String expression, Date date )
    {
        this( expression, date, new DefaultDirectoryStoreSpecExpressionValidator() );
    }
    
    public DirectoryStoreSpecification( String expression, StoreSpecificationValidator expressionValidator )
    {
        this( expression, new Date(), expressionValidator );
    }

    public DirectoryStoreSpecification( String expression, Date date, StoreSpecificationValidator expressionValidator )
    {
        super( expression, date, expressionValidator );
    }

    public final NmxField getType()
    {
        return TYPE;
    }

    public String getDefaultName()
    {
        File file = new File( getExpression() );
        return DEFAULT_NAME_PREFIX + file.getAbsolutePath() + File.separatorChar + '*';
    }
    
    public String getParameterDescription()
    {
        return PARAMETER_DESCRIPTION;
    }
    
    public boolean isLocal()
    {
        return true;
    }
    
    public Collection<StoreOpener> getStoreOpeners()
    {
        File file = new File( getExpression() );
        if( file.exists() )
        {
            if( file.isFile() )
            {
                Log.warning( this, 1, file.getAbsolutePath()+" was expected to be a directory, not a file" );
                return Collections.emptyList();
            }
            
            Collection<StoreOpener> result = new ArrayList<StoreOpener>();
            // A fresh set is created for each call, so duplicate detection spans the whole tree
            // but not separate calls.
            result.addAll( findStoreOpeners( file, new HashSet<String>() ) );
            return result;
        }
        else
        {
            Log.warning( this, 2, "Directory "+file.getAbsolutePath()+" does not exist." );
            return Collections.emptyList();
        }
    }

    
    /**
     * Files in a directory are added before those of its subdirectories, so openers come out
     * parent first; the order among siblings follows listFiles and is not specified.
     */
    private List<StoreOpener> findStoreOpeners( File directory, Set<String> uniqueStores )
    {
        List<StoreOpener> result = new ArrayList<StoreOpener>();
        
        File[] storeFiles = directory.listFiles( new StoreFilenameFilter() );
        if( storeFiles == null )
        {
            // Directory could not be listed (e.g. no read permission)
            return result;
        }
        for( File storeFile : storeFiles ) 
        {
            String fileId = FileStore.getFileIdFromFilename( storeFile.getName() );
            String storeId = FileStore.getStoreId( fileId, storeFile.getParent() );
            // The key joins storeId and fileId; the first file seen for a key produces the opener
            // and later files with the same key are skipped.
            if( ! uniqueStores.contains( storeId+fileId ) )
            {
                uniqueStores.add( storeId+fileId );
                
                StoreOpener def = createStoreOpener( storeFile.getParent(), fileId, storeId );
                result.add( def );
            }
        }
        
        // listFiles can return null here as well, in which case the openers already gathered from
        // this directory's files are still returned.
        File[] subdirectories = directory.listFiles( new DirectoryFilter() );
        if( subdirectories == null )
        {
            return result;
        }
        for( File subdirectorie : subdirectories ) 
        {
            result.addAll( findStoreOpeners( subdirectorie, uniqueStores ) );
        }
        return result;
    }
    
    /**
     * Override to create a different type of store opener.
     */
    protected FileStoreOpener createStoreOpener( String storeFileParent, String fileId, String storeId )
    {
        return new FileStoreOpener( storeId, storeFileParent, fileId );
    }

    protected class StoreFilenameFilter implements FilenameFilter
    {
        public boolean accept( File dir, String name )
        {
            // The suffix must sit at the very end: for "a.store.bak" the last ".store" is not at
            // the end, so it is rejected, while "a.store" is accepted.
            int extensionLocation = name.lastIndexOf( ".store" );
            if( extensionLocation == -1  )
                return false;
            
            if( extensionLocation+".store".length() == name.length() )
                return true;
            else
                return false;
        }
    }

    protected class DirectoryFilter implements FileFilter
    {
        public boolean accept( File file )
        {
            return file.isDirectory();
        }
    }


}
