package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.DefaultDirectoryStoreSpecExpressionValidator;
import ca.syberia.apollo.core.store.registry.DirectoryStoreSpecification;
import ca.syberia.apollo.core.store.registry.FileStoreOpener;
import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;

import java.util.Date;

/**
 * Simple file store specification for the workstation side.
 *
 */
public class DirectoryStoreSpecificationWorkstation extends DirectoryStoreSpecification
{
	/**
	* @param expression the specification to use
	* @param date the creation date of the specification
	* @return A new DirectoryStoreSpecification
	* @throws IllegalArgumentException if the expression isn't fully valid
	*/
	public static DirectoryStoreSpecificationWorkstation create(String expression, Date date)
	{
		// Validation runs before construction, so an invalid expression never produces an
		// instance.
		StoreSpecificationValidator validator = new DefaultDirectoryStoreSpecExpressionValidator();
		String valid = validator.isFullyValid(expression);
		if (!valid.isEmpty()) throw new IllegalArgumentException(valid);

		return new DirectoryStoreSpecificationWorkstation(expression, date, validator);
	}

	protected DirectoryStoreSpecificationWorkstation(String expression, Date date, StoreSpecificationValidator validator)
	{
		super(expression, date, validator);
	}

	/**
     * Creates and returns a FileStoreOpener using the given store id, store files parent and file id.
     * 
	 * @param storeFileParent the parent directory to this store
	 * @param fileId an optional to appended to a generated file name
	 * @param storeId the store's id
     * @return the FileStoreOpener
	 */
	protected FileStoreOpener createStoreOpener(String storeFileParent, String fileId, String storeId)
	{
		// The argument order differs from this method's own parameters: store id comes first here.
		return new FileStoreOpenerWorkstation(storeId, storeFileParent, fileId);
	}
}
