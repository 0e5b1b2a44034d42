/*
 * Describes a single local file store, named by a path to one of its files. When the path exists
 * as a file, getStoreOpeners returns one opener for it. When the path does not exist, the
 * expression is split at the last separator into a directory and a filename prefix. That directory
 * is then searched for ".store" files starting with the prefix, and the search succeeds only if
 * every match belongs to one store. A directory path or an unresolved prefix yields an empty
 * collection.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.FileStore;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class FileStoreSpecification extends AbstractStoreSpecification
{
    private static final String PARAMETER_DESCRIPTION = "file path to one of the volumes of a file store";

    private static final String DEFAULT_NAME_PREFIX = "File: ";
    
    public static final NmxField TYPE = PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_FILE;
    
    public FileStoreSpecification( String expression )
    {
        this( expression, new Date() );
    }
    
    public FileStoreSpecification( String expression, StoreSpecificationValidator expressionValidator )
    {
        this( expression, new Date(), expressionValidator );
    }
    
    public FileStoreSpecification( String expression, Date date )
    {
        this( expression, date, new DefaultFileStoreSpecExpressionValidator() );
    }

    public FileStoreSpecification( String expression, Date date, StoreSpecificationValidator expressionValidator )
    {
        super( expression, date, expressionValidator );
    }

    public boolean isLocal()
    {
        return true;    
    }    

    public final NmxField getType()
    {
        return TYPE;
    }

    public String getDefaultName()
    {
        File file = new File( getExpression() );
        // For "/data/abc.store" this gives "File: /data/" followed by the file id that FileStore
        // derives from "abc.store".
        return DEFAULT_NAME_PREFIX + file.getParent() + File.separatorChar + FileStore.getFileIdFromFilename( file.getName() );
    }
    
    public String getParameterDescription()
    {
        return PARAMETER_DESCRIPTION;
    }

    
    public Collection<FileStoreOpener> getStoreOpeners()
    {
        File file = new File( getExpression() );
        if( file.exists() )
        {
            if( file.isDirectory() )
            {
                Log.warning( this, 1, file.getAbsolutePath()+" was expected to be a file, not a directory" );
                return Collections.emptyList();
            }
            // The file id comes from the name and the store id from the file id and parent
            // directory, the same derivation DirectoryStoreSpecification uses.
            String fileId = FileStore.getFileIdFromFilename( file.getName() );
            String storeId = FileStore.getStoreId( fileId, file.getParent() );

            Collection<FileStoreOpener> result = new ArrayList<FileStoreOpener>( 1 );
            result.add( createStoreOpener( file, fileId, storeId ) );
            return result;
        }
        else
        {
            // Treat the expression as a directory plus a store file name prefix
            return expressionAsStoreFilePrefix();
        }
    }

    /**
     * Override to generate a different type of StoreOpener.
     */
    protected FileStoreOpener createStoreOpener( File file, String fileId, String storeId )
    {
        return new FileStoreOpener( storeId, file.getParent(), fileId );
    }

    private Collection<FileStoreOpener> expressionAsStoreFilePrefix()
    {
        // Only File.separatorChar is searched for; an expression with no separator logs a warning
        // and yields nothing.
        int lastSlash = getExpression().lastIndexOf( File.separatorChar );
        if( lastSlash < 0 )
        {
            Log.warning( this, 2, "Store file expression '"+getExpression()+"' does not exist nor does it contain the prefix of an existing Store." );
            return Collections.emptyList();
        }
        String dir = getExpression().substring( 0, lastSlash );
        String filenamePrefix = getExpression().substring( lastSlash+1 );
        // For "/data/ab", dir is "/data" and the prefix is "ab", so both "/data/abc.store" and
        // "/data/abd.store" would match.
        File[] files = getStoreFiles( new File( dir ), filenamePrefix );
        
        Set<String> uniqueStores = new HashSet<String>();
        for( File file : files ) 
        {
            String fileId = FileStore.getFileIdFromFilename( file.getName() );
            String storeId = FileStore.getStoreId( fileId, file.getParent() );
            // Here the key is fileId followed by storeId, the reverse of
            // DirectoryStoreSpecification; the key is only used inside this method.
            uniqueStores.add( fileId+storeId );            
        }
        
        // Exactly one distinct store is required: zero matches, or matches such as abc and abd
        // above that resolve to two stores, give an empty result. With one store, files[0] belongs
        // to it.
        if( uniqueStores.size() == 1 )
        {
            String fileId = FileStore.getFileIdFromFilename( files[0].getName() );
            String storeId = FileStore.getStoreId( fileId, files[0].getParent() );

            // This path builds the opener directly rather than through createStoreOpener, so an
            // override of createStoreOpener does not apply to prefix matches.
            return Collections.singleton( 
                    new FileStoreOpener( storeId, files[0].getParent(), fileId ) );
        }
        else
        {
            // No match, or the prefix matches more than one store
            return Collections.emptyList();
        }
    }

    private File[] getStoreFiles( File dir, String fileSpec )
    {
        FileFilter filter = new AndFileFilter( new SuffixFileFilter( ".store" ), new PrefixFileFilter( fileSpec ) );
        File[] files = dir.listFiles( filter );
        // listFiles returns null when dir does not exist or cannot be listed; an empty array keeps
        // the caller's loop and size check working.
        if( files == null )
        {
            return new File[0];
        }
        return files; 
    }
}
