/*
 * Describes a store by a file path or a path prefix and resolves it into store openers. An
 * existing regular file yields exactly one opener, and a directory yields none with a warning. A
 * path that does not exist is split into a directory and a filename prefix, and the matching
 * ".store" files there yield an opener only when they all belong to a single store. Constructors
 * without a date use the current time, and those without a validator use
 * DefaultFileStoreSpecExpressionValidator.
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

public class FileStoreSpecification
extends AbstractStoreSpecification
{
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

	@Override
	public final NmxField getType()
	{
		return( TYPE );
	}


	/**
	 * Returns either an empty list or a list with a single FileStoreOpener.
	 */
	public Collection getStoreOpeners()
	{
		File file = new File( getExpression() );

		if( file.exists())
		{
			if( file.isDirectory())
			{
				Log.warning( this, 1, file.getAbsolutePath() + " was expected to be a file, not a directory" );
				return( Collections.EMPTY_LIST );
			}
			else
			{
				// The file id comes from the file name, and the store id is derived from that id
				// together with the parent directory.
				String fileId = FileStore.getFileIdFromFilename( file.getName() );
				String storeId = FileStore.getStoreId( fileId, file.getParent() );
				Collection result = new ArrayList( 1 );
				result.add( new FileStoreOpener( storeId, file.getParent(), fileId ) );
				return( result );
			}
		}
		else // see if expression is for a file prefix:
		{
			return( expressionAsStoreFilePrefix() );
		}
	}



	private Collection expressionAsStoreFilePrefix()
	{
		// The path is split at the last separator. For example, "/data/stores/abc" gives the
		// directory "/data/stores" and the prefix "abc", which then matches files such as
		// "abc1.store". An expression with no separator cannot name a directory, so it yields
		// nothing.
		int lastSlash = getExpression().lastIndexOf( File.separatorChar );
		if( lastSlash < 0 )
		{
			Log.warning( this, 2,    "Store file expression" + getExpression()
								  + " does not exist nor does it contain the prefix of an existing store." );
			return( Collections.EMPTY_LIST );
		}

		String dir = getExpression().substring( 0, lastSlash );
		String filenamePrefix = getExpression().substring( lastSlash +1 );

		File[] files = getStoreFiles( new File(dir), filenamePrefix );
		// File.listFiles returns null when the directory does not exist, is not a directory or
		// cannot be read.
		if( files == null )
		{
			return( Collections.EMPTY_LIST );
		}


		// Reduce the matching store files to a set of unique stores; a store opener
		// is only produced when they all belong to a single store.
		Set uniqueStores = new HashSet();
		// Each match is keyed by its file id joined to its store id, so files of the same store
		// collapse to one set entry.
		for( int i = 0; i < files.length; i++ )
		{
			String fileId = FileStore.getFileIdFromFilename( files[i].getName() );
			String storeId = FileStore.getStoreId( fileId, files[i].getParent() );
			uniqueStores.add( fileId + storeId );
		}

		uniqueStores.size();

		// Zero matches and matches from two or more stores both fall through to an empty list.
		// When the set holds exactly one store, the opener is built from the first file.
		if( uniqueStores.size() == 1 )
		{
			ArrayList result = new ArrayList( 1 );
			String fileId = FileStore.getFileIdFromFilename( files[0].getName() );
			String storeId = FileStore.getStoreId( fileId, files[0].getParent() );
			result.add( new FileStoreOpener( storeId, files[0].getParent(), fileId ) );
			return( result );
		}
		else
		{
			return( Collections.EMPTY_LIST );
		}
	}


	private File[] getStoreFiles( File dir, String fileSpec )
	{
		// A file must satisfy both filters, ending in ".store" and starting with the prefix.
		FileFilter filter = new AndFileFilter( new SuffixFileFilter( ".store" ), new PrefixFileFilter( fileSpec ));
		File[] files = dir.listFiles( filter );
		return( files );
	}
}
