/*
 * Dispatches on the specification type to validate or build local store specifications. The file
 * type goes to FileStoreSpecificationWorkstation and the directory type to
 * DirectoryStoreSpecificationWorkstation. Any other type gets an error message from validation or
 * null from loading. An opened local store is turned back into a file specification from its
 * directory and file prefix.
 */
package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.DefaultDirectoryStoreSpecExpressionValidator;
import ca.syberia.apollo.core.store.registry.DefaultFileStoreSpecExpressionValidator;
import ca.syberia.apollo.core.store.registry.DirectoryStoreSpecification;
import ca.syberia.apollo.core.store.registry.FileStoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecificationFactory;
import ca.syberia.field.NmxField;
import ca.syberia.store.LocalRetrievalStore;
import ca.syberia.store.RetrievalStore;

import java.io.File;
import java.util.Date;

/**
 * Validates and creates file-based or directory-based local store specifications.
 */
public class LocalStoreSpecificationFactory implements StoreSpecificationFactory {

	/**
	 * Subclasses may override this to change the text returned for unsupported types.
	 */
	protected String getInvalidSpecificationMessage(NmxField specificationType) {
		return "Invalid store specification type -- " + specificationType;
	}

	@Override
	public String isValidSpecification(NmxField specificationType, String expression) {
		// The validator's message is returned as is; an unsupported type gets the invalid-type
		// message rather than null.
		if (specificationType.equals(FileStoreSpecification.TYPE)) {
			return DefaultFileStoreSpecExpressionValidator.isFullyValidExpression(expression);
		}
		else if (specificationType.equals(DirectoryStoreSpecification.TYPE)) {
			return DefaultDirectoryStoreSpecExpressionValidator.isFullyValidExpression(expression);
		}
		else {
			return getInvalidSpecificationMessage(specificationType);
		}
	}

	@Override
	public StoreSpecification load(NmxField specificationType, String expression) {
		return load(specificationType, expression, new Date());
	}

	@Override
	public StoreSpecification load(NmxField specificationType, String expression, Date activationTime) {
		// Unsupported types yield null rather than an exception, while
		// FileStoreSpecificationWorkstation.create throws IllegalArgumentException on an invalid
		// expression.
		if (specificationType.equals(FileStoreSpecification.TYPE)) {
			return FileStoreSpecificationWorkstation.create(expression, activationTime);
		}
		else if (specificationType.equals(DirectoryStoreSpecification.TYPE)) {
			return DirectoryStoreSpecificationWorkstation.create(expression, activationTime);
		}
		else {
			return null;
		}
	}

	@Override
	public StoreSpecification load(RetrievalStore store) {
		// Any store that is not a LocalRetrievalStore makes this cast throw ClassCastException.
		LocalRetrievalStore localStore = (LocalRetrievalStore) store;
		// The expression is the directory, a separator and the file prefix; for example, directory
		// /data and prefix run1 give /data/run1 on Unix. The activation time is now.
		return FileStoreSpecificationWorkstation.create(localStore.getStoreDirectory() + File.separatorChar + localStore.getFilePrefix());
	}

}
