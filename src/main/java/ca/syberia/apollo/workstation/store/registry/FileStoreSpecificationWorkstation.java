/*
 * Builds file store specifications whose openers are FileStoreOpenerWorkstation instances; the
 * static create methods validate the expression first and throw instead of building an invalid
 * specification.
 */
package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.DefaultFileStoreSpecExpressionValidator;
import ca.syberia.apollo.core.store.registry.FileStoreOpener;
import ca.syberia.apollo.core.store.registry.FileStoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;

import java.io.File;
import java.util.Date;

public class FileStoreSpecificationWorkstation extends FileStoreSpecification {

	/**
	 * Uses the current time as the activation time.
	 */
	static public FileStoreSpecificationWorkstation create(String expression) {
		return create(expression, new Date());
	}

	static public FileStoreSpecificationWorkstation create(String expression, Date activationTime) {
		StoreSpecificationValidator expressionValidator = new DefaultFileStoreSpecExpressionValidator();
		// A non-empty result is the error text and is thrown as IllegalArgumentException; only an
		// empty result lets construction go ahead.
		String isFullyValid = expressionValidator.isFullyValid(expression);
		if (! isFullyValid.isEmpty()) throw new IllegalArgumentException(isFullyValid);
		return new FileStoreSpecificationWorkstation(expression, activationTime, expressionValidator);
	}

	/**
	 * Protected, so code outside subclasses and this package builds instances through create; the
	 * validator is passed on to the base class.
	 */
	protected FileStoreSpecificationWorkstation(String expression, Date activationTime,
			StoreSpecificationValidator expressionValidator) {
		super(expression, activationTime, expressionValidator);
	}

	@Override
	protected FileStoreOpener createStoreOpener(File file, String fileId, String storeId) {
		// The opener gets the file's parent directory as its store path, with the file and store
		// ids passed separately.
		return new FileStoreOpenerWorkstation(storeId, file.getParent(), fileId);
	}

}
