/*
 * Static access to global metadata, read from the global service locator, which must implement
 * MetadataLocator; the class cannot be instantiated.
 */
package ca.syberia.apollo.core.finders;

import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.MetadataLocator;
import ca.syberia.util.GlobalServiceLocator;

public class GlobalMetaFinder
{
	private GlobalMetaFinder()
	{
	}

	@Deprecated
	public static GlobalMetadata get()
	{
		return ((MetadataLocator) GlobalServiceLocator.getServiceLocator()).getMetadata();
	}
}
